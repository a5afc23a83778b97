/*
 * Wraps an ApplicationInfo with a label that starts as the package name and is replaced by the
 * PackageManager label when loadLabel is called.
 */
package com.obritra.dualapps.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * An app of the lists, with its label loaded once.
 */
public class ApplicationInfoWrapper {
    private final ApplicationInfo mInfo;
    private String mLabel;

    public ApplicationInfoWrapper(ApplicationInfo info) {
        mInfo = info;
        mLabel = info.packageName;
    }

    public ApplicationInfo getInfo() {
        return mInfo;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPackageName() {
        return mInfo.packageName;
    }

    /**
     * Until this runs, getLabel returns the package name.
     */
    public void loadLabel(PackageManager packageManager) {
        mLabel = String.valueOf(mInfo.loadLabel(packageManager));
    }
}
