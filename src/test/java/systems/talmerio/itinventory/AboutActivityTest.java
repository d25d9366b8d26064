/*
 * Checks the about screen under Robolectric: what it shows for stored feature and licensee state,
 * how a refused unlock code is reported, and which Play Store link it opens. Each test builds the
 * activity through its full lifecycle and then reads views by id. Feature rows are found by their
 * position in the feature list. The text helper also asserts that a view is visible, so every text
 * check is a visibility check too.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    Context ctx = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // Runs before every test, ahead of any activity being built.
        Stubs.noManagedConfiguration();
    }

    @Test
    public void showsAppFeaturesAndLicensee() {
        FeatureCheck fc = new FeatureCheck(ctx);
        fc.init();
        // Unlocking edit mode before the activity is built makes row 0 read unlocked with its
        // redeem button gone, while row 1, never unlocked, keeps its button visible.
        fc.unlockPurchase(FeatureCheck.FEATURE_EDITMODE);
        // commit rather than apply, so the licensee is stored synchronously before setup() creates
        // the activity.
        ctx.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE).edit().putString("licensee", "ACME Ltd").commit();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("IT Inventory\nVersion 1.0", text(a.findViewById(R.id.textViewAboutApp)));
        assertEquals("Licensed to: ACME Ltd", text(a.findViewById(R.id.textViewAboutLicensee)));
        assertEquals("Edit mode: unlocked", text(feature(a, 0).findViewById(R.id.textViewAboutFeature)));
        assertEquals(View.GONE, feature(a, 0).findViewById(R.id.buttonAboutRedeem).getVisibility());
        assertEquals("Batch processing with workflows: locked", text(feature(a, 1).findViewById(R.id.textViewAboutFeature)));
        assertEquals(View.VISIBLE, feature(a, 1).findViewById(R.id.buttonAboutRedeem).getVisibility());
    }

    @Test
    public void refusedCodeShowsErrorAndFeatureStaysLocked() throws Exception {
        Stubs.startLicence();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View row = feature(a, 0);
        ((EditText) row.findViewById(R.id.editTextAboutUnlockCode)).setText("  ");
        row.findViewById(R.id.buttonAboutRedeem).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) row.findViewById(R.id.editTextAboutUnlockCode)).setText("EDIT-1234");
        row.findViewById(R.id.buttonAboutRedeem).performClick();
        // The refused code's dialog arrives asynchronously, so the test polls for it rather than
        // relying on a fixed sleep.
        Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Edit mode", shadowOf(d).getTitle().toString());
        assertEquals(ctx.getString(R.string.activation_failed_description), shadowOf(d).getMessage().toString());
        // A fresh FeatureCheck reads the stored state, so this checks that edit mode stayed locked
        // in storage, not just in the row text.
        FeatureCheck fc = new FeatureCheck(ctx);
        fc.init();
        assertFalse(fc.isUnlocked(FeatureCheck.FEATURE_EDITMODE));
        assertEquals("Edit mode: locked", text(feature(a, 0).findViewById(R.id.textViewAboutFeature)));
    }

    @Test
    public void playStoreOpensStoreAppElseWebPage() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // With activity checking on, starting an intent that no installed app resolves fails, so
        // each handles() call decides which link can open.
        shadowOf((Application) ctx).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=" + a.getPackageName();
        String market = "market://details?id=" + a.getPackageName();
        handles(web);
        AboutActivity.openPlayStore(a, a.getPackageName());
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        // The web viewer stays registered, so once a market viewer exists too, openPlayStore
        // prefers the market link.
        handles(market);
        AboutActivity.openPlayStore(a, a.getPackageName());
        assertEquals(market, shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** Installs an app that views the URI. */
    private void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The scheme in the package name, e.g. viewer.https and viewer.market, keeps the two fake
        // viewers distinct.
        info.activityInfo.packageName = "viewer." + Uri.parse(uri).getScheme();
        info.activityInfo.name = "Viewer";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private static View feature(AboutActivity a, int i) {
        return ((LinearLayout) a.findViewById(R.id.linearLayoutAboutFeatures)).getChildAt(i);
    }

    private static String text(View v) {
        assertTrue(v.getVisibility() == View.VISIBLE);
        return ((TextView) v).getText().toString();
    }
}
