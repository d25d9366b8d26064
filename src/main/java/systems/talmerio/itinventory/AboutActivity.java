package systems.talmerio.itinventory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import systems.talmerio.itinventory.Entity.Feature;

/**
 * Shows the app name and version, the paid features with their unlock state and the licensee
 * stored by a redeemed unlock code. A locked feature can be unlocked by entering its code.
 */
public class AboutActivity extends AppCompatActivity {
    private FeatureCheck fc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // init() loads the cached unlock flags and the preferences redeemCode and unlockPurchase use.
        fc = new FeatureCheck(this);
        fc.init();

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.textViewAboutApp)).setText(getString(R.string.about_app_version,
                getApplicationInfo().loadLabel(getPackageManager()), version));

        showFeatures();
    }

    /**
     * Fills one row per feature; only locked features get the code input and redeem button. Also
     * shows the licensee once one is stored.
     */
    private void showFeatures() {
        String licensee = getSharedPreferences("ITINVENTORY", MODE_PRIVATE).getString("licensee", "");
        TextView textViewLicensee = findViewById(R.id.textViewAboutLicensee);
        if (!licensee.isEmpty()) {
            textViewLicensee.setText(getString(R.string.about_licensee, licensee));
            textViewLicensee.setVisibility(View.VISIBLE);
        }

        LinearLayout list = findViewById(R.id.linearLayoutAboutFeatures);
        list.removeAllViews();
        for (final Feature feature : fc.mFeatures) {
            View row = getLayoutInflater().inflate(R.layout.row_about_feature, list, false);
            ((TextView) row.findViewById(R.id.textViewAboutFeature)).setText(getString(
                    feature.mUnlocked ? R.string.about_feature_unlocked : R.string.about_feature_locked, feature.mDisplayName));
            final EditText editTextCode = row.findViewById(R.id.editTextAboutUnlockCode);
            Button buttonRedeem = row.findViewById(R.id.buttonAboutRedeem);
            if (feature.mUnlocked) {
                editTextCode.setVisibility(View.GONE);
                buttonRedeem.setVisibility(View.GONE);
            }
            buttonRedeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = editTextCode.getText().toString().trim();
                    if (code.isEmpty()) return;
                    fc.redeemCode(feature.mUnlockCodeSku, code, new FeatureCheck.redeemFinishedListener() {
                        @Override
                        public void redeemFinishedListener(boolean success, String message) {
                            if (success) {
                                fc.unlockPurchase(feature.mSku);
                            }
                            // The answer may come after the screen has gone (back, rotation).
                            if (isDestroyed()) return;
                            if (success) {
                                showFeatures();
                            }
                            ItInventoryDialog.show(AboutActivity.this, feature.mDisplayName, message,
                                    success ? ItInventoryDialog.Icon.OK : ItInventoryDialog.Icon.ERROR, false);
                        }
                    });
                }
            });
            list.addView(row);
        }
    }

    /**
     * Opens the package's page in the store app, or the store's web page when no store app is
     * installed.
     */
    static void openPlayStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
