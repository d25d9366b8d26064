/*
 * Describes a set of updates to apply to one inventory object and applies them through the API
 * object. Each setX flag decides whether its valueX string is sent; executeWorkflow walks the
 * flags in a fixed order, making one update or create call per enabled step and then one update
 * call per custom field. The class is Parcelable so a workflow can pass between Android
 * components, and the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. If the API's request queue is empty after all steps, executeWorkflow reports
 * completion through the queue's finished listener itself.
 */
package systems.talmerio.itinventory.Entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import systems.talmerio.itinventory.R;
import systems.talmerio.itinventory.ViewActivity;
import systems.talmerio.itinventory.idoitJsonApi;

public class Workflow implements Parcelable {

    public int id;
    public String title;

    /**
     * When true, executeWorkflow writes the current timestamp, and optionally the user name, into
     * the category the caller names.
     */
    public boolean setInventoryDone;

    /**
     * Each flag enables the matching step in executeWorkflow; that step reads the value field of
     * the same name.
     */
    public boolean setCategory;
    public boolean setPurpose;
    public boolean setCmdbStatus;
    public boolean setDescription;
    public boolean setAccount;
    public boolean setLocation;
    public boolean setContact;
    public boolean setWorkplace;

    /**
     * Held as strings; all but valueDescription are parsed as integers when the workflow runs, and
     * a value that does not parse is sent as null.
     */
    public String valueCategory;
    public String valuePurpose;
    public String valueCmdbStatus;
    public String valueDescription;
    public String valueAccount;
    public String valueLocation;
    public String valueContact;
    public String valueWorkplace;

    /**
     * Starts empty so the Parcel constructor can append to it; the main constructor replaces it
     * with the caller's list.
     */
    public ArrayList<WorkflowCustomField> mAdditionalFields = new ArrayList<>();

    public boolean mAskForLocation;
    public boolean mAskForWorkplace;



    /**
     * Constructor
     */
    public Workflow(
            int id,
            String title,
            boolean setInventoryDone,
            boolean setCategory,
            boolean setPurpose,
            boolean setCmdbStatus,
            boolean setDescription,
            boolean setAccount,
            boolean setLocation,
            boolean setContact,
            boolean setWorkplace,
            String valueCategory,
            String valuePurpose,
            String valueCmdbStatus,
            String valueDescription,
            String valueAccount,
            String valueLocation,
            String valueContact,
            String valueWorkplace,
            ArrayList<WorkflowCustomField> additionalFields,
            boolean askForLocation,
            boolean askForWorkplace
    ) {
        this.id = id;
        this.title = title;
        this.setInventoryDone= setInventoryDone;
        this.setCategory = setCategory;
        this.setPurpose = setPurpose;
        this.setCmdbStatus = setCmdbStatus;
        this.setDescription = setDescription;
        this.setAccount = setAccount;
        this.setLocation = setLocation;
        this.setContact = setContact;
        this.setWorkplace = setWorkplace;
        this.valueCategory = valueCategory;
        this.valuePurpose = valuePurpose;
        this.valueCmdbStatus = valueCmdbStatus;
        this.valueDescription = valueDescription;
        this.valueAccount = valueAccount;
        this.valueLocation = valueLocation;
        this.valueContact = valueContact;
        this.valueWorkplace = valueWorkplace;
        this.mAdditionalFields = additionalFields;
        this.mAskForLocation = askForLocation;
        this.mAskForWorkplace = askForWorkplace;
    }


