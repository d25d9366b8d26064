/*
 * Lets the user create, delete and edit locally stored inventory workflows, and offers the
 * server's option lists as choices for each one. On start the activity shows the stored workflows,
 * puts a "---" entry with an empty key at the top of every option list, then logs in to the API
 * and queues one request per list. Each callback adds its items to a shared list and refills the
 * matching spinner, selecting the key stored in the current workflow. Form values are written back
 * into that workflow only after the whole request queue has finished without error, which is what
 * enables the Done item.
 */
package systems.talmerio.itinventory;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import systems.talmerio.itinventory.Entity.StringValueItem;
import systems.talmerio.itinventory.Entity.Workflow;
import systems.talmerio.itinventory.Entity.WorkflowCustomField;
import systems.talmerio.itinventory.Ui.OptionListAdapter;

/**
 * The form always shows one workflow, mCurrentWorkflow. Switching the workflow in the spinner or
 * pressing Done copies the form back into that object and stores it with insertReplaceWorkflow.
 */
public class SettingsWorkflowActivity extends AppCompatActivity {
    /**
     * The client is created in loadOptionItems. The response callbacks below read it to queue
     * follow-up requests, such as the location objects after the type list.
     */
    private idoitJsonApi mApi;

    /**
     * Supplies the API connection settings and the optional contact report id.
     */
    SharedPreferences preferences;
    ItInventoryDatabase db;
    /**
     * Lets the anonymous callbacks pass the activity as the context for ItInventoryDialog.
     */
    SettingsWorkflowActivity me;

    /**
     * Replaced by each displayWorkflows call. Its positions match the workflow spinner's
     * positions, so onItemSelected can look up workflows.get(i).
     */
    ArrayList<Workflow> workflows = new ArrayList<>();
    /**
     * onCreate gives each option list an entry with key "" before any request runs, so an unset
     * workflow value maps to "---". The callbacks only append to these lists and never clear them.
     */
    List<StringValueItem> categories = new ArrayList<StringValueItem>();
    List<StringValueItem> purposes = new ArrayList<StringValueItem>();
    List<StringValueItem> cmdbStates = new ArrayList<StringValueItem>();
    List<StringValueItem> contacts = new ArrayList<StringValueItem>();
    List<StringValueItem> locations = new ArrayList<StringValueItem>();
    List<StringValueItem> accounts = new ArrayList<StringValueItem>();

    /**
     * Kept so the queue listener and the selection listener can read and change the Done item
     * after the menu exists.
     */
    Menu myMenu;
    /**
     * The workflow being edited. commitWorkflow returns null while it is null, so nothing is saved
     * while no workflow is shown.
     */
    Workflow mCurrentWorkflow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Enable edge-to-edge mode
        EdgeToEdge.enable(this);
        // Asks for light status bar icons, so they stay readable against the dark toolbar drawn
        // behind the status bar in edge-to-edge mode.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_workflow);

        // The anonymous callback classes reach the activity through this field.
        me = this;

