/*
 * Carries an integer id, a title and a three-state Boolean status, and lets Android pass it
 * between components as a Parcel: writeToParcel stores the id, the title and a coded int, and the
 * Parcel constructor reads them back in that same order.
 */
package systems.talmerio.itinventory.Entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BatchModeItem implements Parcelable {

    public int id;
    public String title;
    /**
     * The public constructor leaves this null; null, false and true are the three states the
     * parcel code keeps apart.
     */
    public Boolean status;


    /**
     * Constructor
     */
    public BatchModeItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    //----- START PARCELABLE
    public static final Parcelable.Creator<BatchModeItem> CREATOR = new Parcelable.Creator<BatchModeItem>() {

        @Override
        public BatchModeItem createFromParcel(Parcel parcel) {
            return new BatchModeItem(parcel);
        }

        @Override
        public BatchModeItem[] newArray(int i) {
            return new BatchModeItem[i];
        }
    };

    BatchModeItem(Parcel pc) {
        id = pc.readInt();
        title = pc.readString();

        // Nullable boolean status
        int status_parc = pc.readInt();
        // Codes 0, 1 and 2 map back to null, false and true; any other int leaves status at its
        // default of null.
        if (status_parc == 0) {
            status = null;
        } else if (status_parc == 1) {
            status = false;
        } else if (status_parc == 2) {
            status = true;
        }
    }

    @Override
    public void writeToParcel(Parcel pc, int i) {
        pc.writeInt(id);
        pc.writeString(title);

        // Nullable boolean status
        int status_parc = 0;
        if (status != null && status == false) {
            status_parc = 1;
        } else if (status != null && status == true) {
            status_parc = 2;
        }
        pc.writeInt(status_parc);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    //----- END PARCELABLE
}
