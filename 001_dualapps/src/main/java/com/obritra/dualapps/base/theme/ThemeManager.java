/*
 * Picks the alert dialog style from the system-wide night-mode flag, which is read from the system
 * Resources rather than from the app's own configuration.
 */
package com.obritra.dualapps.base.theme;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.obritra.dualapps.R;

/**
 * Follows the system night mode: dark when it is on.
 */
public class ThemeManager {
    public static boolean isDarkTheme() {
        // The mask keeps only the night bits, so both NO and UNDEFINED give the light theme.
        int night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int getDialogTheme() {
        return isDarkTheme() ? R.style.AlertDialogThemeDark : R.style.AlertDialogTheme;
    }
}
