/*
 * Pairs a detail list field with an Android View, keeping both references as given.
 */
package systems.talmerio.itinventory.Entity;

import android.view.View;

public class InputViewReference {

    public ObjectDetailListItem mField;
    public View mView;

    public InputViewReference(ObjectDetailListItem field, View view) {
        mField = field;
        mView = view;
    }
}
