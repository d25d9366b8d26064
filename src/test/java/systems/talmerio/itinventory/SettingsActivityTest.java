/*
 * Drives SettingsActivity under Robolectric and checks how its fields map onto the app's
 * preference file. One test edits every field, uses the clear buttons and the toolbar menu, then
 * reads the stored preferences back. The other checks precedence when the screen fills its fields:
 * a stored preference wins over the managed configuration from RestrictionsManager, and the app's
 * own defaults fill whatever neither supplies.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * The preference file the screen is expected to read and write; tests seed it before building
     * the activity and read it back after Done.
     */
    SharedPreferences sp = ctx.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE);

    static String text(SettingsActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs pending main-looper work first so the toolbar menu exists, then passes the item to the
     * activity's handler as a tap on it would.
     */
    static void menu(SettingsActivity a, int id) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    @Test
    public void editsAndSavesEverySetting() {
        Stubs.noManagedConfiguration();
        // Two-character values, so each field starts at length 2 before its clear button is
        // pressed.
        sp.edit().putString("apikey", "k1").putString("username", "u1").putString("password", "p1").commit();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // help link
        menu(a, R.id.action_settings_help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://projects.example/itinventory/help", help.getDataString());

        // the clear buttons beside API key, username and password empty their fields
        int[] cleared = {R.id.editTextApiKey, R.id.editTextUsername, R.id.editTextPassword};
        for (int id : cleared) {
            EditText field = a.findViewById(id);
            assertEquals(2, field.getText().length());
            ((android.view.ViewGroup) field.getParent()).getChildAt(1).performClick();
            assertEquals("", field.getText().toString());
        }

        // ids and keys are parallel arrays: field i gets the text "v" + i and must end up under
        // keys[i], e.g. index 5 is lang-code with "v5".
        int[] ids = {R.id.editTextApiUrl, R.id.editTextApiKey, R.id.editTextUsername, R.id.editTextPassword,
                R.id.editTextDomain, R.id.editTextLangCode, R.id.editTextInventoryDoneCategory,
                R.id.editTextInventoryDoneField, R.id.editTextInventoryDoneFieldUser, R.id.editTextReportContactId,
                R.id.editTextAccountsHidePattern, R.id.editTextHideFieldsPattern, R.id.editTextWorkplaceObjectTypes};
        String[] keys = {"apiurl", "apikey", "username", "password", "domain", "lang-code", "inventory-done-category",
                "inventory-done-field", "inventory-done-field-user", "contact-report-id", "accounts-hide-pattern",
                "hide-fields-pattern", "workplace-object-types"};
        for (int i = 0; i < ids.length; i++)
            ((EditText) a.findViewById(ids[i])).setText("v" + i);
        ((CheckBox) a.findViewById(R.id.checkBoxUseNumpad)).setChecked(true);
        // the box reads "search not strict"
        ((CheckBox) a.findViewById(R.id.checkBoxSearchStrict)).setChecked(true);

        // Done must both finish the screen and write every value; a missed key fails with that key
        // as the assertion message.
        menu(a, R.id.action_settings_done);
        assertTrue(a.isFinishing());
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], "v" + i, sp.getString(keys[i], null));
        assertTrue(sp.getBoolean("use-numpad", false));
        // The checked box is stored inverted, as search-strict false.
        assertFalse(sp.getBoolean("search-strict", true));
    }

    @Test
    public void defaultsComeFromManagedConfigurationUnlessStored() {
        Bundle restrictions = new Bundle();
        restrictions.putString("apiurl", "https://cmdb.example/src/jsonrpc.php");
        restrictions.putString("username", "managed");
        restrictions.putString("domain", "managed-domain");
        restrictions.putBoolean("search-strict", false);
        // Managed values: URL, username and domain strings and search-strict false, which the
        // screen should show as a checked box.
        shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        // A stored domain that must win over the managed one.
        sp.edit().putString("domain", "stored-domain").commit();

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("https://cmdb.example/src/jsonrpc.php", text(a, R.id.editTextApiUrl));
        assertEquals("managed", text(a, R.id.editTextUsername));
        assertEquals("stored-domain", text(a, R.id.editTextDomain));
        // Managed search-strict false shows as a checked box, the same inversion as in the other
        // test.
        assertTrue(((CheckBox) a.findViewById(R.id.checkBoxSearchStrict)).isChecked());
        // neither stored nor managed: the app's own defaults
        assertEquals("en", text(a, R.id.editTextLangCode));
        assertEquals("C__CATG__CUSTOM_FIELDS_INVENTORY", text(a, R.id.editTextInventoryDoneCategory));
        assertEquals("C__OBJTYPE__WORKSTATION", text(a, R.id.editTextWorkplaceObjectTypes));
        assertTrue(text(a, R.id.editTextHideFieldsPattern).endsWith("C__CATG__LOCATION:gps"));
        // use-numpad has neither a stored nor a managed value, so it falls back to unchecked.
        assertFalse(((CheckBox) a.findViewById(R.id.checkBoxUseNumpad)).isChecked());
    }
}
