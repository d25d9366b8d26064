package systems.talmerio.itinventory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric: the host creates ItInventoryApp from the manifest; the
 * CMDB URL and credentials go into the app's settings; the manifest's launcher activity is
 * launched as Android would, and what the first screen shows is printed. Not part of the test
 * run: mvn -q test -Dtest=AppStart [-Dapiurl=URL -Dapikey=K -Dusername=U -Dpassword=P]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE).edit()
                .putString("apiurl", System.getProperty("apiurl", app.getString(R.string.url_to_api_default)))
                .putString("apikey", System.getProperty("apikey", "testkey"))
                .putString("username", System.getProperty("username", "admin"))
                .putString("password", System.getProperty("password", "admin"))
                .commit();
        Stubs.noManagedConfiguration();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /** Prints the text of every shown text view, in layout order. */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
