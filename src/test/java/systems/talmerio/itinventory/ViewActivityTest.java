/*
 * Robolectric tests that drive MainActivity and ViewActivity against a local HTTP server that
 * Stubs.startCmdb starts fresh for each test and tearDown stops. A test opens an object the way
 * MainActivity would, then builds the started activity from the recorded intent. It reads the
 * details list through rows(), which flattens each row's visible texts into strings like
 * "Title|PC-0001". It taps rows, answers dialogs and polls with Stubs.waitFor until asynchronous
 * loads or edits show up. Settings go through the app's shared preferences, committed before the
 * screen that reads them is opened.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
    Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * The same preferences file the app uses; tests commit "search-strict", "password" and
     * "hide-fields-pattern" here before opening a screen so that screen sees the new values.
     */
    SharedPreferences prefs = ctx.getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);
    HttpServer cmdb;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        cmdb = Stubs.startCmdb();
        Stubs.configure(cmdb);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, so each test gets a
        // new server.
        cmdb.stop(0);
    }

    @Test
    public void scanOpensTheObject() throws Exception {
        // A scanned QR code reaches MainActivity as if the camera had read it; the intent it
        // starts is turned into a live ViewActivity to check which object opened.
        main.handleResult(new Result("PC-0001", null, null, BarcodeFormat.QR_CODE));
        assertEquals("PC-0001", title(start(ViewActivity.class, shadowOf(main).getNextStartedActivity())));
    }

    @Test
    public void searchFallsBackToIdOrFirstHitElseNotFound() throws Exception {
        // Free-text search (isObjectId false) for "14" still lands on PC-0003.
        assertEquals("PC-0003", title(open("14", false)));
        prefs.edit().putBoolean("search-strict", false).commit();
        // With strict search off, the partial text "Room 10" opens the first hit instead of
        // failing.
        assertEquals("Room 101", title(open("Room 10", false)));
        prefs.edit().putBoolean("search-strict", true).commit();
        for (String code : new String[] {"Room 10", "999"}) {
            // Covers both failures under strict search: a partial text and an object id, 999, that
            // does not exist; each must show the not-found dialog and close the screen on OK.
            ViewActivity a = open(code, code.equals("999"));
            AlertDialog d = shown();
            assertEquals("Object not found", shadowOf(d).getTitle().toString());
            click(d, AlertDialog.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
        }
        prefs.edit().putString("password", "wrong").commit();
        // A wrong password is committed first, so the login itself fails and its message is shown
        // instead of the object.
        ViewActivity a = open("10", true);
        AlertDialog d = shown();
        assertEquals("Login failed: wrong username or password", shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void showsEveryRowKindOfObjectOpenedById() throws Exception {
        ViewActivity a = open("10", true);
        assertEquals("PC-0001", title(a));
        List<String> r = rows(a);
        assertTrue(r.containsAll(Arrays.asList("Title|PC-0001", "Serial number|SN-4711-A",
                "Acquirement date|2023-03-15", "Last inventory|2024-01-10 09:30:00",
                "Purpose|Production", "Tags|Leasing, VIP", "Location|Room 101", "Peripherals|MON-0001, MON-0002",
                "Desk PC\nwith docking station", "Hostname|desk-a|IPv4 address|192.168.5.21",
                "Contact|Anna Berg|Role|User|Primary|Yes", "Contact|Jonas Adler|Role|Administrator|Primary|No")));
        // heads in ObjectDetailItemComparator order, each before its rows
        String[] order = {"General", "Title|PC-0001", "Location", "Location|Room 101", "Contact assignment",
                "Accounting", "Host address", "Model", "Serial number|SN-4711-A", "Workstation", "Object picture", "Inventory"};
        // Checks each neighbouring pair in turn; the assertion message is the later element of the
        // pair, which names the entry that came too early.
        for (int i = 1; i < order.length; i++) assertTrue(order[i], r.indexOf(order[i - 1]) < r.indexOf(order[i]));
        // The "Overview page" category must not get a row at all.
        assertFalse(r.contains("Overview page"));
        boolean image = false;
        // Passes if at least one row shows a visible ImageView that holds a drawable.
        for (int i = 0; i < r.size(); i++) {
            ImageView v = row(a, i).findViewById(R.id.imageViewItem);
            image |= v != null && v.getVisibility() == View.VISIBLE && v.getDrawable() != null;
        }
        assertTrue(image);
        tap(a, "Location|Room 101");
        // Tapping a reference row starts another ViewActivity for the referenced object's id,
        // flagged as an id rather than search text.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2", i.getStringExtra("search"));
        assertTrue(i.getBooleanExtra("search-is-object-id", false));
        tap(a, "Contact|Anna Berg|Role|User|Primary|Yes");
        assertEquals("7", shadowOf(a).getNextStartedActivity().getStringExtra("search"));
    }

    @Test
    public void showsTheImageOfAMultiValueEntry() throws Exception {
        // bytes that are no image give no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ViewActivity a = open("13", true);
        assertEquals("MON-0002", title(a));
        // The entry rows follow their head, so the row right after "Images" is the first image
        // entry.
        int i = rows(a).indexOf("Images") + 1;
        ImageView v = row(a, i).findViewById(R.id.imageViewItem);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertNotNull(v.getDrawable());
    }

    @Test
    public void hidesConfiguredFields() throws Exception {
        // Two patterns, one per line: "C__CATG__MODEL:title" hides only the model's title, so
        // Manufacturer|Dell and the general Title|PC-0001 stay visible; "serial" hides the serial
        // number row.
        prefs.edit().putString("hide-fields-pattern", "C__CATG__MODEL:title\nserial").commit();
        ViewActivity a = open("10", true);
        // Called only to wait until the list has loaded.
        title(a);
        List<String> r = rows(a);
        assertTrue(r.containsAll(Arrays.asList("Title|PC-0001", "Manufacturer|Dell")));
        assertFalse(r.contains("Model|OptiPlex 7010"));
        assertFalse(r.contains("Serial number|SN-4711-A"));
    }

    @Test
    public void editModeRefusedWhileLocked() throws Exception {
        ViewActivity a = open("10", true);
        title(a);
        MenuItem item = editItem(a);
        a.onOptionsItemSelected(item);
        AlertDialog d = shown();
        assertEquals("Feature locked", shadowOf(d).getTitle().toString());
        // The neutral button leads to AboutActivity; edit mode must stay off afterwards.
        click(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(item.isChecked());
        tap(a, "Serial number|SN-4711-A");
        // The locked dialog was dismissed by the click; had the tap opened an edit dialog, that
        // dialog would now be the latest and showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void editChangesTheServersData() throws Exception {
        ViewActivity a = editing();
        edit(a, "Serial number|SN-4711-A", "SN-9");
        Stubs.waitFor(() -> rows(a).contains("Serial number|SN-9"));
        AlertDialog d = edit(a, "Hostname|desk-a|IPv4 address|192.168.5.21", "desk-b");
        // The host address row edits two fields, hostname and IPv4 address; edit() changes only
        // the first.
        assertEquals(2, views(d, EditText.class).size());
        Stubs.waitFor(() -> rows(a).contains("Hostname|desk-b|IPv4 address|192.168.5.21"));

        tap(a, "CMDB status|in operation");
        d = shown();
        Spinner s = views(d, Spinner.class).get(0);
        // The spinner's choices arrive asynchronously, so the test waits before picking one.
        Stubs.waitFor(() -> s.getAdapter() != null);
        // Picks "defect" by its label rather than by position.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals("defect")) s.setSelection(i);
        click(d, AlertDialog.BUTTON_POSITIVE);
        Stubs.waitFor(() -> rows(a).contains("CMDB status|defect"));

        tap(a, "Tags|Leasing, VIP");
        AlertDialog t = shown();
        // The tag choices also load asynchronously; three boxes are expected.
        Stubs.waitFor(() -> views(t, CheckBox.class).size() == 3);
        // Checks every box except VIP; the expected result "Leasing, Home office" names the third
        // choice.
        for (CheckBox box : views(t, CheckBox.class)) box.setChecked(!box.getText().toString().equals("VIP"));
        click(t, AlertDialog.BUTTON_POSITIVE);
        Stubs.waitFor(() -> rows(a).contains("Tags|Leasing, Home office"));
    }

    @Test
    public void editErrorsShowTheirDialog() throws Exception {
        ViewActivity a = editing();
        // "soon" is no valid timestamp, so an invalid-input warning opens on top and the edit
        // dialog stays open.
        AlertDialog d = edit(a, "Last inventory|2024-01-10 09:30:00", "soon");
        AlertDialog w = shown();
        assertEquals(ctx.getString(R.string.invalid_input), shadowOf(w).getTitle().toString());
        assertTrue(d.isShowing());
        click(w, AlertDialog.BUTTON_POSITIVE);
        // A location that names object 999 is rejected, and the server's message is shown.
        edit(a, "Location|Room 101", "999");
        w = shown();
        assertTrue(shadowOf(w).getMessage().toString().contains("object 999 not found"));
        click(w, AlertDialog.BUTTON_POSITIVE);
        // Neither error closes the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void addAndRemoveEntries() throws Exception {
        ViewActivity a = editing();
        // Tapping a category head in edit mode opens a dialog with empty fields for a new entry.
        tap(a, "Host address");
        AlertDialog d = shown();
        List<EditText> in = views(d, EditText.class);
        // The first field starts empty.
        assertEquals("", in.get(0).getText().toString());
        in.get(0).setText("desk-c");
        in.get(1).setText("192.168.5.22");
        click(d, AlertDialog.BUTTON_POSITIVE);
        Stubs.waitFor(() -> rows(a).containsAll(Arrays.asList("Hostname|desk-a|IPv4 address|192.168.5.21",
                "Hostname|desk-c|IPv4 address|192.168.5.22")));

        String jonas = "Contact|Jonas Adler|Role|Administrator|Primary|No";
        // Tapping this contact entry asks whether to remove it.
        tap(a, jonas);
        d = shown();
        assertEquals(ctx.getString(R.string.remove_entry_question), shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        Stubs.waitFor(() -> !rows(a).contains(jonas));
        // Only the chosen contact goes; the other one stays.
        assertTrue(rows(a).contains("Contact|Anna Berg|Role|User|Primary|Yes"));
    }

    @Test
    public void contactScreenShowsPersonWithoutNewLogin() throws Exception {
        NavigationView nav = main.findViewById(R.id.navigationViewMain);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_contacts));
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.listViewDialogList);
        Stubs.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().matches("Anna Berg|Berg, Anna")) list.setItemChecked(i, true);
        d.findViewById(R.id.buttonDialogListOK).performClick();
        // The password is broken after the contact was picked, so the screen loads only if it does
        // not log in again.
        prefs.edit().putString("password", "wrong").commit();
        ContactActivity c = start(ContactActivity.class, shadowOf(main).getNextStartedActivity());
        // title() accepts a ContactActivity because start() requires a ViewActivity subclass.
        assertEquals("Anna Berg", title(c));
        assertTrue(rows(c).containsAll(Arrays.asList("First name|Anna", "Last name|Berg", "E-mail|anna@example.org")));
    }

    @Test
    public void currentTimestamp() throws Exception {
        long now = System.currentTimeMillis();
        String t = ViewActivity.getCurrentTimestamp();
        assertTrue(t, t.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        long parsed = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t).getTime();
        // The timestamp is local time with no milliseconds; a difference under 2000 ms allows for
        // the truncation and a slow run.
        assertTrue(Math.abs(parsed - now) < 2000);
    }

    /** The screen MainActivity starts for a code. */
    private ViewActivity open(String code, boolean isObjectId) {
        MainActivity.openViewActivity(main, code, isObjectId, 0, 0);
        return start(ViewActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static <T extends ViewActivity> T start(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // list and toolbar exist.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** PC-0001 in edit mode, unlocked by the test's own call. */
    private ViewActivity editing() throws Exception {
        FeatureCheck fc = new FeatureCheck(ctx);
        fc.init();
        // Unlocks edit mode in this test's own context before the screen is opened.
        fc.unlockPurchase(FeatureCheck.FEATURE_EDITMODE);
        ViewActivity a = open("10", true);
        title(a);
        MenuItem item = editItem(a);
        a.onOptionsItemSelected(item);
        // Turning edit mode on checks the menu item; the later taps in edit tests rely on this.
        assertTrue(item.isChecked());
        return a;
    }

    private static MenuItem editItem(ViewActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit_mode);
    }

    /** The toolbar title once the list has loaded. */
    private static String title(ViewActivity a) throws InterruptedException {
        Stubs.waitFor(() -> !rows(a).isEmpty());
        // Read only after rows exist, because the title comes from the loaded object.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Taps a row, types text into the dialog's first box and confirms. */
    private static AlertDialog edit(ViewActivity a, String row, String text) throws InterruptedException {
        tap(a, row);
        AlertDialog d = shown();
        // Only the dialog's first text box is filled; any others keep their values.
        views(d, EditText.class).get(0).setText(text);
        click(d, AlertDialog.BUTTON_POSITIVE);
        return d;
    }

    private static void tap(ViewActivity a, String row) {
        int i = rows(a).indexOf(row);
        // The row text is the message, so a missing row is named in the failure.
        assertTrue(row, i >= 0);
        ((ListView) a.findViewById(R.id.listViewObjectDetails)).performItemClick(row(a, i), i, i);
    }

    private static AlertDialog shown() throws InterruptedException {
        // Polls until the most recent alert dialog is showing. Pending work may open it later than
        // the tap that caused it.
        Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idles the main looper so the click's handlers and posted work have run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ViewActivity a, int i) {
        ListView list = a.findViewById(R.id.listViewObjectDetails);
        // Asks the adapter for a fresh view of row i, with no recycled view and no dependence on
        // which rows the ListView has laid out.
        return list.getAdapter().getView(i, null, list);
    }

    /** Each row's visible texts, joined by "|". */
    private static List<String> rows(ViewActivity a) {
        List<String> r = new ArrayList<>();
        ListView list = a.findViewById(R.id.listViewObjectDetails);
        // Rebuilt on each call, so polling with waitFor sees the adapter's current contents.
        for (int i = 0; i < list.getAdapter().getCount(); i++) r.add(text(row(a, i)));
        return r;
    }

    private static String text(View v) {
        // A hidden TextView counts as empty; visibility of enclosing groups is not checked.
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            // Empty parts are skipped and "|" goes only between kept parts, e.g. "Title", a hidden
            // label and "PC-0001" give "Title|PC-0001".
            if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
        }
        return b.toString();
    }

    private static <T extends View> List<T> views(Dialog d, Class<T> c) {
        List<T> r = new ArrayList<>();
        // Starts at the window's decor view, so buttons and custom content are both searched.
        collect(d.getWindow().getDecorView(), c, r);
        return r;
    }

    private static <T extends View> void collect(View v, Class<T> c, List<T> r) {
        // A match is added before its children, giving depth-first layout order, which is why
        // get(0) is the topmost box.
        if (c.isInstance(v)) r.add(c.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, r);
    }
}
