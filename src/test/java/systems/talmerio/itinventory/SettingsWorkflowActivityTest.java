/*
 * Drives SettingsWorkflowActivity against a fresh CMDB stub per test and checks workflow editing
 * end to end. The screen loads its option lists from the server and enables Done only once all are
 * filled; the tests wait for that through the looper-pumping helper. Saving writes the workflow to
 * ItInventoryDatabase, which a helper reads back. The tests also cover a failed login, where
 * switching workflows must not overwrite stored values, contacts taken from a configured report,
 * including the error path when that report lacks name columns, and adding and removing workflows
 * through the buttons beside the list.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import systems.talmerio.itinventory.Entity.Workflow;

@RunWith(RobolectricTestRunner.class)
public class SettingsWorkflowActivityTest {
    Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own stub seeded from the
     * same file.
     */
    HttpServer cmdb;

    @Before
    public void setUp() throws Exception {
        cmdb = Stubs.startCmdb();
        Stubs.configure(cmdb);
    }

    @After
    public void tearDown() {
        cmdb.stop(0);
    }

    /**
     * Joins a spinner's entries with "|", using the title for Workflow items and toString
     * otherwise, e.g. "---|Office|Lab" for three entries.
     */
    static String items(View spinner) {
        List<String> l = new ArrayList<>();
        Spinner s = (Spinner) spinner;
        for (int i = 0; i < s.getCount(); i++) {
            Object o = s.getItemAtPosition(i);
            l.add(o instanceof Workflow ? ((Workflow) o).title : o.toString());
        }
        return String.join("|", l);
    }

    /**
     * Idles the main looper before the lookup so the toolbar menu has been built; the returned
     * item's enabled state shows whether all lists have loaded.
     */
    static MenuItem done(SettingsWorkflowActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings_done);
    }

    static void check(SettingsWorkflowActivity a, int... ids) {
        for (int id : ids) ((CheckBox) a.findViewById(id)).setChecked(true);
    }

    /**
     * Opens a separate database handle, reads every workflow and closes it, so each call sees what
     * the activity has saved so far.
     */
    static ArrayList<Workflow> stored(Context ctx) {
        ItInventoryDatabase db = new ItInventoryDatabase(ctx);
        ArrayList<Workflow> l = db.getWorkflows();
        db.close();
        return l;
    }

    @Test
    public void optionListsLoadThenDoneSavesTheEditedWorkflow() throws Exception {
        // The workflow must exist before the activity starts, so the screen opens with it
        // selected.
        ItInventoryDatabase db = new ItInventoryDatabase(ctx);
        db.insertNewWorkflow("Inventory");
        db.close();
        SettingsWorkflowActivity a = Robolectric.buildActivity(SettingsWorkflowActivity.class).setup().get();
        // Done must be awaited because the option lists arrive from the stub asynchronously.
        Stubs.waitFor(() -> done(a).isEnabled());
        // Done is enabled only once every list holds the server's options
        assertEquals("---|Office|Lab", items(a.findViewById(R.id.spinnerCategory)));
        assertEquals("---|Production|Test|Spare", items(a.findViewById(R.id.spinnerPurpose)));
        assertEquals("---|in operation|defect|stored|scrapped", items(a.findViewById(R.id.spinnerCmdbState)));
        assertEquals("---|IT-4711|IT-4712|Marketing", items(a.findViewById(R.id.spinnerAccount)));
        // objects of the container types (building, room)
        assertEquals("---|HQ|Room 101|Room 102|Server room", items(a.findViewById(R.id.spinnerLocation)));
        assertEquals("---|Jonas Adler|Anna Berg|Carla Zimmer", items(a.findViewById(R.id.spinnerContact)));

        // All set-flags are checked, plus the counting-field and ask-for-workplace boxes;
        // ask-for-location is left unchecked and must stay false after saving.
        check(a, R.id.checkBoxWorkflowSetInventoryDone, R.id.checkBoxWorkflowSetCategory, R.id.checkBoxWorkflowSetPurpose,
                R.id.checkBoxWorkflowSetCMDBStatus, R.id.checkBoxWorkflowSetDescription, R.id.checkBoxWorkflowSetAccount,
                R.id.checkBoxWorkflowSetLocation, R.id.checkBoxWorkflowSetContact, R.id.checkBoxCustomFieldIsCountingField,
                R.id.checkBoxAskForWorkplace);
        ((EditText) a.findViewById(R.id.editTextWorkflowDescriptionValue)).setText("checked");
        ((Spinner) a.findViewById(R.id.spinnerCategory)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spinnerPurpose)).setSelection(3);
        ((Spinner) a.findViewById(R.id.spinnerCmdbState)).setSelection(3);
        ((Spinner) a.findViewById(R.id.spinnerAccount)).setSelection(3);
        ((Spinner) a.findViewById(R.id.spinnerLocation)).setSelection(3);
        ((Spinner) a.findViewById(R.id.spinnerContact)).setSelection(2);
        ((EditText) a.findViewById(R.id.editTextCustomCategory)).setText("C__CATG__CUSTOM_FIELDS_INVENTORY");
        ((EditText) a.findViewById(R.id.editTextCustomField)).setText("count");
        ((EditText) a.findViewById(R.id.editTextCustomValue)).setText("1");
        // Tapping Done saves the selected workflow and finishes the screen.
        a.onOptionsItemSelected(done(a));
        assertTrue(a.isFinishing());

        Workflow w = stored(ctx).get(0);
        assertEquals("Inventory", w.title);
        assertTrue(w.setInventoryDone && w.setCategory && w.setPurpose && w.setCmdbStatus && w.setDescription
                && w.setAccount && w.setLocation && w.setContact && w.mAskForWorkplace && !w.mAskForLocation);
        // The stored values are the selected entries' server ids, not their positions: state at
        // position 3 (stored) saves as 11 and contact at position 2 (Anna Berg) as 7, while
        // category, purpose, account and location happen to match their positions.
        assertEquals("checked|2|3|11|3|3|7", String.join("|", w.valueDescription, w.valueCategory, w.valuePurpose,
                w.valueCmdbStatus, w.valueAccount, w.valueLocation, w.valueContact));
        // The custom category, field and value become the first additional field, with the
        // counting flag kept.
        assertEquals("C__CATG__CUSTOM_FIELDS_INVENTORY|count|1|true", w.mAdditionalFields.get(0).mCategory + "|"
                + w.mAdditionalFields.get(0).mField + "|" + w.mAdditionalFields.get(0).mValue + "|"
                + w.mAdditionalFields.get(0).mIsCountingField);
    }

    @Test
    public void storedValuesStayUntilTheListsHaveLoaded() throws Exception {
        ItInventoryDatabase db = new ItInventoryDatabase(ctx);
        db.insertNewWorkflow("Audit");
        db.insertNewWorkflow("Move");
        // Index 0 is Audit; it gets a stored category of 2 that must survive what follows.
        Workflow audit = db.getWorkflows().get(0);
        ItInventoryDatabaseTest.fill(audit);
        audit.setCategory = true;
        audit.valueCategory = "2";
        db.insertReplaceWorkflow(audit);
        db.close();

        // the lists never load (the login fails): switching workflows saves nothing
        ctx.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        SettingsWorkflowActivity a = Robolectric.buildActivity(SettingsWorkflowActivity.class).setup().get();
        // The error dialog shows that loading failed.
        Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((Spinner) a.findViewById(R.id.spinnerWorkflow)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", stored(ctx).get(0).valueCategory);

        // loaded: a workflow without a stored status keeps none
        ctx.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE).edit().putString("password", "admin").commit();
        // A second activity with the right password loads the lists; Done then saves Audit as
        // loaded.
        SettingsWorkflowActivity b = Robolectric.buildActivity(SettingsWorkflowActivity.class).setup().get();
        Stubs.waitFor(() -> done(b).isEnabled());
        b.onOptionsItemSelected(done(b));
        // The category stays 2 after saving, and the status is saved as an empty string.
        assertEquals("2|", stored(ctx).get(0).valueCategory + "|" + stored(ctx).get(0).valueCmdbStatus);
    }

    @Test
    public void contactsComeFromTheConfiguredReport() throws Exception {
        ctx.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE).edit().putString("contact-report-id", "1").commit();
        SettingsWorkflowActivity a = Robolectric.buildActivity(SettingsWorkflowActivity.class).setup().get();
        Stubs.waitFor(() -> done(a).isEnabled());
        // Names appear as the report returns them, "last, first" in the report's order, instead of
        // the default contact list.
        assertEquals("---|Berg, Anna|Adler, Jonas|Zimmer, Carla", items(a.findViewById(R.id.spinnerContact)));

        // a report without the name columns: an error, and OK closes the screen unsaved
        ctx.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE).edit().putString("contact-report-id", "2").commit();
        SettingsWorkflowActivity b = Robolectric.buildActivity(SettingsWorkflowActivity.class).setup().get();
        Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.error_invalid_response), shadowOf(d).getTitle().toString());
        // The positive button of the invalid-response dialog closes the screen without saving.
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
    }

    @Test
    public void addsAndRemovesWorkflows() throws Exception {
        SettingsWorkflowActivity a = Robolectric.buildActivity(SettingsWorkflowActivity.class).setup().get();
        Stubs.waitFor(() -> done(a).isEnabled());
        Spinner workflows = a.findViewById(R.id.spinnerWorkflow);
        View settings = a.findViewById(R.id.linearLayoutWorkflowSettings);
        // With no workflows stored, Remove is disabled and the settings panel is hidden.
        assertFalse(a.findViewById(R.id.buttonWorkflowRemove).isEnabled());
        assertEquals(View.GONE, settings.getVisibility());

        for (String title : new String[]{"Move", "Audit"}) {
            // the Add button beside the workflow list
            ((ViewGroup) workflows.getParent()).getChildAt(1).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.editTextManualSearch)).setText(title);
            d.findViewById(R.id.buttonOK).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Move was added first, yet the list shows Audit before Move.
        assertEquals("Audit|Move", items(workflows));
        assertEquals(2, stored(ctx).size());
        assertTrue(a.findViewById(R.id.buttonWorkflowRemove).isEnabled());
        assertEquals(View.VISIBLE, settings.getVisibility());

        // Position 1 is Move, the workflow that Remove deletes here.
        workflows.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.buttonWorkflowRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audit", items(workflows));
        // Only Audit is left, both in the spinner and in the database.
        assertEquals("Audit", stored(ctx).get(0).title);
        assertEquals(1, stored(ctx).size());
    }
}
