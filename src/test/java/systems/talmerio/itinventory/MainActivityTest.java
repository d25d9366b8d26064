/*
 * Exercises MainActivity under Robolectric against the HTTP server from Stubs: the first-start
 * setup dialog and login banner, the meaning of scanned codes, manual search, the contacts list,
 * creating an object, batch mode with workflows, the camera and flash menu, the recurring
 * other-apps dialog, managed licence codes and drawer navigation. The helpers feed QR results into
 * handleResult, fetch the newest dialog, click its buttons and run the main looper, and take the
 * next intent the activity started. Steps that depend on a server reply are polled with
 * Stubs.waitFor or awaitAlert instead of being asserted at once. The read helper queries the
 * server directly to confirm what a workflow or a creation wrote.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import systems.talmerio.itinventory.Entity.StringValueItem;
import systems.talmerio.itinventory.Entity.Workflow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer cmdb;
    Application app = ApplicationProvider.getApplicationContext();
    /**
     * The same preference store MainActivity reads; tests edit it before start() to set up a case
     * and read it afterwards to see what the activity stored.
     */
    SharedPreferences prefs = app.getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        cmdb = Stubs.startCmdb();
        Stubs.configure(cmdb);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        cmdb.stop(0);
    }

    // ----- helpers

    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void scan(MainActivity a, String text) {
        a.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Runs the action and waits for the alert dialog it opens. */
    static AlertDialog awaitAlert(Runnable action) throws InterruptedException {
        // Compares by identity, so only a dialog that did not exist before the action ends the
        // wait.
        AlertDialog before = alert();
        action.run();
        Stubs.waitFor(() -> alert() != before);
        return alert();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs the main looper so tasks posted by the click finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(MainActivity a) {
        // Each call consumes one started intent and returns null when none is left, which lets
        // assertNull show that an action opened nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertStarted(Class<?> cls, Intent i) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
    }

    static void assertOpens(String search, boolean isObjectId, Intent i) {
        assertStarted(ViewActivity.class, i);
        assertEquals(search, i.getStringExtra("search"));
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing by accident.
        assertEquals(isObjectId, i.getBooleanExtra("search-is-object-id", !isObjectId));
    }

    static void nav(MainActivity a, int id) {
        // Calls the navigation listener directly with the drawer's menu item instead of opening
        // the drawer.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.navigationViewMain)).getMenu().findItem(id));
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> items(ListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(list.getAdapter().getItem(i).toString());
        return l;
    }

    /** What the CMDB stand-in now holds in one category of an object. */
    String read(int objId, String category) throws Exception {
        // A separate client logs in first and asks for the category only in the login callback;
        // the one-element array lets the callback hand its reply back to the waiting test.
        idoitJsonApi api = new idoitJsonApi(app, Stubs.url(cmdb), "testkey", "admin", "admin", null);
        String[] out = new String[1];
        api.login((e, j) -> api.getObjectCategory(objId, new ArrayList<>(List.of(category)), (e2, j2) -> out[0] = j2));
        Stubs.waitFor(() -> out[0] != null);
        // The reply is a JSON array whose first element holds a "result" list; the first row of
        // that list is returned as text for contains checks or parsing.
        return new JSONArray(out[0]).getJSONObject(0).getJSONArray("result").getJSONObject(0).toString();
    }

    @Test
    public void firstStartShowsSetupOnceCredentialsBannerAndLogOut() {
        // Clearing every preference makes this a first start, which is when the setup dialog
        // appears.
        prefs.edit().clear().commit();
        MainActivity a = start();
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        setup.findViewById(R.id.buttonSetupSettings).performClick();
        assertFalse(setup.isShowing());
        assertStarted(SettingsActivity.class, next(a));
        // Choosing Settings from the setup dialog also records setup as true, which keeps the
        // dialog from coming back.
        assertTrue(prefs.getBoolean("setup", false));
        // credentials missing: banner hidden, snackbar with a Settings action
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutUserInfo).getVisibility());
        assertTrue(a.snackbar.isShownOrQueued());
        a.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertStarted(SettingsActivity.class, next(a));

        // shown once; skipped when an API key is stored
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        Stubs.configure(cmdb);
        prefs.edit().remove("setup").commit();
        a = start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutUserInfo).getVisibility());
        assertEquals("Logged in as admin", text(a, R.id.textViewUserInfo));

        ((ViewGroup) a.findViewById(R.id.linearLayoutUserInfo)).getChildAt(1).performClick();
        assertEquals("", prefs.getString("username", null));
        assertEquals("", prefs.getString("password", null));
        assertEquals("testkey", prefs.getString("apikey", null));
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutUserInfo).getVisibility());
        assertTrue(a.snackbar.isShownOrQueued());
    }

    @Test
    public void scanDecidesWhatTheCodeMeans() {
        MainActivity a = start();
        // An object URL with an id after /cmdb/object/ opens the object view with "10" marked as
        // an object id.
        scan(a, "http://h/cmdb/object/10/x");
        assertOpens("10", true, next(a));
        // Every scan is also confirmed by a 100 ms vibration.
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        scan(a, "http://h/cmdb/object/");
        // No id follows /cmdb/object/, so the whole text becomes a plain search.
        assertOpens("http://h/cmdb/object/", false, next(a));
        scan(a, "https://h/?objID=57");
        // An objID query parameter is read as an object id as well.
        assertOpens("57", true, next(a));
        scan(a, "PC-0001");
        assertOpens("PC-0001", false, next(a));

        // other URL: the negative button searches the URL text
        scan(a, "https://h/page");
        // The dialog shows the URL, and nothing is started until a button is pressed.
        assertEquals("https://h/page", message(alert()));
        assertNull(next(a));
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertOpens("https://h/page", false, next(a));

        // mailto: the positive button offers to send a mail to the lowercased address
        scan(a, "mailto:A@B.c");
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // config string: stored only on Apply; a value containing "=" is dropped
        scan(a, "ITINVENTORYCONFIG|url=http://x/api|key=k2|user=bob|password=a=b|contact_report_id=1");
        // Before Apply is pressed the old username is still in place.
        assertEquals("admin", prefs.getString("username", null));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://x/api", prefs.getString("apiurl", null));
        assertEquals("k2", prefs.getString("apikey", null));
        assertEquals("bob", prefs.getString("username", null));
        // The password stays "admin" because its value "a=b" contains "=".
        assertEquals("admin", prefs.getString("password", null));
        // The code's contact_report_id key is stored under the preference name contact-report-id.
        assertEquals("1", prefs.getString("contact-report-id", null));
        // The banner shows the new user at once, without restarting the activity.
        assertEquals("Logged in as bob", text(a, R.id.textViewUserInfo));
    }

    @Test
    public void manualSearchBoxSearchesOnOkDoneAndEnter() {
        // use-numpad switches the search box to number input, and search-last prefills it.
        prefs.edit().putString("search-last", "123").putBoolean("use-numpad", true).commit();
        MainActivity a = start();
        a.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText input = d.findViewById(R.id.editTextManualSearch);
        assertEquals("123", input.getText().toString());
        assertEquals(0, input.getSelectionStart());
        // The whole prefilled text is selected, from 0 to 3 for "123", so typing replaces it.
        assertEquals(3, input.getSelectionEnd());
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType() & InputType.TYPE_MASK_CLASS);
        input.setText(" 42 ");
        d.findViewById(R.id.buttonOK).performClick();
        assertFalse(d.isShowing());
        // The raw input " 42 " is kept as the last search, while the search itself uses the
        // trimmed "42".
        assertEquals(" 42 ", prefs.getString("search-last", null));
        assertOpens("42", false, next(a));

        a.findViewById(R.id.fab).performClick();
        d = ShadowDialog.getLatestDialog();
        input = d.findViewById(R.id.editTextManualSearch);
        assertEquals(" 42 ", input.getText().toString());
        input.setText("7");
        // The keyboard's Done action submits the search just as OK does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertOpens("7", false, next(a));

        a.findViewById(R.id.fab).performClick();
        d = ShadowDialog.getLatestDialog();
        input = d.findViewById(R.id.editTextManualSearch);
        input.setText("8");
        // A hardware Enter key press also submits and closes the dialog.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(d.isShowing());
        assertEquals("8", prefs.getString("search-last", null));
        assertOpens("8", false, next(a));

        // a blank code opens nothing
        a.findViewById(R.id.fab).performClick();
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextManualSearch)).setText("  ");
        d.findViewById(R.id.buttonOK).performClick();
        assertNull(next(a));
    }

    @Test
    public void contactsListFilterAndShowDetails() throws Exception {
        MainActivity a = start();
        nav(a, R.id.nav_contacts);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.listViewDialogList);
        Stubs.waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Jonas Adler", "Anna Berg", "Carla Zimmer"), items(list));
        // The progress bar is hidden once the list has arrived.
        assertEquals(View.GONE, d.findViewById(R.id.progressBarDialog).getVisibility());
        EditText filter = d.findViewById(R.id.editTextDialogListSearch);
        // Filtering ignores case, so "zIM" still matches "Carla Zimmer".
        filter.setText("zIM");
        assertEquals(List.of("Carla Zimmer"), items(list));

        Button ok = d.findViewById(R.id.buttonDialogListOK);
        assertEquals("Show details", ok.getText().toString());
        // Pressing OK with no row checked shows a warning and starts nothing.
        ok.performClick();
        assertEquals("Please select a contact.", title(alert()));
        assertNull(next(a));
        // Row 0 of the filtered list is Carla Zimmer, and the contact screen opens for her with id
        // 9.
        list.setItemChecked(0, true);
        ok.performClick();
        assertFalse(d.isShowing());
        Intent i = next(a);
        assertStarted(ContactActivity.class, i);
        assertEquals(9, i.getIntExtra("id", 0));
        // The session id, URL and API key are handed on so the contact screen can make its own API
        // calls.
        assertNotEquals("", i.getStringExtra("sessionid"));
        assertEquals(Stubs.url(cmdb), i.getStringExtra("apiurl"));
        assertEquals("testkey", i.getStringExtra("apikey"));

        // with a configured report the rows read "Last, First"
        prefs.edit().putString("contact-report-id", "1").commit();
        nav(a, R.id.nav_contacts);
        ListView report = ShadowDialog.getLatestDialog().findViewById(R.id.listViewDialogList);
        Stubs.waitFor(() -> report.getAdapter() != null);
        assertEquals(List.of("Berg, Anna", "Adler, Jonas", "Zimmer, Carla"), items(report));
    }

    @Test
    public void newObjectIsCreatedAndOpened() throws Exception {
        // The last type used for creation preselects that type in the spinner.
        prefs.edit().putString("last-object-create-type", "C__OBJTYPE__MONITOR").commit();
        MainActivity a = start();
        nav(a, R.id.nav_new);
        Dialog d = ShadowDialog.getLatestDialog();
        Spinner types = d.findViewById(R.id.spinnerObjectType);
        Button ok = d.findViewById(R.id.buttonOK);
        Stubs.waitFor(() -> types.getAdapter() != null);
        assertEquals(6, types.getAdapter().getCount());
        assertEquals("C__OBJTYPE__MONITOR", ((StringValueItem) types.getSelectedItem()).getKey());

        // no title: warning, nothing sent
        ok.performClick();
        assertEquals("Please enter a title and select an object type.", title(alert()));
        // After the warning, OK stays enabled so the user can correct the input.
        assertTrue(ok.isEnabled());

        ((EditText) d.findViewById(R.id.editTextTitle)).setText("PC-0004");
        for (int i = 0; i < 6; i++)
            if (((StringValueItem) types.getItemAtPosition(i)).getKey().equals("C__OBJTYPE__CLIENT")) types.setSelection(i);
        ok.performClick();
        // OK is disabled while the create request runs, which blocks a second submit.
        assertFalse(ok.isEnabled());
        Stubs.waitFor(() -> !d.isShowing());
        // The new object, id 15, opens by id, its type becomes the remembered choice, and the
        // server holds the entered title.
        assertOpens("15", true, next(a));
        assertEquals("C__OBJTYPE__CLIENT", prefs.getString("last-object-create-type", null));
        assertTrue(read(15, "C__CATG__GLOBAL").contains("\"title\":\"PC-0004\""));
    }

    @Test
    public void batchModeLockedThenResolvesCodesAndWarns() throws Exception {
        MainActivity a = start();
        nav(a, R.id.nav_batch);
        assertEquals("Feature locked", title(alert()));
        // Without the unlock, the neutral button of the "Feature locked" dialog leads to the About
        // screen.
        click(alert(), AlertDialog.BUTTON_NEUTRAL);
        assertStarted(AboutActivity.class, next(a));
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutBatchInfo).getVisibility());

        // Unlocking through fc makes the same drawer item start batch mode and relabels it "Stop
        // batch mode".
        a.fc.unlockPurchase("batch");
        nav(a, R.id.nav_batch);
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutBatchInfo).getVisibility());
        assertEquals("0 objects in the batch", text(a, R.id.textViewBatchInfo));
        MenuItem batch = ((NavigationView) a.findViewById(R.id.navigationViewMain)).getMenu().findItem(R.id.nav_batch);
        assertEquals("Stop batch mode", batch.getTitle().toString());
        // With an empty batch, starting a workflow only shows a warning.
        a.dialogWorkflow(null);
        assertEquals("There are no objects in the batch yet.", title(alert()));

        // strict search: "14" only matches a model title, so it is taken as object id 14
        AlertDialog ask = awaitAlert(() -> scan(a, "14"));
        assertEquals("PC-0003 (14)", title(ask));
        // The negative button declines adding the object, so the count stays at 0.
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0 objects in the batch", text(a, R.id.textViewBatchInfo));
        AlertDialog notFound = awaitAlert(() -> scan(a, "no such thing"));
        assertEquals("Object not found", title(notFound));
        assertEquals("no such thing", message(notFound));
        notFound.dismiss();

        // non-strict search: the first hit
        prefs.edit().putBoolean("search-strict", false).commit();
        ask = awaitAlert(() -> scan(a, "14"));
        // Non-strict search takes the first hit, which for "14" is "ThinkPad T14 (11)".
        assertEquals("ThinkPad T14 (11)", title(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 object in the batch", text(a, R.id.textViewBatchInfo));
        a.dialogWorkflow(null);
        // The batch now holds one object, but with no workflows stored the workflow dialog reports
        // "No workflows".
        assertEquals("No workflows", title(alert()));
    }

    @Test
    public void batchRunsWorkflowOnEachObject() throws Exception {
        ItInventoryDatabase db = new ItInventoryDatabase(app);
        db.insertNewWorkflow("Check");
        db.insertNewWorkflow("Move");
        // Check only sets the description to "checked"; Move sets nothing and asks for a location
        // and a workplace when it runs.
        for (Workflow wf : db.getWorkflows()) {
            wf.valueCategory = wf.valuePurpose = wf.valueCmdbStatus = wf.valueAccount = "";
            wf.valueLocation = wf.valueContact = wf.valueWorkplace = "";
            wf.setDescription = wf.title.equals("Check");
            wf.valueDescription = "checked";
            wf.mAskForLocation = wf.mAskForWorkplace = wf.title.equals("Move");
            db.insertReplaceWorkflow(wf);
        }
        MainActivity a = start();
        a.fc.unlockPurchase("batch");
        nav(a, R.id.nav_batch);
        AlertDialog ask = awaitAlert(() -> scan(a, "PC-0001"));
        assertEquals("PC-0001 (10)", title(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 object in the batch", text(a, R.id.textViewBatchInfo));

        a.dialogWorkflow(null);
        Dialog select = ShadowDialog.getLatestDialog();
        // Start runs the workflow selected by default in the spinner, Check; each object gets one
        // line in the summary, here "PC-0001 (10) OK".
        AlertDialog result = awaitAlert(() -> select.findViewById(R.id.buttonWorkflowStart).performClick());
        assertEquals("Batch processing finished", title(result));
        assertEquals("PC-0001 (10) OK", message(result));
        assertEquals("checked", new org.json.JSONObject(read(10, "C__CATG__GLOBAL")).getString("description"));
        // When the run finishes, the batch info bar is hidden, so batch mode has ended.
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutBatchInfo).getVisibility());

        // a workflow that asks for the location runs with the picked room
        nav(a, R.id.nav_batch);
        click(awaitAlert(() -> scan(a, "PC-0001")), AlertDialog.BUTTON_POSITIVE);
        a.dialogWorkflow(null);
        Dialog select2 = ShadowDialog.getLatestDialog();
        ((Spinner) select2.findViewById(R.id.spinnerWorkflow)).setSelection(1);
        select2.findViewById(R.id.buttonWorkflowStart).performClick();
        Intent pick = next(a);
        assertStarted(LocationSelectionActivity.class, pick);
        assertEquals("location", pick.getStringExtra("selection"));
        // The activity result is delivered directly with request code 2 and result code 1, the
        // code LocationSelectionActivity sets on confirm; the location pick is followed by a
        // workplace pick.
        a.onActivityResult(2, 1, new Intent().putExtra("location_id", "3"));
        pick = next(a);
        assertStarted(LocationSelectionActivity.class, pick);
        assertEquals("workplace", pick.getStringExtra("selection"));
        result = awaitAlert(() -> a.onActivityResult(2, 1, new Intent().putExtra("workplace_id", "6")));
        assertEquals("PC-0001 (10) OK", message(result));
        // Location id 3 is "Room 102" and workplace id 6 is "WS 102-A", the same pairs the
        // location screen tests show.
        assertTrue(read(10, "C__CATG__LOCATION").contains("Room 102"));
        assertTrue(read(10, "C__CATG__ASSIGNED_WORKSTATION").contains("WS 102-A"));
    }

    @Test
    public void menuSwitchesCameraAndFlash() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        try {
            MainActivity a = start();
            shadowOf(Looper.getMainLooper()).idle();
            // With only one camera registered, the menu item for switching cameras stays hidden.
            assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_toggle_camera).isVisible());

            ShadowCamera.addCameraInfo(1, info);
            Camera camera = Camera.open(0);
            Camera.Parameters params = camera.getParameters();
            // Flash modes are declared on these parameters before b starts, and the assertions
            // below read this same params object to see what the menu set.
            shadowOf(params).setSupportedFlashModes("off", "torch");
            params.setFlashMode("off");
            camera.release();
            MainActivity b = start();
            shadowOf(Looper.getMainLooper()).idle();
            Menu menu = ((Toolbar) b.findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(R.id.action_toggle_camera).isVisible());
            ViewGroup scanner = b.findViewById(R.id.scannerView);
            Stubs.waitFor(() -> scanner.getChildCount() > 0);

            MenuItem flash = menu.findItem(R.id.action_flash);
            assertTrue(b.onOptionsItemSelected(flash));
            // The first press turns on torch mode and changes the icon to the flash-off image; the
            // second press reverses both.
            assertEquals("torch", params.getFlashMode());
            assertEquals(R.drawable.ic_flash_off_white_24dp, shadowOf(flash.getIcon()).getCreatedFromResId());
            b.onOptionsItemSelected(flash);
            assertEquals("off", params.getFlashMode());
            assertEquals(R.drawable.ic_flash_on_white_24dp, shadowOf(flash.getIcon()).getCreatedFromResId());

            assertTrue(b.onOptionsItemSelected(menu.findItem(R.id.action_toggle_camera)));
            // Switching cameras opens camera 1.
            Stubs.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        } finally {
            // Registered camera info is cleared in finally so the extra cameras do not carry over
            // into later tests.
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    public void otherAppsDialogOn15thAnd30thResumeOnly() {
        // Each resume adds 1 to started: setup brings 13 to 14 with no dialog, and the following
        // resume reaches 15, which shows it.
        prefs.edit().putInt("started", 13).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        c.pause().resume();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals(1, prefs.getInt("ad-other-apps-shown", 0));
        ad.findViewById(R.id.buttonAdOtherAppsCancel).performClick();
        assertFalse(ad.isShowing());

        // From 29 the next resume reaches 30 and shows a new dialog, raising the shown count to 2.
        prefs.edit().putInt("started", 29).commit();
        c.pause().resume();
        assertNotEquals(ad, ShadowDialog.getLatestDialog());
        assertEquals(2, prefs.getInt("ad-other-apps-shown", 0));
        int shown = ShadowDialog.getShownDialogs().size();
        // From 44 the resume reaches 45, which is not a showing count, so the number of shown
        // dialogs is unchanged.
        prefs.edit().putInt("started", 44).commit();
        c.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(45, prefs.getInt("started", 0));
    }

    @Test
    public void resumeRedeemsManagedUnlockCodeWhichIsRefused() throws Exception {
        // A managed restriction supplies an unlock code for batch mode; the licence server refuses
        // it, and the refusal is logged as "license-batch->false" under the tag "feature".
        Stubs.startLicence();
        Bundle restrictions = new Bundle();
        restrictions.putString("license-batch", "ABCD-1234");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        MainActivity a = start();
        Stubs.waitFor(() -> ShadowLog.getLogsForTag("feature").stream().anyMatch(l -> l.msg.equals("license-batch->false")));
        // A refused code neither unlocks the feature nor stores purchased-batch, so batch mode
        // stays locked.
        assertFalse(a.fc.isUnlocked("batch"));
        assertFalse(prefs.getBoolean("purchased-batch", false));
        nav(a, R.id.nav_batch);
        assertEquals("Feature locked", title(alert()));
    }

    @Test
    public void drawerOpensInformationSettingsAndWorkflowSettings() {
        MainActivity a = start();
        // Each of these drawer items starts its own activity instead of opening a dialog.
        nav(a, R.id.nav_information);
        assertStarted(AboutActivity.class, next(a));
        nav(a, R.id.nav_settings);
        assertStarted(SettingsActivity.class, next(a));
        nav(a, R.id.nav_settings_workflow);
        assertStarted(SettingsWorkflowActivity.class, next(a));
    }
}
