/*
 * Lets the user choose one room or workplace object and returns its id to the calling activity.
 * Candidates come from two sources: a spinner filled once at start by logging in and fetching
 * objects of the configured types, and the camera scanner, whose decoded text is reduced to an
 * object id and then resolved to a title by a second login and object lookup. Both paths end in
 * askAcceptLocation, which shows a yes/no dialog and stops the camera. Yes sets the result and
 * finishes; no restarts scanning. Inner callbacks reach the activity through the field me, and
 * read resultKey, which onCreate sets before any result can be returned.
 */
package systems.talmerio.itinventory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import systems.talmerio.itinventory.Entity.StringValueItem;
import systems.talmerio.itinventory.Ui.OptionListAdapter;

/**
 * Lets the user pick a room (extra "selection" = "location") or a workplace (= "workplace", objects
 * of the types in the setting "workplace-object-types") either from a spinner filled from the API
 * or by scanning a code that carries an object id.
 */
public class LocationSelectionActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    /**
     * Alias of the activity for the anonymous callbacks, where this would name the callback
     * itself.
     */
    private LocationSelectionActivity me = this;
    /**
     * Always 0 here; onResume and the No button in askAcceptLocation both pass it to startCamera.
     */
    private int currentCameraId = 0;
    /**
     * Extra key for the returned id; onCreate switches it to workplace_id before either selection
     * path can return.
     */
    private String resultKey = "location_id";

    private final static int CAMERA_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mScannerView = findViewById(R.id.scannerView);
        mScannerView.setFlash(false);
        mScannerView.setAutoFocus(true);
        mScannerView.setAspectTolerance(0.5f);

        // Only asks for the permission; the camera itself is started in onResume.
        openCamera();

        final SharedPreferences prefs = getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);
        String[] objectTypes = new String[] {"C__OBJTYPE__ROOM"};
        if("workplace".equals(getIntent().getStringExtra("selection"))) {
            resultKey = "workplace_id";
            // The setting holds one type per line: trimming and splitting on newlines with any
            // surrounding whitespace turns " A \n  B " into ["A", "B"].
            objectTypes = prefs.getString("workplace-object-types", "C__OBJTYPE__WORKSTATION").trim().split("\\s*\n\\s*");
        }
        final String[] types = objectTypes;
        final idoitJsonApi ij = new idoitJsonApi(this,
                prefs.getString("apiurl", getResources().getString(R.string.url_to_api_default)),
                prefs.getString("apikey", ""),
                prefs.getString("username", ""),
                prefs.getString("password", ""),
                StorageManager.getTrustedCertStorage(this)
        );

        ij.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                // A failed login leaves the spinner unfilled, with no message.
                if(error != null) return;
                ij.getObjects(types, new idoitJsonApi.RequestFinishedCallback() {
                    @Override
                    public void ready(Exception error, String objects) {
                        if(error != null) return;
                        try {
                            List<StringValueItem> items = new ArrayList<>();
                            // One response per object type
                            JSONArray responses = new JSONArray(objects);
                            for(int r = 0; r < responses.length(); r++) {
                                JSONObject jsonObject = responses.getJSONObject(r);
                                // One response without a result ends the whole fill, so the
                                // spinner keeps no entries even from responses that were already
                                // parsed.
                                if(!jsonObject.has("result")) return;
                                JSONArray result = jsonObject.getJSONArray("result");
                                for(int i = 0; i < result.length(); i++) {
                                    JSONObject object = result.getJSONObject(i);
                                    // Objects lacking an id or a title are skipped, and the rest
                                    // are still listed.
                                    if(!object.has("id") || !object.has("title")) continue;
                                    items.add(new StringValueItem(object.getString("id"), object.getString("title")));
                                }
                            }

                            Spinner spinnerLocation = me.findViewById(R.id.spinnerLocation);
                            spinnerLocation.setAdapter(new OptionListAdapter(me, R.layout.item_spinner, items));

                            Button buttonOK = me.findViewById(R.id.buttonOK);
                            // OK becomes usable only once the spinner holds the room list, and
                            // stays disabled when that list is empty.
                            buttonOK.setEnabled(items.size() > 0);
                        } catch(JSONException e) {
                        }
                    }
                });
            }
        });
    }

    private void openCamera() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case CAMERA_PERMISSION:{
                // A denial only shows a toast; the permission is not asked for again.
                if(grantResults.length>0 && grantResults[0]!=PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Please grant camera permission to use the scanner", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Leaving through the up button finishes without calling setResult.
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on every resume, paired with stopCamera in onPause.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(currentCameraId);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The scanner delivers no further results until resumeCameraPreview or startCamera is
        // called, so each branch below either resumes the preview or starts a lookup.
        MainActivity.vibrate(this);

        String text = rawResult.getText();
        if(text == null) {
            mScannerView.resumeCameraPreview(this);
            return;
        }
        if(text.startsWith("http:") || text.startsWith("https:")) {
            if(text.contains("/cmdb/object/")) {
                // the object id is the path segment following "object"
                int i=0;
                String[] split = text.split("/");
                for (String current : split) {
                    // The length check keeps "object" as the last segment from indexing past the
                    // array. In that case the loop ends, and the code falls through to resume the
                    // preview.
                    if(current.equals("object") && (split.length - 1) >= (i+1)) {
                        getObjectTitleForLocation(split[i + 1]);
                        return;
                    }
                    i++;
                }
            } else {
                String id = Uri.parse(text).getQueryParameter("objID");
                if(id != null) {
                    getObjectTitleForLocation(id);
                } else {
                    getObjectTitleForLocation(text);
                }
                return;
            }
        }
        // A code that carries no object id is ignored, and scanning goes on.
        mScannerView.resumeCameraPreview(this);
    }


    /**
     * Builds a fresh client from the stored settings for every scan, logs in, then fetches the
     * single object and hands its title to askAcceptLocation.
     */
    private void getObjectTitleForLocation(final String id) {
        final SharedPreferences prefs = getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE);
        final idoitJsonApi ij = new idoitJsonApi(this,
                prefs.getString("apiurl", getResources().getString(R.string.url_to_api_default)),
                prefs.getString("apikey", ""),
                prefs.getString("username", ""),
                prefs.getString("password", ""),
                StorageManager.getTrustedCertStorage(this)
        );
        // Shared by both requests: a failed login is passed to it too, so errors from either step
        // reach the same error dialog.
        final idoitJsonApi.RequestFinishedCallback objectCallback = new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String objects) {
                if(error != null) {
                    ItInventoryDialog.show(me, error.getMessage(), objects, ItInventoryDialog.Icon.ERROR, true);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(objects);
                    // A response without result.title (the server answers an unknown id with an
                    // empty result array) is treated as an object that was not found.
                    if(!jsonObject.has("result") || !(jsonObject.get("result") instanceof JSONObject) || !jsonObject.getJSONObject("result").has("title")) {
                        ItInventoryDialog.show(me, getResources().getString(R.string.error_invalid_response), getResources().getString(R.string.object_not_found), ItInventoryDialog.Icon.WARN, true);
                        return;
                    }
                    // The id passed on is the scanned string, not the parsed integer.
                    askAcceptLocation(jsonObject.getJSONObject("result").getString("title"), id);
                } catch(JSONException e) {
                    ItInventoryDialog.show(me, getResources().getString(R.string.error_invalid_response), e.getMessage(), ItInventoryDialog.Icon.WARN, true);
                }
            }
        };
        ij.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                if(error != null) {
                    objectCallback.ready(error, json);
                    return;
                }
                // The id is only parsed here, after the login has succeeded. One that is no decimal
                // integer (a link without an object id) is an object that was not found.
                int objectId;
                try {
                    objectId = Integer.parseInt(id);
                } catch(NumberFormatException e) {
                    ItInventoryDialog.show(me, getResources().getString(R.string.error_invalid_response), getResources().getString(R.string.object_not_found), ItInventoryDialog.Icon.WARN, true);
                    return;
                }
                ij.getObject(objectId, objectCallback);
            }
        });
    }

    /**
     * The View parameter is unused; the signature fits an android:onClick handler. The spinner
     * item's toString becomes the dialog title, and its key becomes the returned id.
     */
    public void setLocation(View view) {
        StringValueItem selected = (StringValueItem) ((Spinner) findViewById(R.id.spinnerLocation)).getSelectedItem();
        askAcceptLocation(selected.toString(), selected.getKey());
    }

    /**
     * Shared end point of both paths: the title is shown as "title (id)", for example "Room 1
     * (42)".
     */
    private void askAcceptLocation(String title, final String id) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent();
                        intent.putExtra(resultKey, id);
                        // The caller receives result code 1 with the chosen id as a string extra
                        // under "location_id" or "workplace_id".
                        setResult(1, intent);
                        finish();
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Declining returns to scanning, since the camera was stopped when the
                        // dialog opened.
                        mScannerView.setResultHandler(me);
                        mScannerView.startCamera(currentCameraId);
                        break;
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title + " (" + id + ")")
                .setMessage(getResources().getString(R.string.apply_this_location))
                .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
                .setCancelable(false);
        builder.show();
        // Stopped after showing the dialog, so no further scan results arrive while the question
        // is open.
        mScannerView.stopCamera();
    }

}
