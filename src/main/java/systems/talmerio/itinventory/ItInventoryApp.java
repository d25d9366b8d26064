/*
 * Applies the app-wide night mode at startup and offers helpers that tell whether a given mode, or
 * the current configuration, means a dark theme.
 */
package systems.talmerio.itinventory;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

public class ItInventoryApp extends Application {
    @Override
    public void onCreate() {
        // The mode is set before super.onCreate; getAppTheme always returns follow-system.
        final int mode = getAppTheme(this.getApplicationContext());
        ItInventoryApp.setAppTheme(mode);
        super.onCreate();
    }

    public static void setAppTheme(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static boolean isDarkThemeActive(Context context, int mode) {
        if (mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            // Follow-system defers to the night bits of the configuration; any other mode counts
            // as dark only when it is MODE_NIGHT_YES.
            return isDarkThemeActive(context);
        } else return mode == AppCompatDelegate.MODE_NIGHT_YES;
    }

    public static boolean isDarkThemeActive(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int getAppTheme(Context context) {
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
