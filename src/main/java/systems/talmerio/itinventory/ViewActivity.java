/*
 * Loads one object from the server through a chain of asynchronous requests and shows it as a
 * list. open() logs in and finds the object, loadObject() reads its title and type, and
 * loadCategories() reads the type's categories, their attribute info and the object's entries.
 * showCategories() and createItems() then turn these into rows. Each step starts the next from its
 * callback, and a failure shows a dialog and stops the chain. items is shared with the adapter,
 * and infos, keyed by category constant, must be filled before rows are built or edited; saves
 * from editDialog() run reload, which restarts the chain at loadObject().
 */
package systems.talmerio.itinventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import systems.talmerio.itinventory.Entity.CategoryInfo;
import systems.talmerio.itinventory.Entity.CategoryInfoAttribute;
import systems.talmerio.itinventory.Entity.InputViewReference;
import systems.talmerio.itinventory.Entity.ObjectDetailItemCategory;
import systems.talmerio.itinventory.Entity.ObjectDetailListItem;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemDate;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemDialog;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemDialogMulti;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemHead;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemHtml;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemImage;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemMulti;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemObject;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemObjectMulti;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemSeparator;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemText;
import systems.talmerio.itinventory.Entity.StringIntArrayItem;
import systems.talmerio.itinventory.Entity.StringValueItem;
import systems.talmerio.itinventory.Ui.ObjectDetailListAdapter;
import systems.talmerio.itinventory.Ui.OptionListAdapter;

/**
 * Shows one object: a head per category of its type, followed by the object's entries. In edit
 * mode (paid feature "editmode") entries are edited, added and removed.
 */
public class ViewActivity extends AppCompatActivity {

    /**
     * Settings store shared with MainActivity, read for credentials, language, search strictness
     * and hide patterns.
     */
    SharedPreferences preferences;
    /**
     * Package-private so a subclass's open() can build it another way, for example from an
     * existing session.
     */
    idoitJsonApi api;
    /**
     * The shown object's id, set at the start of each load; saves and removals use it.
     */
    int objectId;
    private boolean editMode = false;
    /**
     * Backs the adapter directly: showCategories refills it in place and then notifies the
     * adapter.
     */
    private final ArrayList<ObjectDetailListItem> items = new ArrayList<>();
    /**
     * Field info per category constant; entries are replaced on each load and read when building
     * rows, including the empty rows for new entries.
     */
    private final HashMap<String, CategoryInfo> infos = new HashMap<>();
    private ObjectDetailListAdapter adapter;

