/*
 * Text detail item for several linked objects, holding a list of Integer values and a list of
 * related object ids, both as passed in.
 */
package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;

public class ObjectDetailListItemObjectMulti extends ObjectDetailListItemText {

    public ArrayList<Integer> mValues;
    public ArrayList<Integer> mRelatedObjectIds;

    public ObjectDetailListItemObjectMulti(String category, String key, String title, String text, ArrayList<Integer> values, ArrayList<Integer> related_object_ids) {
        super(category, key, title, text);
        mValues = values;
        mRelatedObjectIds = related_object_ids;
    }
}