    /**
     * Executes the workflow on a object
     *
     * @param objectId Object id to perform the workflow on
     */
    public void executeWorkflow(Context context, idoitJsonApi idoitapi, int objectId, String category, String timestampKey, String usernameKey) {
        // Set inventory timestamp and user
        if (this.setInventoryDone && !category.equals("") && !timestampKey.equals("") && objectId > 0) {
            // This step runs only if the flag is set, category and timestampKey are non-empty and
            // objectId is positive; it sends one update with the timestamp and, when usernameKey
            // is non-empty, the API's user name.
            ArrayList<StringValueItem> values = new ArrayList<>();

            values.add(new StringValueItem(timestampKey, ViewActivity.getCurrentTimestamp()));

            if (!usernameKey.equals("")) {
                values.add(new StringValueItem(usernameKey, idoitapi.getUsername()));
            }

            idoitapi.updateObjectCategory(objectId, category, values, false, null);
        }

        // Update "category"
        if (this.setCategory) {
            // Starts null so a valueCategory that is not an integer, such as empty text, is sent
            // as null; "12" would be sent as 12.
            Integer id_parsed = null;
            try {
                id_parsed = Integer.parseInt(this.valueCategory);
            } catch (NumberFormatException e) {}

            ArrayList<StringValueItem> values = new ArrayList<>();
            // Each global field goes out in its own update call, so enabling category, purpose,
            // cmdb status and description makes four separate update calls on C__CATG__GLOBAL.
            values.add(new StringValueItem("category", id_parsed));
            idoitapi.updateObjectCategory(objectId, "C__CATG__GLOBAL", values, true, null);
        }

        // Update "purpose"
        if (this.setPurpose) {
            Integer id_parsed = null;
            try {
                id_parsed = Integer.parseInt(this.valuePurpose);
            } catch (NumberFormatException e) {}

            ArrayList<StringValueItem> values = new ArrayList<>();
            values.add(new StringValueItem("purpose", id_parsed));
            idoitapi.updateObjectCategory(objectId, "C__CATG__GLOBAL", values, true, null);
        }

        // Update "cmdb status"
        if (this.setCmdbStatus) {
            Integer id_parsed = null;
            try {
                id_parsed = Integer.parseInt(this.valueCmdbStatus);
            } catch (NumberFormatException e) {}

            ArrayList<StringValueItem> values = new ArrayList<>();
            values.add(new StringValueItem("cmdb_status", id_parsed));
            // Category, purpose and location pass true as the fourth argument; this call and the
            // other update calls pass false.
            idoitapi.updateObjectCategory(objectId, "C__CATG__GLOBAL", values, false, null);
        }

        // Update "description"
        if (this.setDescription) {
            ArrayList<StringValueItem> values = new ArrayList<>();
            // The description is the one value sent as the raw string, without integer parsing.
            values.add(new StringValueItem("description", this.valueDescription));
            idoitapi.updateObjectCategory(objectId, "C__CATG__GLOBAL", values, false, null);
        }

        // Update "account"
        if (this.setAccount) {
            Integer id_parsed = null;
            try {
                id_parsed = Integer.parseInt(this.valueAccount);
            } catch (NumberFormatException e) {}

            ArrayList<StringValueItem> values = new ArrayList<>();
            values.add(new StringValueItem("account", id_parsed));
            // The account goes to C__CATG__ACCOUNTING rather than the global category.
            idoitapi.updateObjectCategory(objectId, "C__CATG__ACCOUNTING", values, false, null);
        }

        // Update / create category "location"
        if (this.setLocation) {
            Integer id_parsed = null;
            try {
                id_parsed = Integer.parseInt(this.valueLocation);
            } catch (NumberFormatException e) {}

            ArrayList<StringValueItem> values = new ArrayList<>();
            // The location id is sent under the key parent in C__CATG__LOCATION.
            values.add(new StringValueItem("parent", id_parsed));
            idoitapi.updateObjectCategory(objectId, "C__CATG__LOCATION", values, true, null);
        }

        // create category "contact"
        if (this.setContact) {
            Integer id_parsed = null;
            try {
                id_parsed = Integer.parseInt(this.valueContact);
            } catch (NumberFormatException e) {}

            List<StringValueItem> values = new ArrayList<>();
            values.add(new StringValueItem("contact", id_parsed));
            values.add(new StringValueItem("primary", 1));
            // Contact and workplace use createObjectCategory instead of an update; the contact
            // entry is sent with primary set to 1 alongside the parsed contact id.
            idoitapi.createObjectCategory(objectId, "C__CATG__CONTACT", values, null);
        }

        // create category "assigned workstation"
        if (this.setWorkplace) {
            Integer id_parsed = null;
            try {
                id_parsed = Integer.parseInt(this.valueWorkplace);
            } catch (NumberFormatException e) {}

            List<StringValueItem> values = new ArrayList<>();
            values.add(new StringValueItem("parent", id_parsed));
            // The workplace id is sent under the key parent in C__CATG__ASSIGNED_WORKSTATION.
            idoitapi.createObjectCategory(objectId, "C__CATG__ASSIGNED_WORKSTATION", values, null);
        }

        // Custom fields
        for(WorkflowCustomField field : this.mAdditionalFields) {
            // update corresponding category with data
            List<StringValueItem> values = new ArrayList<>();
            // Each custom field sends its value string unparsed under its own field key and
            // category, with one call per field in list order.
            values.add(new StringValueItem(field.mField, field.mValue));
            idoitapi.updateObjectCategory(objectId, field.mCategory, values, false, null);
        }

        // if no request has been queued up, at least call done
        if (idoitapi.requestQueue.size() == 0 && idoitapi.getQueueFinishedListener() != null) {
            // When the queue is still empty at this point, as when every step is off and there are
            // no custom fields, the listener receives the workflow_empty string directly; without
            // a listener nothing is reported.
            idoitapi.getQueueFinishedListener().done(context.getString(R.string.workflow_empty));
        }
    }

