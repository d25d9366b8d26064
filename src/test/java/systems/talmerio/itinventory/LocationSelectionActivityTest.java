/*
 * Drives LocationSelectionActivity against the HTTP server from Stubs, with the camera permission
 * granted and one camera registered so the scanner view can start. The static helpers open the
 * screen with a "selection" extra of "location" or "workplace", read its spinner as one joined
 * string, choose an entry or hand a decoded QR code to handleResult, and press buttons in the
 * confirmation dialog that follows. The tests check which entries are listed, which result code
 * and id extra come back on confirm, what happens for unknown or id-less codes, and that OK stays
 * disabled when nothing can be listed.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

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
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class LocationSelectionActivityTest {
    Application app = ApplicationProvider.getApplicationContext();
    /**
     * Started in setUp and stopped in tearDown, so every test talks to a fresh server.
     */
    HttpServer cmdb;

    @Before
    public void setUp() throws Exception {
        cmdb = Stubs.startCmdb();
        Stubs.configure(cmdb);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera 0 with Robolectric so the scanner view has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void tearDown() {
        cmdb.stop(0);
    }

    /** The selection screen with its list loaded. */
    static LocationSelectionActivity open(String selection) throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), LocationSelectionActivity.class)
                .putExtra("selection", selection);
        LocationSelectionActivity a = Robolectric.buildActivity(LocationSelectionActivity.class, intent).setup().get();
        // The tests treat an enabled OK button as the sign that the list has loaded; with an empty
        // list it never becomes enabled, which is why the empty-list test builds the activity
        // itself.
        Stubs.waitFor(() -> a.findViewById(R.id.buttonOK).isEnabled());
        return a;
    }

    static String items(LocationSelectionActivity a) {
        Spinner s = a.findViewById(R.id.spinnerLocation);
        StringBuilder b = new StringBuilder();
        // Joins the entries with "|" so a whole list is compared in one assertion, for example
        // "Room 101|Room 102|Server room".
        for (int i = 0; i < s.getCount(); i++) b.append(i > 0 ? "|" : "").append(s.getItemAtPosition(i));
        return b.toString();
    }

    static AlertDialog scan(LocationSelectionActivity a, String code) throws Exception {
        // The dialog shown before the scan is remembered so the wait ends only when handleResult
        // has opened a new one, even if older dialogs still exist.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The confirmation dialog is read straight after the click, without waiting, so it is expected
     * to appear on the same pass.
     */
    static AlertDialog pick(LocationSelectionActivity a, int position) {
        ((Spinner) a.findViewById(R.id.spinnerLocation)).setSelection(position);
        a.findViewById(R.id.buttonOK).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Running the main looper lets work posted by the click, such as finishing the screen or
        // restarting the preview, happen before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void picksARoomFromTheListOrByScanning() throws Exception {
        LocationSelectionActivity a = open("location");
        assertEquals("Room 101|Room 102|Server room", items(a));
        ViewGroup scanner = a.findViewById(R.id.scannerView);
        Stubs.waitFor(() -> scanner.getChildCount() > 0);
        // The current preview view is kept so that a different first child later shows the preview
        // was restarted.
        View preview = scanner.getChildAt(0);

        AlertDialog d = pick(a, 2);
        // The title is the entry's name followed by its object id in brackets: position 2 is
        // "Server room" with id 4.
        assertEquals("Server room (4)", title(d));
        assertEquals("Apply this location?", shadowOf(d).getMessage().toString());
        // No: the camera preview starts again and the screen stays
        press(d, DialogInterface.BUTTON_NEGATIVE);
        Stubs.waitFor(() -> scanner.getChildAt(0) != preview);
        assertFalse(a.isFinishing());

        // The id 3 taken from the /cmdb/object/3/ path resolves to "Room 102 (3)", even though
        // nothing was chosen in the spinner.
        d = scan(a, "http://h/cmdb/object/3/");
        assertEquals("Room 102 (3)", title(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Confirming finishes with result code 1 and the id as a string under location_id; the
        // workplace test reads workplace_id instead.
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("3", shadowOf(a).getResultIntent().getStringExtra("location_id"));
    }

    @Test
    public void picksAWorkplaceOfTheConfiguredTypes() throws Exception {
        LocationSelectionActivity a = open("workplace");
        // With the default configuration only the two workstations are listed.
        assertEquals("WS 101-A|WS 102-A", items(a));
        AlertDialog d = pick(a, 1);
        assertEquals("WS 102-A (6)", title(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("6", shadowOf(a).getResultIntent().getStringExtra("workplace_id"));

        // one type a line, as the settings screen stores it
        app.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE).edit()
                .putString("workplace-object-types", "C__OBJTYPE__WORKSTATION \n C__OBJTYPE__MONITOR\n").commit();
        // The monitors follow the workstations, in the order the types appear in the preference.
        assertEquals("WS 101-A|WS 102-A|MON-0001|MON-0002", items(open("workplace")));
    }

    @Test
    public void emptyListLeavesOkDisabled() throws Exception {
        // A separate API client archives objects 12 and 13, so that with monitors as the only
        // configured type the list comes back empty.
        idoitJsonApi api = new idoitJsonApi(app, Stubs.url(cmdb), "testkey", "admin", "admin", null);
        IdoitJsonApiTest.ok(api::login);
        IdoitJsonApiTest.ok(cb -> api.archiveObject(12, cb));
        IdoitJsonApiTest.ok(cb -> api.archiveObject(13, cb));
        app.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE).edit()
                .putString("workplace-object-types", "C__OBJTYPE__MONITOR").commit();
        Intent intent = new Intent(app, LocationSelectionActivity.class).putExtra("selection", "workplace");
        LocationSelectionActivity a = Robolectric.buildActivity(LocationSelectionActivity.class, intent).setup().get();
        Spinner s = a.findViewById(R.id.spinnerLocation);
        // The adapter is waited for instead of the OK button, because an empty list keeps OK
        // disabled for good.
        Stubs.waitFor(() -> s.getAdapter() != null);
        assertEquals(0, s.getCount());
        assertFalse(a.findViewById(R.id.buttonOK).isEnabled());
    }

    @Test
    public void scannedObjectThatDoesNotExistWarnsAndClosesTheScreen() throws Exception {
        // an unknown id, and a link without one
        for (String code : new String[] {"http://h/index.php?objID=99", "http://h/index.php?page=2"}) {
            LocationSelectionActivity a = open("location");
            AlertDialog d = scan(a, code);
            assertEquals("Invalid response from the server", title(d));
            assertEquals("Object not found", shadowOf(d).getMessage().toString());
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
            // Result code 0 is Activity.RESULT_CANCELED, so the caller receives no selection.
            assertEquals(0, shadowOf(a).getResultCode());
        }
    }

    @Test
    public void codeWithoutObjectIdKeepsScanning() throws Exception {
        LocationSelectionActivity a = open("location");
        ZXingScannerView scanner = a.findViewById(R.id.scannerView);
        Stubs.waitFor(() -> scanner.getChildCount() > 0);
        // BarcodeScannerView keeps its camera in a private field, so reflection fetches it to ask
        // the Robolectric shadow whether the preview is running.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        Camera camera = ((CameraWrapper) wrapper.get(scanner)).mCamera;
        for (String code : new String[] {"Room 101", "http://h/cmdb/object/"}) {
            // the scanner stops its preview when it hands a code on
            scanner.stopCameraPreview();
            // handleResult is called directly, so the scanner's own result path is not involved.
            a.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
            // The code is used as the assertion message, so a failure names the input that stopped
            // the preview.
            assertTrue(code, shadowOf(camera).isPreviewing());
        }
        assertFalse(a.isFinishing());
    }
}