    /**
     * After a change was saved, the list is read again from the server.
     */
    private final idoitJsonApi.RequestFinishedCallback reload = new idoitJsonApi.RequestFinishedCallback() {
        @Override
        public void ready(Exception error, String response) {
            // A failed save shows its error but keeps the screen open.
            if(!failed(error, response, false)) loadObject(objectId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        preferences = getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, MODE_PRIVATE);

        adapter = new ObjectDetailListAdapter(this, R.layout.item_detail_normal, items);
        ListView listView = findViewById(R.id.listViewObjectDetails);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items, the same list the adapter was given.
                onItemTapped(items.get(position));
            }
        });

        // Called last, after the adapter exists, because the chain's callbacks write into items
        // and notify the adapter.
        open();
    }

    /**
     * Logs in with the stored settings and finds the object of the "search" extra: the text is the
     * object id with "search-is-object-id", otherwise the search's exact title match, else its
     * first hit when strict search is off, else the text as a numeric id.
     */
    void open() {
        // Missing settings fall back to the default API URL and empty credentials.
        api = new idoitJsonApi(this,
                preferences.getString("apiurl", getResources().getString(R.string.url_to_api_default)),
                preferences.getString("apikey", ""),
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                StorageManager.getTrustedCertStorage(this)
        );
        final String search = getIntent().getStringExtra("search");
        api.login(new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                // A failed login closes the screen after its dialog.
                if(failed(error, json, true)) return;
                if(!getIntent().getBooleanExtra("search-is-object-id", false)) {
                    api.getObjectsBySearch(search, new idoitJsonApi.RequestFinishedCallback() {
                        @Override
                        public void ready(Exception error, String output) {
                            if(failed(error, output, true)) return;
                            try {
                                // Each hit carries a "value" text and a "documentId".
                                JSONArray hits = new JSONObject(output).getJSONArray("result");
                                for(int i = 0; i < hits.length(); i++) {
                                    // An exact, case-sensitive match on the text wins over the
                                    // order of hits.
                                    if(hits.getJSONObject(i).optString("value").equals(search)) {
                                        loadObject(hits.getJSONObject(i).getInt("documentId"));
                                        return;
                                    }
                                }
                                // Strict search is on by default. With it on and no exact hit, the
                                // text "1234" loads object 1234, while "PC-01" fails to parse and
                                // ends in notFound.
                                if(!preferences.getBoolean("search-strict", true) && hits.length() > 0) {
                                    loadObject(hits.getJSONObject(0).getInt("documentId"));
                                } else {
                                    loadObject(Integer.parseInt(search));
                                }
                            } catch(JSONException | NumberFormatException e) {
                                notFound(search);
                            }
                        }
                    });
                    return;
                }
                try {
                    // Here the extra declares the text an id, so the search is skipped; a
                    // non-number ends in notFound.
                    loadObject(Integer.parseInt(search));
                } catch(NumberFormatException e) {
                    notFound(search);
                }
            }
        });
    }

    /**
     * Reads the object and shows its title; a missing object closes the screen after the dialog.
     */
    void loadObject(final int id) {
        // Set before the request so that reload after an edit reads the same object.
        objectId = id;
        // The language is set on every load, so a changed setting applies at the next reload.
        api.setLangCode(preferences.getString("lang-code", getResources().getString(R.string.language_code_default)));
        api.getObject(id, new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                if(failed(error, json, true)) return;
                try {
                    JSONObject object = new JSONObject(json).optJSONObject("result");
                    // A result without a title counts as not found and closes the screen.
                    if(object == null || !object.has("title")) {
                        notFound(Integer.toString(id));
                        return;
                    }
                    // The server's title becomes the screen title.
                    setTitle(object.getString("title"));
                    loadCategories(object.getString("objecttype"));
                } catch(JSONException e) {
                    failed(e, json, true);
                }
            }
        });
    }

    /**
     * Reads the categories of the object type (every group of the result: global, specific,
     * custom), their attribute info, leaving out the fields named in hide-fields-pattern, and the
     * object's entries of these categories.
     */
    private void loadCategories(String objectType) {
        api.getObjectTypeCategories(objectType, new idoitJsonApi.RequestFinishedCallback() {
            @Override
            public void ready(Exception error, String json) {
                if(failed(error, json, true)) return;
                try {
                    final ArrayList<ObjectDetailItemCategory> categories = new ArrayList<>();
                    final ArrayList<String> consts = new ArrayList<>();
                    // The result maps group names to arrays of categories.
                    JSONObject groups = new JSONObject(json).getJSONObject("result");
                    // Every group is read, so the categories of all groups end up in one list.
                    for(Iterator<String> it = groups.keys(); it.hasNext(); ) {
                        JSONArray group = groups.getJSONArray(it.next());
                        for(int i = 0; i < group.length(); i++) {
                            JSONObject category = group.getJSONObject(i);
                            // multi_value is kept as an int; 0 marks a single-value category.
                            categories.add(new ObjectDetailItemCategory(category.getString("const"), category.getInt("multi_value"),
                                    category.getString("title"), new ArrayList<ObjectDetailListItem>()));
                            consts.add(category.getString("const"));
                        }
                    }
                    // Sorting changes only the display order; consts keeps the server's order,
                    // which does not matter because answers are matched by id.
                    Collections.sort(categories, new ObjectDetailItemCategory.ObjectDetailItemComparator());
                    api.getCategoryInfo(consts, new idoitJsonApi.RequestFinishedCallback() {
                        @Override
                        public void ready(Exception error, String json) {
                            if(failed(error, json, true)) return;
                            try {
                                // Lines "CATEGORY:field" hide a field of one category, a bare
                                // "field" hides it in every category.
                                List<String> hidden = Arrays.asList(preferences.getString("hide-fields-pattern",
                                        SettingsActivity.DEFAULT_HIDE_FIELDS_PATTERN).trim().split("\\s*\\n\\s*"));
                                // The response holds one answer per requested category, each with
                                // "id" set to the category constant.
                                JSONArray results = new JSONArray(json);
                                for(int i = 0; i < results.length(); i++) {
                                    // Entries with the tolerated error code carry no result.
                                    JSONObject fields = results.getJSONObject(i).optJSONObject("result");
                                    if(fields == null) continue;
                                    String category = results.getJSONObject(i).getString("id");
                                    ArrayList<CategoryInfoAttribute> attributes = new ArrayList<>();
                                    for(Iterator<String> it = fields.keys(); it.hasNext(); ) {
                                        String key = it.next();
                                        // info supplies the field's title and type.
                                        JSONObject info = fields.getJSONObject(key).getJSONObject("info");
                                        // The extra is "true" for a field that takes several values.
                                        if(!hidden.contains(key) && !hidden.contains(category + ":" + key))
                                            attributes.add(new CategoryInfoAttribute(key, info.getString("title"), info.getString("type"),
                                                    fields.getJSONObject(key).getJSONObject("ui").getJSONObject("params").optString("multiselect")));
                                    }
                                    // Replaces any info from an earlier load of the same category.
                                    infos.put(category, new CategoryInfo(category, attributes));
                                }
                                // Entries are requested only after all info is stored, since
                                // showCategories needs both.
                                api.getObjectCategory(objectId, consts, new idoitJsonApi.RequestFinishedCallback() {
                                    @Override
                                    public void ready(Exception error, String json) {
                                        if(failed(error, json, true)) return;
                                        try {
                                            showCategories(categories, new JSONArray(json));
                                        } catch(JSONException e) {
                                            failed(e, json, true);
                                        }
                                    }
                                });
                            } catch(JSONException e) {
                                failed(e, json, true);
                            }
                        }
                    });
                } catch(JSONException e) {
                    failed(e, json, true);
                }
            }
        });
    }

    /**
     * One head per category, then one row per attribute of a single-value category (empty values
     * when it has no entry yet) or one ObjectDetailListItemMulti per entry of a multi-value
     * category. An entry that refers to another object is an assignment: read-only, removable and
     * opening that object when tapped.
     */
    private void showCategories(ArrayList<ObjectDetailItemCategory> categories, JSONArray results) throws JSONException {
        // Maps each category constant to its entry array. optJSONArray gives null when a result is
        // not an array, and the category is then skipped below.
        HashMap<String, JSONArray> entries = new HashMap<>();
        for(int i = 0; i < results.length(); i++) {
            entries.put(results.getJSONObject(i).getString("id"), results.getJSONObject(i).optJSONArray("result"));
        }
        items.clear();
        for(ObjectDetailItemCategory category : categories) {
            CategoryInfo info = infos.get(category.mCategory);
            JSONArray list = entries.get(category.mCategory);
            // Categories without stored info or without an entry array are left out, head
            // included.
            if(info == null || list == null) continue;
            // A single-value category without an entry still gets empty rows, so it can be edited.
            if(category.mMultiValue == 0 && list.length() == 0) {
                category.mSubItems.addAll(createItems(info, null));
            }
            for(int i = 0; i < list.length(); i++) {
                ArrayList<ObjectDetailListItem> fields = createItems(info, list.getJSONObject(i));
                // For a single-value category, the fields of each entry are listed flat.
                if(category.mMultiValue == 0) {
                    category.mSubItems.addAll(fields);
                    continue;
                }
                // The entry id, used to update or archive exactly this entry.
                int entryId = list.getJSONObject(i).getInt("id");
                Integer related = null;
                // The first object row of the entry gives its related object; rows [text, object
                // 42, object 57] give 42.
                for(ObjectDetailListItem field : fields) {
                    if(related == null && field instanceof ObjectDetailListItemObject)
                        related = ((ObjectDetailListItemObject) field).mRelatedObjectId;
                }
                // An entry with a related object is built with the extra flag true; otherwise it
                // is a plain entry.
                category.mSubItems.add(related == null
                        ? new ObjectDetailListItemMulti(category.mCategory, fields, entryId)
                        : new ObjectDetailListItemMulti(category.mCategory, fields, entryId, related, true));
            }
            // The head holds the same sub-item list that follows it in items.
            items.add(new ObjectDetailListItemHead(category.mCategory, category.mHeaderText, category.mMultiValue != 0, category.mSubItems));
            items.addAll(category.mSubItems);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * One row per attribute, of the class its type calls for. Values of dialog and object fields
     * are {"id", "title"} objects, arrays of them for fields that take several values. A null entry
     * gives empty rows.
     */
    private ArrayList<ObjectDetailListItem> createItems(CategoryInfo info, JSONObject entry) {
        ArrayList<ObjectDetailListItem> fields = new ArrayList<>();
        for(CategoryInfoAttribute a : info.mAttributes) {
            // opt gives null for a missing key, so absent fields show like empty ones.
            Object value = entry == null ? null : entry.opt(a.mKey);
            // Empty defaults let the lookups below run for any value type.
            JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            JSONArray list = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
            // {"id":3,"title":"Room 1"} gives the text "Room 1" and id 3; "abc" gives "abc" and id
            // null; JSON null gives "".
            String text = value == null || value == JSONObject.NULL || value instanceof JSONArray ? ""
                    : value instanceof JSONObject ? object.optString("title") : value.toString();
            Integer id = object.has("id") ? object.optInt("id") : null;
            ArrayList<Integer> ids = new ArrayList<>();
            // An array gives its ids and a comma-joined text:
            // [{"id":1,"title":"A"},{"id":2,"title":"B"}] gives ids [1, 2] and "A, B".
            for(int i = 0; i < list.length(); i++) {
                ids.add(list.optJSONObject(i).optInt("id"));
                text += (i > 0 ? ", " : "") + list.optJSONObject(i).optString("title");
            }
            // Only the text "true", in any case, marks a field that takes several values; an empty
            // extra means one value.
            boolean multi = Boolean.parseBoolean(a.mExtra);
            switch(a.mType) {
                case "date":
                    fields.add(new ObjectDetailListItemDate(info.mConst, a.mKey, a.mTitle, text));
                    break;
                case "dialog":
                case "dialog_plus":
                    // dialog and dialog_plus share one row type, and the several-values flag picks
                    // the multi variant.
                    fields.add(multi ? new ObjectDetailListItemDialogMulti(info.mConst, a.mKey, a.mTitle, text, ids)
                            : new ObjectDetailListItemDialog(info.mConst, a.mKey, a.mTitle, text, id, false));
                    break;
                case "object_browser":
                    fields.add(multi ? new ObjectDetailListItemObjectMulti(info.mConst, a.mKey, a.mTitle, text, ids, ids)
                            : new ObjectDetailListItemObject(info.mConst, a.mKey, a.mTitle, text, id, id));
                    break;
                case "commentary":
                    fields.add(new ObjectDetailListItemHtml(info.mConst, ObjectDetailListItemHtml.stripHtml(text)));
                    break;
                case "image":
                    fields.add(new ObjectDetailListItemImage(info.mConst, text, a.mTitle));
                    break;
                case "hr":
                    fields.add(new ObjectDetailListItemSeparator());
                    break;
                // Any other type, plain text included, becomes a text row.
                default:
                    fields.add(new ObjectDetailListItemText(info.mConst, a.mKey, a.mTitle, text));
            }
        }
        return fields;
    }

    /**
     * Outside edit mode a row that refers to another object opens it. In edit mode the row's icon
     * acts: add on a multi-value head, remove on a read-only entry, edit on other rows.
     */
    private void onItemTapped(ObjectDetailListItem item) {
        // Single object rows and assignment entries carry a related object; every other row gives
        // null.
        Integer related = item instanceof ObjectDetailListItemObject ? ((ObjectDetailListItemObject) item).mRelatedObjectId
                : item instanceof ObjectDetailListItemMulti ? ((ObjectDetailListItemMulti) item).mRelatedObjectId : null;
        if(!editMode) {
            // Outside edit mode, only rows with a related object react.
            if(related != null) MainActivity.openViewActivity(this, related.toString(), true, 0, 0);
        } else if(item instanceof ObjectDetailListItemHead) {
            // Only heads of multi-value categories add an entry: create is set, entryId is -1, and
            // the rows are fresh empty ones built from the category's info.
            if(((ObjectDetailListItemHead) item).mIsMultiValueCategory)
                editDialog(item.mCategory, -1, true, createItems(infos.get(item.mCategory), null));
        } else if(item instanceof ObjectDetailListItemMulti) {
            final ObjectDetailListItemMulti entry = (ObjectDetailListItemMulti) item;
            // An editable entry opens the dialog with its own rows and id.
            if(!entry.mReadOnly) {
                editDialog(entry.mCategory, entry.mAssignmentId, false, entry.mItems);
                return;
            }
            // A read-only entry can only be removed, after confirmation, by archiving it and
            // reloading.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.remove_entry_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            api.archiveObjectCategory(objectId, entry.mCategory, entry.mAssignmentId, reload);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else if(item instanceof ObjectDetailListItemText) {
            // A single row is edited alone; entryId -1 makes the save update the single-value
            // category.
            editDialog(item.mCategory, -1, false, Collections.singletonList(item));
        }
    }

    /**
     * One input per field: a spinner of the server's values for a dialog field (accounts matching
     * a line of accounts-hide-pattern left out), check boxes for a multi-value dialog field, a text
     * box otherwise (object references as their ids, separated by commas). OK creates the entry,
     * or updates entry entryId of a multi-value category, or with entryId -1 the single-value
     * category.
     */
    private void editDialog(final String category, final int entryId, final boolean create, List<ObjectDetailListItem> fields) {
        // Each input is paired with its field, so OK can read the values back by type.
        final ArrayList<InputViewReference> inputs = new ArrayList<>();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels.
        layout.setPadding(48, 24, 48, 0);
        for(ObjectDetailListItem item : fields) {
            // Rows that are not text rows get no input.
            if(!(item instanceof ObjectDetailListItemText)) continue;
            final ObjectDetailListItemText field = (ObjectDetailListItemText) item;
            TextView label = new TextView(this);
            label.setText(field.mTitle);
            layout.addView(label);
            final View view;
            if(field instanceof ObjectDetailListItemDialog || field instanceof ObjectDetailListItemDialogMulti) {
                view = field instanceof ObjectDetailListItemDialog ? new Spinner(this) : new LinearLayout(this);
                // The values arrive after the dialog is shown; until then the spinner or box list
                // stays empty.
                api.getDialogItems(category, field.mKey, new idoitJsonApi.RequestFinishedCallback() {
                    @Override
                    public void ready(Exception error, String json) {
                        // A failed lookup shows its error but keeps the screen open.
                        if(failed(error, json, false)) return;
                        try {
                            // Each line is a regular expression matched against an option's whole
                            // text.
                            String[] hide = preferences.getString("accounts-hide-pattern",
                                    getResources().getString(R.string.default_hide_accounts_pattern)).split("\n");
                            JSONArray values = new JSONObject(json).getJSONArray("result");
                            ArrayList<StringValueItem> options = new ArrayList<>();
                            // The leading "-" option with an empty key lets a dialog field be
                            // cleared.
                            options.add(new StringValueItem("", "-"));
                            for(int i = 0; i < values.length(); i++) {
                                StringValueItem option = new StringValueItem(values.getJSONObject(i).getString("id"), values.getJSONObject(i).getString("title"));
                                boolean hidden = false;
                                for(String pattern : hide)
                                    hidden |= (category + ":" + field.mKey).equals("C__CATG__ACCOUNTING:account") && option.toString().matches(pattern);
                                if(hidden) continue;
                                options.add(option);
                                if(view instanceof LinearLayout) {
                                    CheckBox box = new CheckBox(ViewActivity.this);
                                    box.setText(option.toString());
                                    box.setTag(Integer.valueOf(option.getKey()));
                                    // A box is checked when the field's current ids contain this
                                    // option's id.
                                    box.setChecked(((ObjectDetailListItemDialogMulti) field).mValues.contains(box.getTag()));
                                    ((LinearLayout) view).addView(box);
                                }
                            }
                            if(view instanceof Spinner) {
                                ((Spinner) view).setAdapter(new OptionListAdapter(ViewActivity.this, R.layout.item_spinner, options));
                                for(int i = 0; i < options.size(); i++) {
                                    // Selects the option whose key equals the current value. A
                                    // null value gives "null", which matches no key, so the first
                                    // option "-" stays selected.
                                    if(options.get(i).getKey().equals(String.valueOf(((ObjectDetailListItemDialog) field).mValue)))
                                        ((Spinner) view).setSelection(i);
                                }
                            }
                        } catch(JSONException e) {
                            failed(e, json, false);
                        }
                    }
                });
            } else {
                // Plain text rows start from the text they show.
                String text = field.mText;
                // Object references are edited as their ids, for example 42.
                if(field instanceof ObjectDetailListItemObject) text = ((ObjectDetailListItemObject) field).mValue == null ? "" : ((ObjectDetailListItemObject) field).mValue.toString();
                // Several references are joined, so [3, 7] shows as "3, 7".
                if(field instanceof ObjectDetailListItemObjectMulti) text = TextUtils.join(", ", ((ObjectDetailListItemObjectMulti) field).mValues);
                view = new EditText(this);
                ((EditText) view).setText(text);
            }
            layout.addView(view);
            inputs.add(new InputViewReference(field, view));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(scrollView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        // The title comes from the head of the same category in the list.
        for(ObjectDetailListItem item : items) {
            if(item instanceof ObjectDetailListItemHead && item.mCategory.equals(category))
                builder.setTitle(((ObjectDetailListItemHead) item).mTitle);
        }
        final AlertDialog dialog = builder.show();
        // Set after show, so that a wrong input keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<StringValueItem> payload = new ArrayList<>();
                for(InputViewReference input : inputs) {
                    String key = ((ObjectDetailListItemText) input.mField).mKey;
                    if(input.mView instanceof Spinner) {
                        // Left out while the server's values have not arrived.
                        StringValueItem selected = (StringValueItem) ((Spinner) input.mView).getSelectedItem();
                        if(selected != null) payload.add(new StringValueItem(key, selected.getKey()));
                    } else if(input.mView instanceof LinearLayout) {
                        LinearLayout boxes = (LinearLayout) input.mView;
                        ArrayList<Integer> ids = new ArrayList<>();
                        for(int i = 0; i < boxes.getChildCount(); i++) {
                            if(((CheckBox) boxes.getChildAt(i)).isChecked()) ids.add((Integer) boxes.getChildAt(i).getTag());
                        }
                        // A box list is sent only once it has been filled; a filled list with
                        // nothing checked sends an empty id list, which clears the field.
                        if(boxes.getChildCount() > 0) payload.add(new StringIntArrayItem(key, ids));
                    } else {
                        String text = ((EditText) input.mView).getText().toString();
                        try {
                            if(input.mField instanceof ObjectDetailListItemObjectMulti) {
                                ArrayList<Integer> ids = new ArrayList<>();
                                // "3, 7," gives [3, 7]; "3, x" throws NumberFormatException, shows
                                // the warning and keeps the dialog open.
                                for(String id : text.split(",")) {
                                    if(!id.trim().equals("")) ids.add(Integer.valueOf(id.trim()));
                                }
                                payload.add(new StringIntArrayItem(key, ids));
                                continue;
                            }
                            // A non-empty date is parsed and reformatted, so it is sent in
                            // formatDate's form; an empty date is sent empty.
                            if(input.mField instanceof ObjectDetailListItemDate && !text.equals(""))
                                text = ObjectDetailListItemDate.formatDate(ObjectDetailListItemDate.parseDate(text));
                        } catch(ParseException | NumberFormatException e) {
                            ItInventoryDialog.show(ViewActivity.this, getResources().getString(R.string.invalid_input), text,
                                    ItInventoryDialog.Icon.WARN, false);
                            return;
                        }
                        payload.add(new StringValueItem(key, text));
                    }
                }
                // Reached only after every input passed, because an invalid value returns earlier
                // with the dialog still open.
                dialog.dismiss();
                // Three cases: a new entry, the single-value category (entryId -1), or entry
                // entryId of a multi-value category.
                if(create) api.createObjectCategory(objectId, category, payload, reload);
                else if(entryId == -1) api.updateObjectCategory(objectId, category, payload, true, reload);
                else api.updateObjectCategory(objectId, category, entryId, payload, true, reload);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view, menu);
        return true;
    }

    /**
     * Edit mode toggles only while the feature is unlocked; otherwise the locked dialog offers
     * "More", which opens the about screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.action_edit_mode) return super.onOptionsItemSelected(item);
        // Checked on every tap, so an unlock redeemed since the screen opened counts.
        FeatureCheck fc = new FeatureCheck(this);
        fc.init();
        if(fc.isUnlocked(FeatureCheck.FEATURE_EDITMODE)) {
            editMode = !editMode;
            item.setChecked(editMode);
            // The adapter is told the new mode so its rows can change.
            adapter.setEditMode(editMode);
        } else {
            MainActivity.dialogInApp(this, getResources().getString(R.string.feature_locked), getResources().getString(R.string.editmode_locked_text));
        }
        return true;
    }

    /**
     * Shows the error dialog of a failed request; with finish, its OK closes the screen.
     */
    boolean failed(Exception error, String response, boolean finish) {
        // The dialog's title is the exception message and its body the raw response.
        if(error != null) ItInventoryDialog.show(this, error.getMessage(), response, ItInventoryDialog.Icon.ERROR, finish);
        // Returns true exactly when there was an error, so callers stop their step.
        return error != null;
    }

    private void notFound(String search) {
        // A missing object always closes the screen after the dialog.
        ItInventoryDialog.show(this, getResources().getString(R.string.object_not_found), search, ItInventoryDialog.Icon.ERROR, true);
    }

    /**
     * The current time as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentTimestamp() {
        return ObjectDetailListItemDate.formatDate(null);
    }
}
