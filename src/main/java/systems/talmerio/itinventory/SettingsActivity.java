/*
 * Shows a form for the app's connection and behaviour settings, and saves it into the shared
 * preferences named by MainActivity.SHARED_PREF_DOMAIN. On open, each setting is resolved in three
 * levels: a saved preference wins, otherwise a managed app restriction, otherwise a resource
 * string or a literal default. Accounts hide pattern, numpad, hide fields pattern and workplace
 * object types have no restriction level. The "done" menu item calls doApplySettings, which writes
 * every field back and closes the screen. Leaving through the home arrow closes the screen without
 * saving.
 */
package systems.talmerio.itinventory;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Default list of fields to hide, one entry per line, used when no pattern has been saved. The
     * trailing newline disappears when onCreate trims the value before showing it.
     */
    static String DEFAULT_HIDE_FIELDS_PATTERN = "" +
            "id\n" +
            "C__CATG__GLOBAL:changed_by\n" +
            "C__CATG__GLOBAL:created_by\n" +
            "C__CATG__GLOBAL:sysid\n" +
            "C__CATG__LOCATION:snmp_syslocation\n" +
            "C__CATG__LOCATION:location_path\n" +
            "C__CATG__LOCATION:longitude\n" +
            "C__CATG__LOCATION:latitude\n" +
            "C__CATG__LOCATION:pos\n" +
            "C__CATG__LOCATION:insertion\n" +
            "C__CATG__LOCATION:option\n" +
            "C__CATG__LOCATION:gps\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        // Passing false asks for light status bar icons, so they stay readable over a dark bar
        // drawn edge to edge.
        var windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Edge-to-edge support
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.spaceBottom), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlpDockSpace = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlpDockSpace.bottomMargin = insets.bottom;
            v.setLayoutParams(mlpDockSpace);
            return WindowInsetsCompat.CONSUMED;
        });

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The home-as-up arrow set next is handled as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // read defaults
        String defaultApiUrl = getResources().getString(R.string.url_to_api_default);
        String defaultLangCode = getResources().getString(R.string.language_code_default);
        String defaultInventoryDoneCategory = getResources().getString(R.string.default_category);
        // App restrictions are values pushed by device management. Each key keeps the same name as
        // its preference key, which makes it the fallback level for that preference.
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictionsBundle = restrictionsManager.getApplicationRestrictions();
        // A restricted value applies only while no saved preference exists. For example, with no
        // saved "apiurl" the form shows the restricted URL, or else the resource default. Once the
        // user saves, the stored value wins even if the restriction changes later.
        String defaultApiUrlRestricted = restrictionsBundle.getString("apiurl", defaultApiUrl);
        // These keys fall back to empty strings when neither a restriction nor a saved value is
        // present.
        String defaultApiKeyRestricted = restrictionsBundle.getString("apikey", "");
        String defaultUsernameRestricted = restrictionsBundle.getString("username", "");
        String defaultPasswordRestricted = restrictionsBundle.getString("password", "");
        String defaultDomainRestricted = restrictionsBundle.getString("domain", "");
        String defaultLangCodeRestricted = restrictionsBundle.getString("lang-code", defaultLangCode);
        String defaultInventoryDoneCategoryRestricted = restrictionsBundle.getString("inventory-done-category", defaultInventoryDoneCategory);
        String defaultInventoryDoneFieldRestricted = restrictionsBundle.getString("inventory-done-field", "");
        String defaultInventoryDoneFieldUserRestricted = restrictionsBundle.getString("inventory-done-field-user", "");
        String defaultContactReportIdRestricted = restrictionsBundle.getString("contact-report-id", "");
        // Strict search defaults to true when no restriction sets it.
        boolean defaultSearchStrictRestricted = restrictionsBundle.getBoolean("search-strict", true);

        SharedPreferences sp = getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, MODE_PRIVATE);
        String apiUrl = sp.getString("apiurl", defaultApiUrlRestricted);
        String apiKey = sp.getString("apikey", defaultApiKeyRestricted);
        String username = sp.getString("username", defaultUsernameRestricted);
        String password = sp.getString("password", defaultPasswordRestricted);
        String domain = sp.getString("domain", defaultDomainRestricted);
        String langCode = sp.getString("lang-code", defaultLangCodeRestricted);
        String inventoryDoneCategory = sp.getString("inventory-done-category", defaultInventoryDoneCategoryRestricted);
        String inventoryDoneField = sp.getString("inventory-done-field", defaultInventoryDoneFieldRestricted);
        String inventoryDoneFieldUser = sp.getString("inventory-done-field-user", defaultInventoryDoneFieldUserRestricted);
        String contactReportId = sp.getString("contact-report-id", defaultContactReportIdRestricted);
        // Only the resource default applies here; no restriction is consulted for this key.
        String accountsHidePattern = sp.getString("accounts-hide-pattern", getResources().getString(R.string.default_hide_accounts_pattern));
        boolean useNumpad = sp.getBoolean("use-numpad", false);
        boolean searchStrict = sp.getBoolean("search-strict", defaultSearchStrictRestricted);
        // Both values are trimmed for display only; doApplySettings saves the field text
        // untrimmed.
        String hideFieldsPattern = sp.getString("hide-fields-pattern", DEFAULT_HIDE_FIELDS_PATTERN).trim();
        String workplaceObjectTypes = sp.getString("workplace-object-types", "C__OBJTYPE__WORKSTATION").trim();

        // fill the settings views
        ((EditText) findViewById(R.id.editTextApiUrl)).setText(apiUrl);
        ((EditText) findViewById(R.id.editTextApiKey)).setText(apiKey);
        ((EditText) findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) findViewById(R.id.editTextDomain)).setText(domain);
        ((EditText) findViewById(R.id.editTextLangCode)).setText(langCode);
        ((EditText) findViewById(R.id.editTextInventoryDoneCategory)).setText(inventoryDoneCategory);
        ((EditText) findViewById(R.id.editTextInventoryDoneField)).setText(inventoryDoneField);
        ((EditText) findViewById(R.id.editTextInventoryDoneFieldUser)).setText(inventoryDoneFieldUser);
        ((EditText) findViewById(R.id.editTextReportContactId)).setText(contactReportId);
        ((EditText) findViewById(R.id.editTextAccountsHidePattern)).setText(accountsHidePattern);
        ((CheckBox) findViewById(R.id.checkBoxUseNumpad)).setChecked(useNumpad);
        ((CheckBox) findViewById(R.id.checkBoxSearchStrict)).setChecked(!searchStrict);
        ((EditText) findViewById(R.id.editTextHideFieldsPattern)).setText(hideFieldsPattern);
        ((EditText) findViewById(R.id.editTextWorkplaceObjectTypes)).setText(workplaceObjectTypes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, including an unlisted one, returns true and is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the screen without saving, so edits made here are discarded.
                finish();
                break;
            case R.id.action_settings_done:
                doApplySettings();
                break;
            case R.id.action_settings_help:
                // Opens the help URL from resources with whatever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_website))));
                break;
        }
        return true;
    }

    /**
     * Stores the current text of every field as typed. An emptied field is stored as an empty
     * string, and because that key then exists, it outranks any restriction the next time settings
     * are read.
     */
    public void doApplySettings() {
        SharedPreferences sp = getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("apiurl", ((EditText) findViewById(R.id.editTextApiUrl)).getText().toString());
        editor.putString("apikey", ((EditText) findViewById(R.id.editTextApiKey)).getText().toString());
        editor.putString("username", ((EditText) findViewById(R.id.editTextUsername)).getText().toString());
        editor.putString("password", ((EditText) findViewById(R.id.editTextPassword)).getText().toString());
        editor.putString("domain", ((EditText) findViewById(R.id.editTextDomain)).getText().toString());
        editor.putString("lang-code", ((EditText) findViewById(R.id.editTextLangCode)).getText().toString());
        editor.putString("inventory-done-category", ((EditText) findViewById(R.id.editTextInventoryDoneCategory)).getText().toString());
        editor.putString("inventory-done-field", ((EditText) findViewById(R.id.editTextInventoryDoneField)).getText().toString());
        editor.putString("inventory-done-field-user", ((EditText) findViewById(R.id.editTextInventoryDoneFieldUser)).getText().toString());
        editor.putString("contact-report-id", ((EditText) findViewById(R.id.editTextReportContactId)).getText().toString());
        editor.putString("accounts-hide-pattern", ((EditText) findViewById(R.id.editTextAccountsHidePattern)).getText().toString());
        editor.putBoolean("use-numpad", ((CheckBox) findViewById(R.id.checkBoxUseNumpad)).isChecked());
        // Negated to undo the inversion in onCreate: checked means strict search is off.
        editor.putBoolean("search-strict", !((CheckBox) findViewById(R.id.checkBoxSearchStrict)).isChecked());
        editor.putString("hide-fields-pattern", ((EditText) findViewById(R.id.editTextHideFieldsPattern)).getText().toString());
        editor.putString("workplace-object-types", ((EditText) findViewById(R.id.editTextWorkplaceObjectTypes)).getText().toString());

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background; finish then closes the screen.
        editor.apply();
        finish();
    }

    /**
     * Takes a View so it matches the click-handler signature; it only clears the form field, and
     * nothing is saved until doApplySettings runs.
     */
    public void clearApiKey(View view) {
        EditText editText = findViewById(R.id.editTextApiKey);
        editText.setText("");
        editText.requestFocus();
    }

    public void clearUsername(View view) {
        EditText editText = findViewById(R.id.editTextUsername);
        editText.setText("");
        editText.requestFocus();
    }

    public void clearPassword(View view) {
        EditText editText = findViewById(R.id.editTextPassword);
        editText.setText("");
        editText.requestFocus();
    }
}
