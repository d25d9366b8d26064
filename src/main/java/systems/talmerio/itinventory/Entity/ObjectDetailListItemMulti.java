/*
 * Detail entry for one assignment in a multi-value category, grouping its sub-items with the
 * assignment id and, optionally, a related object id and a read-only flag.
 */
package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;

public class ObjectDetailListItemMulti extends ObjectDetailListItem {

    /**
     * Stays false unless a constructor that takes readOnly sets it.
     */
    public boolean mReadOnly = false;
    public ArrayList<ObjectDetailListItem> mItems;
    public int mAssignmentId;
    /**
     * Stays null unless the five-argument constructor is used, which boxes the int it is given.
     */
    public Integer mRelatedObjectId;


    public ObjectDetailListItemMulti(String category, ArrayList<ObjectDetailListItem> items, int assignment_id) {
        mCategory = category;
        mItems = items;
        mAssignmentId = assignment_id;
    }

    public ObjectDetailListItemMulti(String category, ArrayList<ObjectDetailListItem> items, int assignment_id, int related_object_id, boolean readOnly) {
        mCategory = category;
        mItems = items;
        mAssignmentId = assignment_id;
        mRelatedObjectId = related_object_id;
        mReadOnly = readOnly;
    }

    public ObjectDetailListItemMulti(String category, ArrayList<ObjectDetailListItem> items, int assignment_id, boolean readOnly) {
        mCategory = category;
        mItems = items;
        mAssignmentId = assignment_id;
        mReadOnly = readOnly;
    }
}
