/*
 * Runs the app's main screen: a camera barcode scanner with a navigation drawer, a manual search
 * box and dialogs for contacts, object creation and batch workflows. Each decoded code goes
 * through handleResult, which sorts it into an object id, a search string, a link, a mail address
 * or a config string; handleCode then either opens ViewActivity or, in batch mode, resolves the
 * object over idoitJsonApi and offers it for the batch. The batch flag, the item list and the
 * chosen workflow are state shared by the scan callbacks, dialogWorkflow, onActivityResult,
 * executeBatch and finishBatch. Settings and credentials live in one private SharedPreferences
 * file that most methods read. Dialogs that cover the scanner stop the camera when shown and
 * restart it or resume its preview when dismissed.
 */
package systems.talmerio.itinventory;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import systems.talmerio.itinventory.Entity.BatchModeItem;
import systems.talmerio.itinventory.Entity.StringValueItem;
import systems.talmerio.itinventory.Entity.Workflow;
import systems.talmerio.itinventory.Ui.OptionListAdapter;

/**
 * Serves as the scanner view's result handler, registered in onResume and on dialog dismissal, and
 * as the drawer's item listener, registered in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements ZXingScannerView.ResultHandler, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes that let the permission callback and onActivityResult tell which request
     * answered; the location step and the workplace step of a batch both use
     * WORKFLOW_SELECTION_REQUEST.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final int WORKFLOW_SELECTION_REQUEST = 2;

    /**
     * Name of the private preferences file; the static helpers here and any class using this
     * constant read and write the same settings.
     */
    protected final static String SHARED_PREF_DOMAIN = "ITINVENTORY";

    Menu myMenu;
    /**
     * Drawer menu, looked up by updateBatchInfo to retitle the batch entry; it is set in onCreate,
     * before any updateBatchInfo call.
     */
    Menu drawerMenu;
    NavigationView navigationView;
    SharedPreferences preferences;
    private ZXingScannerView mScannerView;
    /**
     * Only 0 and 1 are used; the toggle switches between them, and every camera restart passes
     * this id, so the chosen camera is kept across pauses and dialogs.
     */
    private int currentCameraId = 0;
    /**
     * Kept so a later checkSettings call can dismiss the indefinite credentials hint once
     * credentials exist.
     */
    Snackbar snackbar;
    FloatingActionButton fab;
    /**
     * Recreated in every onResume; while it is still null, toggleBatchMode treats the batch
     * feature as locked.
     */
    FeatureCheck fc;

    /**
     * Alias of this for use inside anonymous listeners and network callbacks.
     */
    private AppCompatActivity me;

    /**
     * The flag and the item list are written to the instance state and read back, so recreation
     * such as a rotation keeps a running batch.
     */
    private boolean mIsBatchModeActive = false;
    private ArrayList<BatchModeItem> mBatchModeItems = new ArrayList<>();
    /**
     * Set when a workflow is picked in dialogWorkflow, given its location and workplace by
     * onActivityResult, and cleared by finishBatch.
     */
    private Workflow mBatchModeWorkflow;
    /**
     * Holds the progress dialog last opened, so dialogBatchProgress(false) can dismiss it from a
     * network callback.
     */
    public Dialog dialogBatchProgress = null;

    /**
     * Full contact list of the contact dialog; getContactsFiltered builds every shown list from
     * it.
     */
    ArrayList<StringValueItem> contacts = new ArrayList<>();
    /**
     * Session id from the latest successful login in the contact or create dialog; contactDialog
     * passes it to ContactActivity.
     */
    String sessionId = "";

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 23 and up both system bars get explicit transparent styles; older devices fall
        // back to the default edge-to-edge styles.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EdgeToEdge.enable(this, SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT));
        } else {
            EdgeToEdge.enable(this);
        }
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // turn off light status bar to enable white status bar text
        windowInsetsController.setAppearanceLightStatusBars(false);

        // super.onCreate and setContentView follow the window setup; every findViewById below
        // depends on the layout set here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        me = this;

        preferences = getSharedPreferences(SHARED_PREF_DOMAIN, MODE_PRIVATE);

        // With edge-to-edge drawing, content runs under the system bars, so the user info strip
        // gets side and bottom padding equal to the bar insets while its top padding is forced to
        // zero.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayoutUserInfo), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, 0, insets.right, insets.bottom);
            return ViewCompat.onApplyWindowInsets(v, windowInsets);
        });
        // The button's bottom margin is replaced by the bottom bar inset so it sits above the
        // navigation bar; any bottom margin from the layout is overwritten.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.fab), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);
            return ViewCompat.onApplyWindowInsets(v, windowInsets);
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawerLayoutMain);
        // Links the toolbar's navigation icon to the drawer; syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.navigationViewMain);
        drawerMenu = navigationView.getMenu();
        navigationView.setNavigationItemSelectedListener(this);

        mScannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        mScannerView.setFlash(false);
        mScannerView.setAutoFocus(true);
        // Flash starts off and autofocus on; the aspect tolerance widens the range of preview
        // sizes the scanner view will accept for its frame.
        mScannerView.setAspectTolerance(0.5f);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManualInputBox();
            }
        });

        // Only asks for permission or shows the setup dialog; the camera itself is started in
        // onResume.
        openCamera();

        StorageManager.getTrustedCertStorageDummy(this);
    }

    /**
     * With permission missing, the request goes out and the setup dialog waits for
     * onRequestPermissionsResult; with permission already granted, the setup check runs at once.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            openSetupDialog();
        }
    }

    /**
     * The setup dialog opens whatever the answer was. A denial shows the no-camera image; an empty
     * result array, as when the request is interrupted, leaves the image hidden.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST: {
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    findViewById(R.id.imageNoCamera).setVisibility(View.VISIBLE);
                }
                openSetupDialog();
            }
        }
    }

    /**
     * Handles both selection steps of a batch workflow. A location result stores the location and,
     * if the workflow also wants a workplace, starts a second selection with the same request
     * code; otherwise the batch runs. Example: a workflow that asks for both goes location
     * selection, then workplace selection, then executeBatch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is what the selection activities return on success. Nothing happens if
        // the workflow chosen in dialogWorkflow is gone.
        if(requestCode == WORKFLOW_SELECTION_REQUEST && resultCode == 1 && data != null && mBatchModeWorkflow != null) {
            if(data.getStringExtra("location_id") != null) {
                mBatchModeWorkflow.setLocation = true;
                mBatchModeWorkflow.valueLocation = data.getStringExtra("location_id");
                // A workflow that asks for both asks for the workplace next.
                if(mBatchModeWorkflow.mAskForWorkplace) {
                    Intent intent = new Intent(this, LocationSelectionActivity.class);
                    intent.putExtra("selection", "workplace");
                    startActivityForResult(intent, WORKFLOW_SELECTION_REQUEST);
                } else {
                    executeBatch();
                }
            }
            // A workplace result arrives from the second step, or from the first when no location
            // is asked, and always ends in executeBatch.
            if(data.getStringExtra("workplace_id") != null) {
                mBatchModeWorkflow.setWorkplace = true;
                mBatchModeWorkflow.valueWorkplace = data.getStringExtra("workplace_id");
                executeBatch();
            }
        }
    }

    /**
     * The camera toggle item is made visible only on devices with more than one camera; the
     * inflated menu is kept in myMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        if (Camera.getNumberOfCameras() > 1) {
            menu.findItem(R.id.action_toggle_camera).setVisible(true);
        }
        myMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_toggle_camera) {
            // Alternates between camera ids 0 and 1; the camera is stopped and started again so
            // the new id takes effect.
            if(currentCameraId == 0) {
                currentCameraId = 1;
            } else if(currentCameraId == 1) {
                currentCameraId = 0;
            }
            mScannerView.stopCamera();
            mScannerView.startCamera(currentCameraId);
            return true;
        } else if(id == R.id.action_flash) {
            // The icon shows what the next tap does: with the flash on it shows the flash-off
            // icon, with it off the flash-on icon.
            boolean flashOn = !mScannerView.getFlash();
            mScannerView.setFlash(flashOn);
            if(mScannerView.getFlash())
                item.setIcon(getResources().getDrawable(R.drawable.ic_flash_off_white_24dp));
            else
                item.setIcon(getResources().getDrawable(R.drawable.ic_flash_on_white_24dp));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the drawer before dispatching the chosen entry; returning true marks the item as
     * handled and selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawerLayoutMain);
        drawer.closeDrawer(GravityCompat.START);

        int id = item.getItemId();

        switch(id) {
            case R.id.nav_contacts:
                contactDialog();
                break;
            case R.id.nav_new:
                createObjectDialog();
                break;
            case R.id.nav_information:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.nav_batch:
                toggleBatchMode();
                break;
            case R.id.nav_settings_workflow:
                startActivity(new Intent(this, SettingsWorkflowActivity.class));
                break;
        }

        return true;
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawerLayoutMain);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Saves the batch items and flag so recreation keeps them; mBatchModeWorkflow is not part of
     * the saved state.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("batch-items", mBatchModeItems);
        outState.putBoolean("batch-active", mIsBatchModeActive);
    }

    /**
     * Restores the saved batch state and redraws the strip and drawer title; this runs after
     * onCreate, so drawerMenu is already set.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mBatchModeItems = savedInstanceState.getParcelableArrayList("batch-items");
        mIsBatchModeActive = savedInstanceState.getBoolean("batch-active");
        this.updateBatchInfo();
    }

    /**
     * Stopping discards all collected items. Starting needs the feature check to report the batch
     * feature unlocked; otherwise a locked-feature dialog shows and the mode stays off. The strip
     * and drawer title are refreshed in every case.
     */
    private void toggleBatchMode() {
        if(mIsBatchModeActive) {
            mBatchModeItems.clear();
            mIsBatchModeActive = false;
        } else {
            if(fc != null && fc.isUnlocked("batch")) {
                mIsBatchModeActive = true;
            } else {
                dialogInApp(this, this.getResources().getString(R.string.feature_locked), this.getResources().getString(R.string.batch_locked_text));
            }
        }
        this.updateBatchInfo();
    }

    /**
     * Entry point for running the collected batch. It refuses an empty batch and a database
     * without workflows with warnings; otherwise it lets the user pick a workflow, asks for a
     * location and/or workplace through LocationSelectionActivity, and onActivityResult or the
     * direct call finishes the chain in executeBatch.
     */
    public void dialogWorkflow(View parent) {
        if(mBatchModeItems.size() == 0) {
            ItInventoryDialog.show(me, this.getResources().getString(R.string.no_objects_in_batch), "",
                    ItInventoryDialog.Icon.WARN, false);
            return;
        }

        final ItInventoryDatabase db = new ItInventoryDatabase(this);
        if(db.getWorkflows().size() == 0) {
            ItInventoryDialog.show(me, this.getResources().getString(R.string.no_workflows), this.getResources().getString(R.string.no_workflows_description),
                    ItInventoryDialog.Icon.WARN, false);
        } else {
            final Dialog ad = new Dialog(this);
            ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ad.setContentView(R.layout.dialog_select_workflow);
            final Spinner spinnerWorkflow = ad.findViewById(R.id.spinnerWorkflow);
            // The amount row of the workflow layout is not used for batches and is hidden.
            final LinearLayout linearLayoutAmount = ad.findViewById(R.id.linearLayoutAmount);
            linearLayoutAmount.setVisibility(View.GONE);
            spinnerWorkflow.setAdapter(new WorkflowAdapter(me, R.layout.item_spinner, db.getWorkflows()));

            final AppCompatActivity callerActivity = me;
            ad.findViewById(R.id.buttonWorkflowStart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    // Stored in the field so onActivityResult can add the selected location or
                    // workplace to this same workflow object.
                    mBatchModeWorkflow = ((Workflow) spinnerWorkflow.getSelectedItem());
                    // Location is asked first; for a workflow that wants both, the workplace step
                    // is started later from onActivityResult.
                    if(mBatchModeWorkflow.mAskForLocation) {
                        Intent intent = new Intent(callerActivity, LocationSelectionActivity.class);
                        intent.putExtra("selection", "location");
                        callerActivity.startActivityForResult(intent, WORKFLOW_SELECTION_REQUEST);
                    } else if(mBatchModeWorkflow.mAskForWorkplace) {
                        Intent intent = new Intent(callerActivity, LocationSelectionActivity.class);
                        intent.putExtra("selection", "workplace");
                        callerActivity.startActivityForResult(intent, WORKFLOW_SELECTION_REQUEST);
                    } else {
                        executeBatch();
                    }
                }
            });
            ad.show();
        }
    }

    /**
     * Opening creates a non-cancelable dialog, so back cannot hide it while the batch runs;
     * closing dismisses the dialog last opened and does nothing when none was.
     */
    public void dialogBatchProgress(boolean open) {
        if(open) {
            final Dialog ad = new Dialog(this);
            ad.setCancelable(false);
            ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ad.setContentView(R.layout.dialog_executing_workflow);
            ad.show();
            this.dialogBatchProgress = ad;
        } else {
            if(this.dialogBatchProgress != null)
                this.dialogBatchProgress.dismiss();
        }
    }

    /**
     * Logs in once with the stored credentials, then runs the workflow for every batch item on its
     * own connection that reuses the session from that login. All item requests start inside the
     * loop without waiting for each other; each one's queue-finished listener records the item's
     * status and calls finishBatch, which waits until every item has one. Returns without work
     * when no workflow is chosen or the list is empty.
     */
    private void executeBatch() {
        if(mBatchModeWorkflow == null) return;
        if(mBatchModeItems.size() == 0) return;

        // Names of the category and fields used to mark an object as inventoried; passed unchanged
        // to each workflow run and empty when not configured.
        final String inventoryDoneCategory = preferences.getString("inventory-done-category", "");
        final String inventoryDoneField = preferences.getString("inventory-done-field", "");
        final String inventoryDoneFieldUser = preferences.getString("inventory-done-field-user", "");

        final idoitJsonApi initialConnection = new idoitJsonApi(this,
                preferences.getString("apiurl", this.getResources().getString(R.string.url_to_api_default)),
                preferences.getString("apikey", ""),
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                StorageManager.getTrustedCertStorage(this)
        );
        initialConnection.setLangCode(preferences.getString("lang-code", this.getResources().getString(R.string.language_code_default)));
        initialConnection.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                if(error != null) {
                    MainActivity.this.dialogBatchProgress(false);
                    MainActivity.this.handleError(error.getMessage(), json);
                } else {
                    for(final BatchModeItem i : mBatchModeItems) {
                        // Built with the session id instead of username and password, so each item
                        // reuses the first login; username and language are copied from the
                        // initial connection.
                        idoitJsonApi connection = new idoitJsonApi(me,
                                preferences.getString("apiurl", me.getResources().getString(R.string.url_to_api_default)),
                                preferences.getString("apikey", ""),
                                initialConnection.getSessionId(),
                                StorageManager.getTrustedCertStorage(me)
                        );
                        connection.setUsername(initialConnection.getUsername());
                        connection.setLangCode(initialConnection.getLangCode());
                        connection.setQueueFinishedListener(new idoitJsonApi.RequestFinishedListener() {
                            @Override
                            public void done(String result) {
                                // A null result counts as success and sets status true; any
                                // returned text marks the item as failed.
                                i.status = (result == null);
                                MainActivity.this.finishBatch();
                            }
                        });
                        mBatchModeWorkflow.executeWorkflow(me, connection, i.id, inventoryDoneCategory, inventoryDoneField, inventoryDoneFieldUser);
                    }
                }
            }
        });
        // Runs right after the login request is started, so the progress dialog stays up through
        // the login and all workflow requests; a login error closes it again.
        this.dialogBatchProgress(true);
    }

    /**
     * Called once per finished item. It returns early while any item still has no status, so only
     * the last one to finish builds the report. Each line reads title, id and OK or FAIL; one
     * failure switches to the error dialog. Example: items A (5) true and B (7) false give an
     * error dialog listing "A (5) OK" and "B (7) FAIL". Afterwards list and workflow are cleared,
     * and toggleBatchMode, finding the mode on, switches it off.
     */
    private void finishBatch() {
        String text = "";
        boolean failed = false;
        for(BatchModeItem i : mBatchModeItems) {
            if(i.status != null) {
                if(!i.status)
                    failed = true;
                text += i.title + " (" + i.id + ") " + (i.status ? "OK" : "FAIL") + "\n";
            } else {
                return;
            }
        }
        this.dialogBatchProgress(false);
        if(failed) {
            ItInventoryDialog.show(me, this.getResources().getString(R.string.batch_processing_error),
                    text.trim(), ItInventoryDialog.Icon.ERROR, false);
        } else {
            ItInventoryDialog.show(me, this.getResources().getString(R.string.batch_processing_result),
                    text.trim(), ItInventoryDialog.Icon.OK, false);
        }

        mBatchModeItems.clear();
        mBatchModeWorkflow = null;
        this.updateBatchInfo();
        this.toggleBatchMode();
    }

    /**
     * Writes the item count through the plural resource, using the count both as quantity and as
     * format argument; while batch mode is on the strip shows and the drawer entry reads stop,
     * otherwise the strip hides and the entry reads start.
     */
    private void updateBatchInfo() {
        ((TextView) findViewById(R.id.textViewBatchInfo)).setText(this.getResources().getQuantityString(
                R.plurals.batch_objects, mBatchModeItems.size(), mBatchModeItems.size()));
        MenuItem item = drawerMenu.findItem(R.id.nav_batch);
        if(mIsBatchModeActive) {
            findViewById(R.id.linearLayoutBatchInfo).setVisibility(View.VISIBLE);
            if(item != null) item.setTitle(this.getResources().getString(R.string.stop_batch));
        } else {
            findViewById(R.id.linearLayoutBatchInfo).setVisibility(View.GONE);
            if(item != null) item.setTitle(this.getResources().getString(R.string.start_batch));
        }
    }

    /**
     * Resolves a scanned or typed string to an object for the batch. The search result decides: an
     * entry whose value equals the string exactly wins; with strict search off the first entry is
     * taken; otherwise the string is tried as a numeric object id. Example: "4711" with no exact
     * hit under strict search goes to getObjectTitleForBatch(4711), while "PC-12" with no hit
     * shows object-not-found.
     */
    private void getObjectIdForBatch(final String title) {
        SharedPreferences preferences = this.getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);
        final idoitJsonApi initialConnection = new idoitJsonApi(this,
                preferences.getString("apiurl", this.getResources().getString(R.string.url_to_api_default)),
                preferences.getString("apikey", ""),
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                StorageManager.getTrustedCertStorage(this)
        );
        final idoitJsonApi.RequestFinishedCallback searchResultHandler = new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String output) {
                if(error != null) {
                    MainActivity.this.handleError(error.getMessage(), output);
                    return;
                }
                try {
                    JSONObject response = new JSONObject(output);
                    if(!response.has("result")) {
                        MainActivity.this.handleError(MainActivity.this.getResources().getString(R.string.error_invalid_response), title);
                        return;
                    }

                    JSONArray arr = response.getJSONArray("result");
                    for(int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        if(item.has("value") && item.getString("value").equals(title)) {
                            // The matching entry's documentId is used as the object id added to
                            // the batch.
                            MainActivity.this.askAddToBatch(item.getString("value"), item.getInt("documentId"));
                            return;
                        }
                    }

                    // The "search-strict" setting counts as on when it was never stored.
                    if(!preferences.getBoolean("search-strict", true)) {
                        Log.i("SEARCH", "strict search disabled");
                        if(arr.length() > 0) {
                            MainActivity.this.askAddToBatch(arr.getJSONObject(0).getString("value"), arr.getJSONObject(0).getInt("documentId"));
                            return;
                        }
                    }
                    Log.i("SEARCH", "no search result found, try search string as id");
                    try {
                        MainActivity.this.getObjectTitleForBatch(Integer.parseInt(title));
                    } catch(NumberFormatException e) {
                        MainActivity.this.handleError(MainActivity.this.getResources().getString(R.string.object_not_found), title);
                    }
                } catch(JSONException e) {
                    MainActivity.this.handleError(MainActivity.this.getResources().getString(R.string.error_invalid_response), e.getMessage());
                }
            }
        };
        // The login callback does not look at its error and always starts the search; errors are
        // handled only in searchResultHandler.
        initialConnection.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                initialConnection.getObjectsBySearch(title, searchResultHandler);
            }
        });
    }

    /**
     * Looks up an object by numeric id and offers it for the batch under its title; any reply that
     * is not an object with a title shows object-not-found with the id.
     */
    private void getObjectTitleForBatch(final int id) {
        SharedPreferences preferences = this.getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);
        final idoitJsonApi initialConnection = new idoitJsonApi(this,
                preferences.getString("apiurl", this.getResources().getString(R.string.url_to_api_default)),
                preferences.getString("apikey", ""),
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                StorageManager.getTrustedCertStorage(this)
        );
        // As in getObjectIdForBatch, the login result is not checked; only the getObject callback
        // reports errors.
        initialConnection.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                initialConnection.getObject(id, new idoitJsonApi.RequestFinishedCallback() {
                    @Override
                    public void ready(Exception error, String json) {
                        if(error != null) {
                            MainActivity.this.handleError(error.getMessage(), json);
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(json);
                            // The result must be a JSON object holding a title; an array or a
                            // missing title is treated as not found.
                            if(response.has("result")
                                    && response.get("result") instanceof JSONObject
                                    && response.getJSONObject("result").has("title")) {
                                MainActivity.this.askAddToBatch(response.getJSONObject("result").getString("title"), id);
                            } else {
                                MainActivity.this.handleError(MainActivity.this.getResources().getString(R.string.object_not_found), Integer.toString(id));
                            }
                        } catch(JSONException e) {
                            MainActivity.this.handleError(MainActivity.this.getResources().getString(R.string.error_invalid_response), e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks whether to add the object; only the positive button appends a new item, and no
     * duplicate check is made, so the same id can be added twice. The camera stops after the
     * dialog shows, and the dismiss listener restarts it with this handler whichever button closed
     * the dialog.
     */
    private void askAddToBatch(final String title, final int id) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    mBatchModeItems.add(new BatchModeItem(id, title));
                    MainActivity.this.updateBatchInfo();
                }
            }
        };
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.setResultHandler(MainActivity.this);
                mScannerView.startCamera(currentCameraId);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title + " (" + id + ")")
                .setMessage(this.getResources().getString(R.string.add_to_batch))
                .setPositiveButton(this.getResources().getString(R.string.yes), onClickListener)
                .setNegativeButton(this.getResources().getString(R.string.no), onClickListener);
        builder.setOnDismissListener(onDismissListener);
        builder.show();
        mScannerView.stopCamera();
    }

    /**
     * Shows the message in an error dialog and restarts the camera with this result handler, so
     * scanning goes on after a failed lookup or request.
     */
    private void handleError(String title, String description) {
        ItInventoryDialog.show(me, title, description, ItInventoryDialog.Icon.ERROR, false);
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(currentCameraId);
    }

    /**
     * Each resume counts a start, rebuilds the feature check, restarts the camera with this
     * handler set first, refreshes the credentials display after a possible return from settings,
     * and checks whether to show the other-apps dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Must run before showAdOtherApps, which reads the counter this raises.
        incrementStartedCounter();
        fc = new FeatureCheck(this);
        fc.init();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(currentCameraId);
        checkSettings();
        showAdOtherApps();
    }

    /**
     * Releases the camera whenever the activity leaves the foreground; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    /**
     * Sorts a decoded code and routes it. Links containing "/cmdb/object/" give the path segment
     * after "object" as an object id; other links with an objID query parameter give that value as
     * id; remaining links and mailto codes go to askOpenURL; config strings go to
     * handleConfigString; anything else is searched as text.
     */
    @Override
    public void handleResult(Result rawResult) {
        // Vibrates before the text check, so a result without text still vibrates.
        vibrate(this);

        String scannedString = rawResult.getText();
        if(scannedString == null) return;
        // config strings contain credentials and are not logged
        if(!scannedString.toUpperCase().startsWith("ITINVENTORYCONFIG"))
            Log.i("SCANNED", "<" + scannedString + ">");
        String search = scannedString;
        boolean isObjectId = false;

        if(scannedString.startsWith("http:") || scannedString.startsWith("https:")) {
            if(search.contains("/cmdb/object/")) {
                //try to extract object id from URL
                String[] parts = search.split("/");
                for(int i = 0; i < parts.length; i++) {
                    if(parts[i].equals("object") && (parts.length-1) >= (i+1)) {
                        search = parts[i+1];
                        isObjectId = true;
                        break;
                    }
                }
                MainActivity.this.handleCode(search, isObjectId);
                return;
            } else {
                Uri scannedUri = Uri.parse(search);
                String objID = scannedUri.getQueryParameter("objID");
                if(objID != null) {
                    search = objID;
                    isObjectId = true;
                } else {
                    MainActivity.this.askOpenURL(scannedString);
                    return;
                }
            }
        } else if(scannedString.toLowerCase().startsWith("mailto:")) {
            // Lowercased so the case-sensitive "mailto:" check in askOpenURL matches; the address
            // is lowercased with it.
            MainActivity.this.askOpenURL(scannedString.toLowerCase());
            return;
        } else if(scannedString.toUpperCase().startsWith("ITINVENTORYCONFIG")) {
            handleConfigString(scannedString);
            return;
        }

        // Plain codes, and links resolved through objID, arrive here.
        MainActivity.this.handleCode(search, isObjectId);
    }

    /**
     * Offers a detected link or mail address: the positive button opens it, the negative button
     * searches the whole text through handleCode. Dismissing resumes the camera preview whichever
     * button was used.
     */
    private void askOpenURL(final String url) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_NEUTRAL) {
                    // nothing todo
                } else if(which == DialogInterface.BUTTON_NEGATIVE) {
                    MainActivity.this.handleCode(url, false);
                } else if(which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // Mail codes become a send intent with the address taken between the first
                        // and second colon; the chooser lets the user pick the mail app.
                        if(url.startsWith("mailto:")) {
                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.setType("text/plain");
                            email.putExtra(Intent.EXTRA_EMAIL, new String[] {url.split("\\:")[1]});
                            MainActivity.this.startActivity(Intent.createChooser(email, "Email"));
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            MainActivity.this.startActivity(browserIntent);
                        }
                    } catch(Exception e) {
                        // A failure to start the intent, such as no app handling it, is only
                        // logged.
                        e.printStackTrace();
                    }
                }
            }
        };
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(MainActivity.this);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(this.getResources().getString(R.string.url_detected))
                .setMessage(url)
                .setPositiveButton(this.getResources().getString(R.string.open_url), onClickListener)
                .setNegativeButton(this.getResources().getString(R.string.search_url), onClickListener);
        builder.setOnDismissListener(onDismissListener);
        builder.show();
    }

    /**
     * Buzzes for 100 ms; API 26 and up use a one-shot effect at default amplitude, older versions
     * the millisecond overload. A missing vibrator service is skipped.
     */
    static void vibrate(Context con) {
        Vibrator v = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (v != null)
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            if(v != null)
                v.vibrate(100);
        }
    }

    /**
     * Shows who is logged in when API key, username and password are all set; if any is empty,
     * hides that strip and shows an indefinite snackbar leading to the settings. With all three
     * set, a snackbar from an earlier call is dismissed.
     */
    @SuppressLint("SetTextI18n")
    private void checkSettings() {
        String apikey = preferences.getString("apikey", "");
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        if(apikey.equals("") || username.equals("") || password.equals("")) {
            // no API key or no user data yet
            findViewById(R.id.linearLayoutUserInfo).setVisibility(View.GONE);
            final AppCompatActivity callerActivity = me;
            snackbar = Snackbar.make(fab, this.getResources().getString(R.string.set_credentials_in_settings), Snackbar.LENGTH_INDEFINITE)
                    .setAction(this.getResources().getString(R.string.action_settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callerActivity.startActivity(new Intent(callerActivity, SettingsActivity.class));
                        }
                    });
            snackbar.show();
        } else {
            // got api key and user data
            if(snackbar != null)
                snackbar.dismiss();
            findViewById(R.id.linearLayoutUserInfo).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewUserInfo)).setText(this.getResources().getString(R.string.logged_in_as) + " " + username);
        }
    }

    /**
     * In batch mode the code is resolved and offered for the batch instead of being opened. A
     * non-numeric object id is then ignored without a message, and scanning goes on.
     */
    private void handleCode(String code, boolean isObjectId) {
        if(mIsBatchModeActive) {
            if (isObjectId) {
                try {
                    int id = Integer.parseInt(code);
                    this.getObjectTitleForBatch(id);
                } catch(NumberFormatException ignored) {
                    mScannerView.resumeCameraPreview(this);
                }
            } else {
                this.getObjectIdForBatch(code);
            }
        } else {
            // Outside batch mode the view is opened with batch position and total both 0.
            MainActivity.openViewActivity(this, code, isObjectId, 0, 0);
        }
    }

    /**
     * Starts ViewActivity with the code, its kind and the batch position as extras; a blank or
     * whitespace-only code starts nothing. Static, so the caller activity is passed in for the
     * intent and the start.
     */
    protected static void openViewActivity(AppCompatActivity caller, String code, boolean isObjectId, int batchCurrent, int batchMax) {
        if(code.trim().equals("")) return;

        Intent viewIntent = new Intent(caller, ViewActivity.class);
        viewIntent.putExtra("search", code);
        viewIntent.putExtra("search-is-object-id", isObjectId);
        viewIntent.putExtra("batch-current", batchCurrent);
        viewIntent.putExtra("batch-total", batchMax);
        if(isObjectId) {
            Log.e("objID", "use as ID");
        } else {
            Log.e("objID", "use as search string");
        }
        caller.startActivity(viewIntent);
    }

    /**
     * Manual search dialog. The OK button, the keyboard's done action and a hardware Enter key
     * each dismiss it, store the raw text as "search-last" and pass the trimmed text to handleCode
     * as a search string, never as an id. The camera stops after showing and restarts on dismiss.
     */
    private void openManualInputBox() {
        final Dialog ad = new Dialog(this);
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.setContentView(R.layout.dialog_manual);

        final EditText editTextInput = (EditText) ad.findViewById(R.id.editTextManualSearch);
        // Prefills the last input, fully selected so typing replaces it.
        editTextInput.setText(preferences.getString("search-last", ""));
        editTextInput.selectAll();
        // With the numpad option the number keyboard is used, and the key listener also admits
        // "-", "_" and ".".
        if(preferences.getBoolean("use-numpad", false)) {
            editTextInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextInput.setKeyListener(DigitsKeyListener.getInstance("0123456789-_."));
        }
        ad.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                preferences.edit()
                        .putString("search-last", editTextInput.getText().toString())
                        .apply();
                MainActivity.this.handleCode(editTextInput.getText().toString().trim(), false);
            }
        });
        editTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    ad.dismiss();
                    preferences.edit()
                            .putString("search-last", editTextInput.getText().toString())
                            .apply();
                    MainActivity.this.handleCode(editTextInput.getText().toString().trim(), false);
                }
                // Every editor action is consumed, not only the done action.
                return true;
            }
        });
        editTextInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        ad.dismiss();
                        preferences.edit()
                                .putString("search-last", editTextInput.getText().toString())
                                .apply();
                        MainActivity.this.handleCode(editTextInput.getText().toString().trim(), false);
                        return true;
                    }
                }
                // Other keys and all key-up events go on to the default handling.
                return false;
            }
        });
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.setResultHandler(MainActivity.this);
                mScannerView.startCamera(currentCameraId);
            }
        });

        // Asks for the soft keyboard to show together with the dialog.
        if(ad.getWindow() != null)
            ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ad.show();
        mScannerView.stopCamera();
    }

    /**
     * Shows the first-run setup dialog at most once: it is skipped when shown before or when an
     * API key already exists. The flag is stored before showing, so leaving the app with the
     * dialog open does not bring it back.
     */
    @SuppressLint("ApplySharedPref")
    private void openSetupDialog() {
        if(preferences.getBoolean("setup", false) || !preferences.getString("apikey", "").equals("")) return;
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean("setup", true);
        prefEditor.apply();

        final Dialog ad = new Dialog(this);
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.setContentView(R.layout.dialog_setup);
        ad.findViewById(R.id.buttonSetupSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                MainActivity.this.startActivity(new Intent(me, SettingsActivity.class));
            }
        });
        ad.findViewById(R.id.buttonSetupLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Warning dialog for locked features: OK closes it, the neutral button opens AboutActivity.
     */
    static void dialogInApp(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(activity.getResources().getDrawable(R.drawable.ic_warning_orange_24dp));
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(activity.getResources().getString(R.string.more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(activity, AboutActivity.class));
            }
        });
        builder.show();
    }

    /**
     * Clears only username and password; URL and API key stay, and checkSettings then hides the
     * login strip and shows the credentials hint.
     */
    @SuppressLint("ApplySharedPref")
    public void logOut(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", "");
        editor.putString("password", "");
        editor.apply();
        checkSettings();
    }

    // create object dialog
    public void createObjectDialog() {
        // Logs in, loads the object types into the spinner with the last used type preselected,
        // and enables OK once they are in. OK creates the object from the typed title and chosen
        // type, disables itself until the reply, and on success opens the new object by id through
        // handleCode, which in batch mode offers it for the batch instead.
        final Dialog ad = new Dialog(this);
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.setContentView(R.layout.dialog_create_object);

        // Width taken from the window's attributes and set to full width; applied after show.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if(ad.getWindow() != null)
            lp.copyFrom(ad.getWindow().getAttributes());
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;

        final EditText editTextTitle = (EditText) ad.findViewById(R.id.editTextTitle);
        final Spinner spinnerObjectType = ad.findViewById(R.id.spinnerObjectType);
        final Button buttonCreateObject = ad.findViewById(R.id.buttonOK);

        final idoitJsonApi createObjectConnection = new idoitJsonApi(this,
                preferences.getString("apiurl", ""),
                preferences.getString("apikey", ""),
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                StorageManager.getTrustedCertStorage(MainActivity.this)
        );
        createObjectConnection.setLangCode(preferences.getString("lang-code", this.getResources().getString(R.string.language_code_default)));
        createObjectConnection.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                if(error != null) {
                    handleError(error.getMessage(), json);
                } else {
                    // Stored in the shared sessionId field, which contactDialog also writes.
                    sessionId = createObjectConnection.getSessionId();
                    createObjectConnection.getObjectTypes(new idoitJsonApi.RequestFinishedCallback() {
                        @Override
                        public void ready(Exception error, String response) {
                            if(error != null) {
                                handleError(error.getMessage(), response);
                            } else {
                                // Example: types A, B and C with B stored as last used give index
                                // 1; with no match index stays 0 and the first type is selected.
                                String lastTypeConst = preferences.getString("last-object-create-type", "");
                                int index = 0;
                                try {
                                    JSONObject responseObj = new JSONObject(response);
                                    JSONArray objectTypes = responseObj.getJSONArray("result");
                                    ArrayList<StringValueItem> objectTypeItems = new ArrayList<>();
                                    for(int i = 0; i < objectTypes.length(); i++) {
                                        JSONObject objectTypeObject = objectTypes.getJSONObject(i);
                                        objectTypeItems.add(new StringValueItem(objectTypeObject.getString("const"), objectTypeObject.getString("title")));
                                        if(objectTypeObject.getString("const").equals(lastTypeConst)) index = i;
                                    }
                                    buttonCreateObject.setEnabled(true);
                                    spinnerObjectType.setAdapter(new OptionListAdapter(me, R.layout.item_spinner, objectTypeItems));
                                    // The selection is set only when there is an item; an empty
                                    // list leaves the spinner empty with OK enabled.
                                    if(objectTypeItems.size() > 0) spinnerObjectType.setSelection(index);
                                } catch(JSONException e) {
                                    handleError(e.getMessage() + "\n\n" + createObjectConnection.getUrl()
                                            + " " + me.getResources().getString(R.string.responds)
                                            + " " + response);
                                    // A parse failure shows the error with the server URL and raw
                                    // reply, then closes the dialog.
                                    ad.dismiss();
                                }
                            }
                        }
                    });
                }
            }
        });

        buttonCreateObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputTitle = editTextTitle.getText().toString();
                StringValueItem inputObjectType;
                try {
                    // Any failure to read the selection, such as an empty spinner, counts as no
                    // type.
                    inputObjectType = (StringValueItem) spinnerObjectType.getAdapter().getItem(spinnerObjectType.getSelectedItemPosition());
                } catch(Exception e) {
                    e.printStackTrace();
                    inputObjectType = null;
                }
                // Both a non-empty type key and a non-empty title are needed; otherwise the
                // no-object-type warning shows, also when only the title is missing.
                if(inputObjectType != null && !inputObjectType.getKey().equals("") && !inputTitle.equals("")) {
                    preferences.edit()
                            .putString("last-object-create-type", inputObjectType.getKey())
                            .apply();
                    createObjectConnection.createObject(inputTitle, inputObjectType.getKey(), new idoitJsonApi.RequestFinishedCallback() {
                        @Override
                        public void ready(Exception error, String response) {
                            if(error != null) {
                                ItInventoryDialog.show(me, error.getMessage(), response,
                                        ItInventoryDialog.Icon.ERROR, false);
                                // The dialog stays open, so the user can try again.
                                buttonCreateObject.setEnabled(true);
                            } else {
                                try {
                                    JSONObject responseObj = new JSONObject(response);
                                    JSONObject result = responseObj.getJSONObject("result");
                                    // The new object's id is passed as an object id, not as a
                                    // search string.
                                    handleCode(result.getString("id"), true);
                                } catch(JSONException e) {
                                    handleError(e.getMessage() + "\n\n" + createObjectConnection.getUrl()
                                            + " " + me.getResources().getString(R.string.responds)
                                            + " " + response);
                                }
                                ad.dismiss();
                            }
                        }
                    });
                    // Disabled once the request is sent, so further taps do nothing until the
                    // reply; the error branch enables it again.
                    buttonCreateObject.setEnabled(false);
                } else {
                    ItInventoryDialog.show(me, me.getResources().getString(R.string.no_object_type_selected), "",
                            ItInventoryDialog.Icon.WARN, false);
                }
            }
        });
        ad.show();
        ad.getWindow().setAttributes(lp);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Warning form used for unparsable contact replies; unlike the two-argument handleError it
     * leaves the camera alone.
     */
    private void handleError(String text) {
        ItInventoryDialog.show(me, me.getResources().getString(R.string.error_invalid_response), text, ItInventoryDialog.Icon.WARN, false);
    }

    /**
     * The list is rebuilt from the server each time the dialog opens. The progress bar stays until
     * the contacts arrive; a failed request or a response that cannot be parsed closes the dialog
     * with an error.
     */
    public void contactDialog() {
        // The shared list is emptied before the reload, so entries from an earlier opening do not
        // remain.
        contacts.clear();
        final Dialog ad = new Dialog(this);
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.setContentView(R.layout.dialog_list);

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if(ad.getWindow() != null)
            lp.copyFrom(ad.getWindow().getAttributes());
        lp.width =  WindowManager.LayoutParams.MATCH_PARENT;
        // Full width and height, applied after show.
        lp.height =  WindowManager.LayoutParams.MATCH_PARENT;

        final Button button = ad.findViewById(R.id.buttonDialogListOK);
        final ListView newContactListView = ad.findViewById(R.id.listViewDialogList);
        final idoitJsonApi contactConnection = new idoitJsonApi(this,
                preferences.getString("apiurl", ""),
                preferences.getString("apikey", ""),
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                StorageManager.getTrustedCertStorage(this)
        );
        contactConnection.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String output) {
                if(error != null) {
                    ad.dismiss();
                    ItInventoryDialog.show(me, error.getMessage(), output, ItInventoryDialog.Icon.ERROR, false);
                } else {
                    sessionId = contactConnection.getSessionId();

                    //get contacts
                    int reportId = -1;
                    try {
                        // An unset or non-numeric "contact-report-id" leaves -1, which loads all
                        // person objects; any number, say "12", loads report 12 instead.
                        reportId = Integer.parseInt(preferences.getString("contact-report-id", ""));
                    } catch(Exception ignored) {}
                    if(reportId == -1) {
                        // Each person object gives its id as key and its title as label.
                        contactConnection.getObjects("C__OBJTYPE__PERSON", new idoitJsonApi.RequestFinishedCallback() {
                            @Override
                            public void ready(Exception error, String output) {
                                if(error != null) {
                                    ad.dismiss();
                                    ItInventoryDialog.show(me, error.getMessage(), output, ItInventoryDialog.Icon.ERROR, false);
                                    return;
                                }
                                try {
                                    JSONObject response = new JSONObject(output);
                                    JSONArray objects = response.getJSONArray("result");
                                    for(int a = 0; a < objects.length(); a++) {
                                        JSONObject object = objects.getJSONObject(a);
                                        contacts.add(new StringValueItem(object.getString("id"), object.getString("title")));
                                    }
                                    ad.findViewById(R.id.progressBarDialog).setVisibility(View.GONE);
                                    newContactListView.setAdapter(new OptionListAdapter(me, R.layout.item_spinner, getContactsFiltered("")));
                                } catch(JSONException e) {
                                    ad.dismiss();
                                    handleError(e.getMessage());
                                }
                            }
                        });
                    } else {
                        contactConnection.getReport(reportId, new idoitJsonApi.RequestFinishedCallback() {
                            @Override
                            public void ready(Exception error, String output) {
                                if(error != null) {
                                    ad.dismiss();
                                    ItInventoryDialog.show(me, error.getMessage(), output, ItInventoryDialog.Icon.ERROR, false);
                                    return;
                                }
                                try {
                                    JSONObject response = new JSONObject(output);
                                    JSONArray results = response.getJSONArray("result");
                                    for(int a = 0; a < results.length(); a++) {
                                        JSONObject result = results.getJSONObject(a);
                                        // Report rows are read by the column names "ID", "Last
                                        // name" and "First name"; a missing column throws and
                                        // closes the dialog. Example: last "A" and first "B" give
                                        // "A, B"; last "" and first "B" give "B"; an empty first
                                        // name leaves the last name as it is.
                                        String last = result.getString("Last name");
                                        String first = result.getString("First name");
                                        if(!first.equals("")) {
                                            if(last.equals("")) last = first;
                                            else last += ", " + first;
                                        }
                                        contacts.add(new StringValueItem(result.getString("ID"), last));
                                    }
                                    ad.findViewById(R.id.progressBarDialog).setVisibility(View.GONE);
                                    newContactListView.setAdapter(new OptionListAdapter(me, R.layout.item_spinner, getContactsFiltered("")));
                                } catch(JSONException e) {
                                    ad.dismiss();
                                    handleError(e.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        });

        button.setText(this.getResources().getString(R.string.show_details));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringValueItem selectedContact;
                try {
                    // If reading the checked item fails, for instance with no row checked, the
                    // selection counts as none and the warning shows.
                    selectedContact = (StringValueItem) newContactListView.getAdapter().getItem(newContactListView.getCheckedItemPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                    selectedContact = null;
                }
                if(selectedContact == null) {
                    ItInventoryDialog.show(me, me.getResources().getString(R.string.no_contact_selected), "",
                            ItInventoryDialog.Icon.WARN, false);
                } else {
                    // An empty key closes the dialog without opening anything; otherwise the key
                    // must parse as an integer for ContactActivity, which also gets the session
                    // and API settings as extras.
                    if(!selectedContact.getKey().equals("")) {
                        Intent viewIntent = new Intent(me, ContactActivity.class);
                        viewIntent.putExtra("id", Integer.parseInt(selectedContact.getKey()));
                        viewIntent.putExtra("sessionid", sessionId);
                        viewIntent.putExtra("apiurl", preferences.getString("apiurl", ""));
                        viewIntent.putExtra("apikey", preferences.getString("apikey", ""));
                        startActivity(viewIntent);
                    }
                    ad.dismiss();
                }
            }
        });

        EditText inputSearch = ad.findViewById(R.id.editTextDialogListSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change rebuilds the adapter from the full contact list with the new
                // filter.
                newContactListView.setAdapter(new OptionListAdapter(me, R.layout.item_spinner, getContactsFiltered(s.toString())));
            }
        });

        ad.show();
        ad.getWindow().setAttributes(lp);
        // The progress bar is shown once the dialog is up and hidden by whichever load callback
        // succeeds.
        ad.findViewById(R.id.progressBarDialog).setVisibility(View.VISIBLE);
    }

    /**
     * Case-insensitive substring match on each item's text; an empty search returns every contact.
     * Example: "ab" matches "Cable" but not "Cbl".
     */
    private ArrayList<StringValueItem> getContactsFiltered(String search) {
        ArrayList<StringValueItem> newList = new ArrayList<>();
        for(StringValueItem o : this.contacts) {
            if(!search.equals("")) {
                if (o.toString().toUpperCase().contains(search.toUpperCase()))
                    newList.add(o);
            } else {
                newList.add(o);
            }
        }
        return newList;
    }

    /**
     * Adds one to the "started" counter on every resume, not only on app start, and logs the old
     * value.
     */
    @SuppressLint("ApplySharedPref")
    private void incrementStartedCounter() {
        SharedPreferences sp = getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);
        int started = sp.getInt("started", 0);
        Log.i("STARTED", Integer.toString(started));
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putInt("started", started+1);
        prefEditor.apply();
    }

    /**
     * Shows the other-apps dialog when the counter is a multiple of 15, at most twice in total.
     * Example: after the 15th resume the counter reads 15 and the dialog shows if fewer than two
     * were shown; the next chance is at 30. The shown count is raised before the dialog appears,
     * so it counts even if dismissed at once.
     */
    @SuppressLint("ApplySharedPref")
    private void showAdOtherApps() {
        int started = preferences.getInt("started", 0);
        if(started % 15 == 0 && preferences.getInt("ad-other-apps-shown", 0) < 2) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("ad-other-apps-shown", preferences.getInt("ad-other-apps-shown", 0) + 1);
            prefEditor.apply();

            final Dialog ad = new Dialog(this);
            ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ad.setContentView(R.layout.dialog_ad_otherapps);
            ad.findViewById(R.id.buttonRateAppNow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this app's own package name, so the button leads to this app's
                    // listing.
                    AboutActivity.openPlayStore(me, me.getPackageName());
                }
            });
            ad.findViewById(R.id.buttonAdOtherAppsOpenComputerOrchestration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://projects.example/oco-server"));
                    startActivity(browserIntent);
                }
            });
            ad.findViewById(R.id.buttonAdOtherAppsMasterplan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://projects.example/masterplan"));
                    startActivity(browserIntent);
                }
            });
            ad.findViewById(R.id.buttonAdOtherAppsRemotePointer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AboutActivity.openPlayStore(me, "systems.talmerio.remotespotlight");
                }
            });
            ad.findViewById(R.id.buttonAdOtherAppsCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                }
            });
            ad.show();
        }
    }

    /**
     * Shows the scanned config text and, on apply, reads "|"-separated "name=value" entries into
     * the preferences. Only entries that split into exactly two parts count, so a segment without
     * "=" or a value containing "=" is skipped; unknown names are ignored. All values are written
     * together, then checkSettings refreshes the login strip. Dismissing resumes the preview.
     */
    private void handleConfigString(final String config) {
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScannerView.resumeCameraPreview(MainActivity.this);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(this.getResources().getString(R.string.config_string_detected))
                .setMessage(config)
                .setPositiveButton(this.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            SharedPreferences.Editor editor = preferences.edit();
                            try {
                                // Example: "X|url=u|user=n" stores u as apiurl and n as username,
                                // while "X" has no "=" and is skipped.
                                for(String setting : config.split("\\|")) {
                                    String[] entry = setting.split("=");
                                    if(entry.length == 2) {
                                        switch(entry[0]) {
                                            case "url":
                                                editor.putString("apiurl", entry[1]);
                                                break;
                                            case "key":
                                                editor.putString("apikey", entry[1]);
                                                break;
                                            case "user":
                                                editor.putString("username", entry[1]);
                                                break;
                                            case "password":
                                                editor.putString("password", entry[1]);
                                                break;
                                            case "domain":
                                                editor.putString("domain", entry[1]);
                                                break;
                                            case "check_category":
                                                editor.putString("inventory-done-category", entry[1]);
                                                break;
                                            case "check_field_date":
                                                editor.putString("inventory-done-field", entry[1]);
                                                break;
                                            case "check_field_user":
                                                editor.putString("inventory-done-field-user", entry[1]);
                                                break;
                                            case "contact_report_id":
                                                editor.putString("contact-report-id", entry[1]);
                                                break;
                                        }
                                    }
                                }
                                editor.apply();
                                checkSettings();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        builder.setOnDismissListener(onDismissListener);
        builder.show();
    }
}
