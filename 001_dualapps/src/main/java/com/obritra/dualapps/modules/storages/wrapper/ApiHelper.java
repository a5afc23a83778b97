package com.obritra.dualapps.modules.storages.wrapper;

public class ApiHelper {
    /**
     * Boolean extra asking the file screen to show advanced roots.
     */
    public static final String EXTRA_SHOW_ADVANCED = "android.provider.extra.SHOW_ADVANCED";
}
