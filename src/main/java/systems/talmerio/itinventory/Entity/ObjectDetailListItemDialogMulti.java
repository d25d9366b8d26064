/*
 * Text detail item that also holds a list of Integer values, kept as the list passed in.
 */
package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;

public class ObjectDetailListItemDialogMulti extends ObjectDetailListItemText {

    public ArrayList<Integer> mValues;

    public ObjectDetailListItemDialogMulti(String category, String key, String title, String text, ArrayList<Integer> values) {
        super(category, key, title, text);
        mValues = values;
    }
}