    //----- START PARCELABLE
    public static final Parcelable.Creator<Workflow> CREATOR = new Parcelable.Creator<Workflow>() {

        @Override
        public Workflow createFromParcel(Parcel parcel) {
            return new Workflow(parcel);
        }

        @Override
        public Workflow[] newArray(int i) {
            return new Workflow[i];
        }
    };

    Workflow(Parcel pc) {
        // Reads in the same order writeToParcel writes: title, id, nine flag bytes, eight value
        // strings, the two ask flags as ints, then the custom fields.
        title = pc.readString();

        id = pc.readInt();

        // Each flag comes back from one byte, with any nonzero byte read as true, matching the 1
        // or 0 that writeToParcel writes.
        setInventoryDone = pc.readByte() != 0;
        setCategory = pc.readByte() != 0;
        setPurpose = pc.readByte() != 0;
        setCmdbStatus = pc.readByte() != 0;
        setDescription = pc.readByte() != 0;
        setAccount = pc.readByte() != 0;
        setLocation = pc.readByte() != 0;
        setContact = pc.readByte() != 0;
        setWorkplace = pc.readByte() != 0;

        valueCategory = pc.readString();
        valuePurpose = pc.readString();
        valueCmdbStatus = pc.readString();
        valueDescription = pc.readString();
        valueAccount = pc.readString();
        valueLocation = pc.readString();
        valueContact = pc.readString();
        valueWorkplace = pc.readString();

        // The ask flags are ints rather than bytes; changing the width on only one side would
        // shift every later read.
        mAskForLocation = pc.readInt() == 1;
        mAskForWorkplace = pc.readInt() == 1;

        // The custom fields follow their count, each as category, field, value and counting flag.
        for (int i = pc.readInt(); i > 0; i--) {
            // Java evaluates the four arguments left to right, so the reads consume each field's
            // entries in the order writeToParcel wrote them.
            mAdditionalFields.add(new WorkflowCustomField(pc.readString(), pc.readString(), pc.readString(), pc.readInt() == 1));
        }
    }

    @Override
    public void writeToParcel(Parcel pc, int i) {
        // Any field added or moved here must be added or moved at the same point in the Parcel
        // constructor, or every later value is read into the wrong field.
        pc.writeString(title);

        pc.writeInt(id);

        pc.writeByte((byte) (setInventoryDone ? 1 : 0));
        pc.writeByte((byte) (setCategory ? 1 : 0));
        pc.writeByte((byte) (setPurpose ? 1 : 0));
        pc.writeByte((byte) (setCmdbStatus ? 1 : 0));
        pc.writeByte((byte) (setDescription ? 1 : 0));
        pc.writeByte((byte) (setAccount ? 1 : 0));
        pc.writeByte((byte) (setLocation ? 1 : 0));
        pc.writeByte((byte) (setContact ? 1 : 0));
        pc.writeByte((byte) (setWorkplace ? 1 : 0));

        pc.writeString(valueCategory);
        pc.writeString(valuePurpose);
        pc.writeString(valueCmdbStatus);
        pc.writeString(valueDescription);
        pc.writeString(valueAccount);
        pc.writeString(valueLocation);
        pc.writeString(valueContact);
        pc.writeString(valueWorkplace);

        pc.writeInt(mAskForLocation ? 1 : 0);
        pc.writeInt(mAskForWorkplace ? 1 : 0);

        // The count goes first so the reader knows how many four-part entries follow; a count of
        // zero writes none.
        pc.writeInt(mAdditionalFields.size());
        for (WorkflowCustomField field : mAdditionalFields) {
            pc.writeString(field.mCategory);
            pc.writeString(field.mField);
            pc.writeString(field.mValue);
            pc.writeInt(field.mIsCountingField ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
    //----- END PARCELABLE
}