        // Listener if user uses navbar with gestures
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.spaceBottom), (v, windowInsets) -> {
            // Only the system bars count here, so the spacer's bottom margin matches the gesture
            // or button navigation bar. A device whose bar inset is 48px gets a 48px margin.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);

            // Consuming the insets keeps them from also reaching the spacer's children, so the
            // bottom padding is not added twice.
            return WindowInsetsCompat.CONSUMED;
        });

        // Toolbar setup
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preferences = getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);
        db = new ItInventoryDatabase(this);

        // The workflow spinner gets its adapter here, before the option lists hold their
        // placeholder. displayWorkflow looks up keys in whatever those lists contain at that
        // moment.
        displayWorkflows();

        // Each placeholder has the empty key, so a workflow field stored as "" selects "---". When
        // "---" is selected, commitWorkflow stores "" again.
        categories.add(new StringValueItem("", "---"));
        contacts.add(new StringValueItem("", "---"));
        locations.add(new StringValueItem("", "---"));
        accounts.add(new StringValueItem("", "---"));
        purposes.add(new StringValueItem("", "---"));
        cmdbStates.add(new StringValueItem("", "---"));

        // Runs only once per onCreate, so each list is filled once and the Done item can only
        // become enabled through this request queue.
        loadOptionItems();
    }

    @Override
    public void onDestroy() {
        // Closes the database connection opened in onCreate.
        db.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        myMenu = menu;

        // Done stays disabled until the queue listener in loadOptionItems enables it. Committing
        // earlier would save the placeholder keys of lists that have not loaded yet.
        if(menu != null)
            menu.findItem(R.id.action_settings_done).setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch returns true, including for items not handled here, so no selection is
        // passed on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // When pressing home (aka the back arrow), close this activity
                finish();
                break;
            case R.id.action_settings_done:
                // Copies the form into mCurrentWorkflow. This returns null when no workflow is
                // shown, and then nothing is stored. The screen closes in both cases.
                Workflow wf = commitWorkflow();
                if(wf != null)
                    db.insertReplaceWorkflow(wf);
                finish();
                break;
            case R.id.action_settings_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_website))));
                break;
        }
        return true;
    }

    private void loadOptionItems() {
        // Builds the client from the stored connection settings. A missing setting becomes an
        // empty string rather than null.
        mApi = new idoitJsonApi(this,
                preferences.getString("apiurl", ""),
                preferences.getString("apikey", ""),
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                StorageManager.getTrustedCertStorage(this));

        // Runs once, when every queued request has finished. A null error is the only case that
        // enables Done, so after any failure the screen can only be left without saving.
        mApi.setQueueFinishedListener(new idoitJsonApi.RequestFinishedListener() {
            @Override
            public void done(String error) {
                // The item is enabled only if the menu has already been created. Otherwise it
                // keeps the disabled state set in onCreateOptionsMenu.
                if(error == null) {
                    if(myMenu != null)
                        myMenu.findItem(R.id.action_settings_done).setEnabled(true);
                }
            }
        });

        // Login and let the callback take care of the errors; else request the option lists
        mApi.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception exception, String result) {

                // On a failed login no option list is requested, so every progress bar stays
                // visible. The error dialog receives the server's raw result as its detail text.
                if (exception != null) {
                    ItInventoryDialog.show(me, exception.getMessage(), result, ItInventoryDialog.Icon.ERROR, true);
                    return;
                }

                // Get a list of object types that can be used as location; after this, the objects are retrieved
                mApi.getObjectTypes(getLocationObjectTypesCallback);

                // Get the list of accounts
                mApi.getDialogItems("C__CATG__ACCOUNTING", "account", getDialogItemsCallback);

                // Get the list of contact roles
                mApi.getDialogItems("C__CATG__CONTACT", "role", getDialogItemsCallback);

                // Get the list of asset categories
                mApi.getDialogItems("C__CATG__GLOBAL", "category", getDialogItemsCallback);

                // Get the list of asset purposes
                mApi.getDialogItems("C__CATG__GLOBAL", "purpose", getDialogItemsCallback);

                // Get the list of asset statuses
                mApi.getDialogItems("C__CATG__GLOBAL", "cmdb_status", getDialogItemsCallback);

                // If a person report is configured, load the persons from this report
                int reportId = -1;
                // A missing, empty or non-numeric setting makes parseInt throw, and reportId stays
                // -1. For example, "" falls back to the person objects, while "12" loads report
                // 12.
                try {
                    reportId = Integer.parseInt(preferences.getString("contact-report-id", ""));
                } catch (Exception e) {
                }

                // A stored value of "-1" behaves the same as no report at all.
                if (reportId == -1) {
                    // No report is set, just run the original query
                    mApi.getObjects("C__OBJTYPE__PERSON", getPersonsCallback);
                } else {
                    // Use the configured report
                    mApi.getReport(reportId, getPersonsReportCallback);
                }
                return;
            }
        });
    }

    // Spinner helper function
    private void fillSpinner(Spinner spinner, List<StringValueItem> list, String currentValue, boolean isKey) {
        // Selects the matching entry in the list. Matching is by key when isKey is true and by
        // toString() otherwise. The loop checks every item, so if several match, the last one is
        // selected. If none match, the adapter's default position stays selected, which is the
        // "---" placeholder in most lists.
        OptionListAdapter adapter = new OptionListAdapter(this, R.layout.item_spinner, list);
        spinner.setAdapter(adapter);
        for(StringValueItem svi : list) {
            if(isKey) {
                if(svi.getKey().equals(currentValue))
                    spinner.setSelection(list.indexOf(svi));
            } else {
                if(svi.toString().equals(currentValue))
                    spinner.setSelection(list.indexOf(svi));
            }
        }
    }

    // Show a dialog to enter the workflow name
    public void openNewWorkflowInputBox(View view) {
        // Reuses the manual-entry dialog layout. Only its description text is replaced, and its
        // text field supplies the name of the new workflow.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_manual);

        ((TextView)dialog.findViewById(R.id.textViewManualDescription)).setText(getResources().getString(R.string.add_workflow));

        dialog.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Whatever text is typed, including an empty name, goes straight to
                // insertNewWorkflow. displayWorkflows then reloads the list so the new entry shows
                // in the spinner.
                db.insertNewWorkflow(((EditText) dialog.findViewById(R.id.editTextManualSearch)).getText().toString());
                displayWorkflows();
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    // Remove a workflow from the database
    public void removeWorkflow(View view) {
        // Clearing the current workflow first matters. Reloading the spinner fires onItemSelected,
        // which would otherwise commit the deleted workflow and write it back with
        // insertReplaceWorkflow.
        mCurrentWorkflow = null;
        Spinner spinnerWorkflow = findViewById(R.id.spinnerWorkflow);
        // The remove button is disabled whenever the list is empty, so a workflow is selected
        // here.
        Workflow w = (Workflow) spinnerWorkflow.getSelectedItem();
        db.removeWorkflow(w.id);
        displayWorkflows();
    }

    // Load the workflows from the db and show them in the spinner
    private void displayWorkflows() {
        // Called on start, after an insert and after a removal. Each call sets a new adapter and
        // listener, and the spinner then reports its selection again through onItemSelected.
        workflows = db.getWorkflows();
        Spinner spinnerWorkflow = findViewById(R.id.spinnerWorkflow);
        spinnerWorkflow.setAdapter(new WorkflowAdapter(this, R.layout.item_spinner, workflows));
        spinnerWorkflow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Saves the edits of the workflow being left before displayWorkflow overwrites the
                // fields and mCurrentWorkflow; swapping these steps would store the newly selected
                // workflow's values under the old one. As with Done, nothing is committed before
                // every option list has loaded, so placeholder keys cannot replace stored values.
                if(myMenu != null && myMenu.findItem(R.id.action_settings_done).isEnabled()) {
                    Workflow wf = commitWorkflow();
                    if(wf != null)
                        db.insertReplaceWorkflow(wf);
                }
                displayWorkflow(workflows.get(i));
                findViewById(R.id.linearLayoutWorkflowSettings).setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mCurrentWorkflow = null;
                findViewById(R.id.linearLayoutWorkflowSettings).setVisibility(View.GONE);
            }
        });

        // With no workflows, nothing can be selected. The settings panel is hidden and removing is
        // blocked.
        if (workflows.size() == 0) {
            // Do not show the settings and disable the delete button when no workflows exist
            findViewById(R.id.buttonWorkflowRemove).setEnabled(false);
            findViewById(R.id.linearLayoutWorkflowSettings).setVisibility(View.GONE);
        } else {
            findViewById(R.id.buttonWorkflowRemove).setEnabled(true);
        }
    }

    // Show active workflow info and values in the view
    private void displayWorkflow(Workflow w) {
        // mCurrentWorkflow is set before the fields, so a later commitWorkflow writes into the
        // workflow shown here. Option spinners are refilled from the lists as loaded so far, and
        // the callbacks reselect the value once their list arrives.
        mCurrentWorkflow = w;
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetInventoryDone)).setChecked(w.setInventoryDone);
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetCategory)).setChecked(w.setCategory);
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetPurpose)).setChecked(w.setPurpose);
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetCMDBStatus)).setChecked(w.setCmdbStatus);
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetDescription)).setChecked(w.setDescription);
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetAccount)).setChecked(w.setAccount);
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetLocation)).setChecked(w.setLocation);
        ((CheckBox) findViewById(R.id.checkBoxWorkflowSetContact)).setChecked(w.setContact);

        ((EditText) findViewById(R.id.editTextWorkflowDescriptionValue)).setText(w.valueDescription);
        fillSpinner((Spinner) findViewById(R.id.spinnerCategory), categories, w.valueCategory, true);
        fillSpinner((Spinner) findViewById(R.id.spinnerPurpose), purposes, w.valuePurpose, true);
        fillSpinner((Spinner) findViewById(R.id.spinnerCmdbState), cmdbStates, w.valueCmdbStatus, true);
        fillSpinner((Spinner) findViewById(R.id.spinnerAccount), accounts, w.valueAccount, true);
        fillSpinner((Spinner) findViewById(R.id.spinnerLocation), locations, w.valueLocation, true);
        fillSpinner((Spinner) findViewById(R.id.spinnerContact), contacts, w.valueContact, true);

        // The form has one custom field row. Only the first entry of mAdditionalFields is shown,
        // and commitWorkflow stores at most one.
        if (w.mAdditionalFields.size() > 0) {
            ((EditText) findViewById(R.id.editTextCustomCategory)).setText(w.mAdditionalFields.get(0).mCategory);
            ((EditText) findViewById(R.id.editTextCustomField)).setText(w.mAdditionalFields.get(0).mField);
            ((EditText) findViewById(R.id.editTextCustomValue)).setText(w.mAdditionalFields.get(0).mValue);
            ((CheckBox) findViewById(R.id.checkBoxCustomFieldIsCountingField)).setChecked(w.mAdditionalFields.get(0).mIsCountingField);
        } else {
            ((EditText) findViewById(R.id.editTextCustomCategory)).setText("");
            ((EditText) findViewById(R.id.editTextCustomField)).setText("");
            ((EditText) findViewById(R.id.editTextCustomValue)).setText("");
            ((CheckBox) findViewById(R.id.checkBoxCustomFieldIsCountingField)).setChecked(false);
        }

        ((CheckBox) findViewById(R.id.checkBoxAskForLocation)).setChecked(w.mAskForLocation);
        ((CheckBox) findViewById(R.id.checkBoxAskForWorkplace)).setChecked(w.mAskForWorkplace);
    }

    // Store the current workflow in the struct
    private Workflow commitWorkflow() {
        // This returns the object taken from the workflows list and changes it in place, so the
        // in-memory list reflects the edits before they are stored.
        if(mCurrentWorkflow == null)
            return null;

        mCurrentWorkflow.setInventoryDone = ((CheckBox)findViewById(R.id.checkBoxWorkflowSetInventoryDone)).isChecked();
        mCurrentWorkflow.setCategory = ((CheckBox) findViewById(R.id.checkBoxWorkflowSetCategory)).isChecked();
        mCurrentWorkflow.setPurpose = ((CheckBox) findViewById(R.id.checkBoxWorkflowSetPurpose)).isChecked();
        mCurrentWorkflow.setCmdbStatus = ((CheckBox) findViewById(R.id.checkBoxWorkflowSetCMDBStatus)).isChecked();
        mCurrentWorkflow.setDescription = ((CheckBox) findViewById(R.id.checkBoxWorkflowSetDescription)).isChecked();
        mCurrentWorkflow.setAccount = ((CheckBox) findViewById(R.id.checkBoxWorkflowSetAccount)).isChecked();
        mCurrentWorkflow.setLocation = ((CheckBox) findViewById(R.id.checkBoxWorkflowSetLocation)).isChecked();
        mCurrentWorkflow.setContact = ((CheckBox) findViewById(R.id.checkBoxWorkflowSetContact)).isChecked();

        mCurrentWorkflow.valueDescription = ((EditText) findViewById(R.id.editTextWorkflowDescriptionValue)).getText().toString();
        // Only the key of each selected item is stored. Leaving "---" selected stores "", the same
        // key used for an unset value.
        mCurrentWorkflow.valueCategory = ((StringValueItem) ((Spinner) findViewById(R.id.spinnerCategory)).getSelectedItem()).getKey();
        mCurrentWorkflow.valuePurpose = ((StringValueItem) ((Spinner) findViewById(R.id.spinnerPurpose)).getSelectedItem()).getKey();
        mCurrentWorkflow.valueCmdbStatus = ((StringValueItem) ((Spinner) findViewById(R.id.spinnerCmdbState)).getSelectedItem()).getKey();
        mCurrentWorkflow.valueAccount = ((StringValueItem) ((Spinner) findViewById(R.id.spinnerAccount)).getSelectedItem()).getKey();
        mCurrentWorkflow.valueLocation = ((StringValueItem) ((Spinner) findViewById(R.id.spinnerLocation)).getSelectedItem()).getKey();
        mCurrentWorkflow.valueContact = ((StringValueItem) ((Spinner) findViewById(R.id.spinnerContact)).getSelectedItem()).getKey();

        // The custom field list is rebuilt on every commit. Any entries beyond the first, which
        // the form does not show, are replaced.
        mCurrentWorkflow.mAdditionalFields = new ArrayList<WorkflowCustomField>();
        // A row is stored only when both category and field are non-blank after trimming. The
        // values themselves are saved untrimmed. A category "  " with field "x" stores no row.
        if (!((EditText) findViewById(R.id.editTextCustomCategory)).getText().toString().trim().isEmpty() &&!((EditText) findViewById(R.id.editTextCustomField)).getText().toString().trim().isEmpty()) {
            mCurrentWorkflow.mAdditionalFields.add(new WorkflowCustomField(
                    ((EditText) findViewById(R.id.editTextCustomCategory)).getText().toString(),
                    ((EditText) findViewById(R.id.editTextCustomField)).getText().toString(),
                    ((EditText) findViewById(R.id.editTextCustomValue)).getText().toString(),
                    ((CheckBox) findViewById(R.id.checkBoxCustomFieldIsCountingField)).isChecked()
            ));
        }

        mCurrentWorkflow.mAskForLocation = ((CheckBox)findViewById(R.id.checkBoxAskForLocation)).isChecked();
        mCurrentWorkflow.mAskForWorkplace = ((CheckBox)findViewById(R.id.checkBoxAskForWorkplace)).isChecked();

        return mCurrentWorkflow;
    }

    // Processes a list of object types and requests all objects of the types that are containers
    final idoitJsonApi.RequestFinishedCallback getLocationObjectTypesCallback = new idoitJsonApi.RequestFinishedCallback() {
        // Keeps the const of each type whose container flag equals 1 and requests objects of all
        // those types in one call. If the response cannot be parsed, no objects are requested and
        // the location progress bar stays visible.
        @Override
        public void ready(Exception exception, String result) {
            if (exception != null) {
                return;
            }
            // JSON decode the list of types

            List<String> locationTypes = new ArrayList<String>();

            try {
                JSONObject response = new JSONObject(result);
                JSONArray data = response.getJSONArray("result");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    if (item.getInt("container") == 1) {
                        locationTypes.add(item.getString("const"));
                    }
                }

                // Request from the api
                String[] types = new String[locationTypes.size()];
                // If no type is a container, this still requests objects for an empty array of
                // types.
                mApi.getObjects(locationTypes.toArray(types), getLocationObjectsCallback);

            } catch (JSONException e) {

            }
        }
    };

    // processes all the objects and adds them to the location list
    final idoitJsonApi.RequestFinishedCallback getLocationObjectsCallback = new idoitJsonApi.RequestFinishedCallback() {
        // The result is a JSON array with one response per requested type. Objects are appended to
        // locations in that order, after the placeholder.
        @Override
        public void ready(Exception exception, String result) {
            if (exception != null) {
                return;
            }
            // A list of JSON responses, one per requested object type
            try {
                JSONArray idoitResponse = new JSONArray(result);
                for (int idoitResponseIndex = 0; idoitResponseIndex < idoitResponse.length(); idoitResponseIndex++) {
                    JSONObject response = idoitResponse.getJSONObject(idoitResponseIndex);
                    // If any response lacks a result, the method returns at once. Later responses
                    // are skipped, and the spinner and progress bar are left as they were.
                    if (!response.has("result")) {
                        return;
                    }
                    JSONArray data = response.getJSONArray("result");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        locations.add(new StringValueItem(item.getString("id"), item.getString("title")));
                    }
                }

                // If no workflow is shown yet, the empty key selects the placeholder.
                String currentValue = "";
                if (mCurrentWorkflow != null)
                    currentValue = mCurrentWorkflow.valueLocation;
                fillSpinner((Spinner) findViewById(R.id.spinnerLocation), locations, currentValue, true);
                findViewById(R.id.progressBarLocation).setVisibility(View.GONE);
            } catch (JSONException e) {

            }
        }
    };

    /**
     * Handles the person objects requested when no contact report is configured. Each object's id
     * becomes the key and its title the text in the contact list.
     */
    final idoitJsonApi.RequestFinishedCallback getPersonsCallback = new idoitJsonApi.RequestFinishedCallback() {
        @Override
        public void ready(Exception exception, String result) {
            if (exception != null) {
                return;
            }
            // JSON decode the list
            try {
                // A response without a result array throws JSONException, which this callback
                // ignores. The contact list and its progress bar then stay unchanged.
                JSONArray response = new JSONObject(result).getJSONArray("result");
                for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.getJSONObject(i);
                    contacts.add(new StringValueItem(item.getString("id"), item.getString("title")));
                }

                String currentValue = "";
                if (mCurrentWorkflow != null)
                    currentValue = mCurrentWorkflow.valueContact;
                fillSpinner((Spinner) findViewById(R.id.spinnerContact), contacts, currentValue, true);
                findViewById(R.id.progressBarContact).setVisibility(View.GONE);
            } catch (JSONException e) {
            }
        }
    };

    // Use a pre-defined report for the persons
    final idoitJsonApi.RequestFinishedCallback getPersonsReportCallback = new idoitJsonApi.RequestFinishedCallback() {
        // Reads the rows of the configured report, which must contain the columns "ID", "Last
        // name" and "First name". These are different field names from the plain person objects.
        @Override
        public void ready(Exception exception, String result) {
            if (exception != null) {
                return;
            }
            // JSON decode the list
            try {
                JSONArray response = new JSONObject(result).getJSONArray("result");
                for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.getJSONObject(i);

                    // Construct a display name from the names
                    String displayName = item.getString("Last name");
                    // Names are joined as "last, first". Last "B" and first "A" give "B, A". An
                    // empty last name gives "A". An empty first name leaves "B" alone.
                    String fName = item.getString("First name");
                    if (!fName.equals(""))
                        if (displayName.equals(""))
                            displayName = fName;
                        else
                            displayName += ", " + fName;
                    contacts.add(new StringValueItem(item.getString("ID"), displayName));

                }

                String currentValue = "";
                if (mCurrentWorkflow != null)
                    currentValue = mCurrentWorkflow.valueContact;
                fillSpinner((Spinner) findViewById(R.id.spinnerContact), contacts, currentValue, true);
                findViewById(R.id.progressBarContact).setVisibility(View.GONE);
            } catch (JSONException e) {
                // A report without the expected columns: as after a failed login, OK closes the
                // screen without saving.
                ItInventoryDialog.show(me, getResources().getString(R.string.error_invalid_response), e.getMessage(), ItInventoryDialog.Icon.ERROR, true);
            }
        }
    };

    // Remove spinning progress bar and populate options
    final idoitJsonApi.RequestFinishedCallback getDialogItemsCallback = new idoitJsonApi.RequestFinishedCallback() {
        // Handles every dialog list request. The response's top-level "id" names the property that
        // was requested, and the switch uses it to pick the target list.
        @Override
        public void ready(Exception exception, String result) {
            if (exception != null) {
                return;
            }
            // JSON decode the list
            try {
                JSONObject decoded = new JSONObject(result);
                JSONArray response = decoded.getJSONArray("result");
                // The cases match the property names passed to getDialogItems in loadOptionItems.
                // Any other id is left unhandled.
                String dynlistCat = decoded.getString("id");
                switch (dynlistCat) {
                    case "category":
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = response.getJSONObject(i);
                            categories.add(new StringValueItem(item.getString("id"), item.getString("title")));
                        }
                        fillSpinner((Spinner) findViewById(R.id.spinnerCategory), categories, (mCurrentWorkflow!=null) ? mCurrentWorkflow.valueCategory: "", true);
                        findViewById(R.id.progressBarCategory).setVisibility(View.GONE);
                        break;
                    case "role":
                        // Ignore this list. It is still queried, but not continuing any further.
                        break;
                    case "account":
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = response.getJSONObject(i);
                            // Accounts whose title is blank after trimming are skipped, so empty
                            // entries don't appear as choices.
                            if (!item.getString("title").trim().equals(""))
                                accounts.add(new StringValueItem(item.getString("id"), item.getString("title")));
                        }
                        // The sort compares toString() values with String.compareTo, which is
                        // case-sensitive: "Zeta" sorts before "alpha". The "---" placeholder is
                        // sorted along with the rest, so it need not stay first.
                        Collections.sort(accounts, new Comparator<StringValueItem>() {
                            public int compare(StringValueItem value1, StringValueItem value2) {
                                return value1.toString().compareTo(value2.toString());
                            }
                        });
                        // Because of the sort, the selection is looked up by key after sorting
                        // rather than by position.
                        fillSpinner((Spinner) findViewById(R.id.spinnerAccount), accounts, (mCurrentWorkflow!=null) ? mCurrentWorkflow.valueAccount: "", true);
                        findViewById(R.id.progressBarAccount).setVisibility(View.GONE);
                        break;
                    case "purpose":
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = response.getJSONObject(i);
                            purposes.add(new StringValueItem(item.getString("id"), item.getString("title")));
                        }
                        fillSpinner((Spinner) findViewById(R.id.spinnerPurpose), purposes, (mCurrentWorkflow!=null) ? mCurrentWorkflow.valuePurpose: "", true);
                        findViewById(R.id.progressBarPurpose).setVisibility(View.GONE);
                        break;
                    case "cmdb_status":
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = response.getJSONObject(i);
                            cmdbStates.add(new StringValueItem(item.getString("id"), item.getString("title")));
                        }
                        fillSpinner((Spinner) findViewById(R.id.spinnerCmdbState), cmdbStates, (mCurrentWorkflow!=null) ? mCurrentWorkflow.valueCmdbStatus: "", true);
                        findViewById(R.id.progressBarCmdbStatus).setVisibility(View.GONE);
                        break;
                }
            } catch (JSONException ex) {
                // A parse error leaves the affected list at its placeholder and keeps its progress
                // bar visible.
                ex.printStackTrace();
            }
        }
    };
}
