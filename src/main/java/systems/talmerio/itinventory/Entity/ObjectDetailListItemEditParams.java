/*
 * Bundles an entry flag with category and field constants and optional ids, so that a list item
 * carries what is needed to edit it. ObjectDetailListAdapter reads only mFlag, to choose which
 * icon a row shows in edit mode.
 */
package systems.talmerio.itinventory.Entity;

/**
 * Meta information for ObjectDetailListItem that is used to provide the required data to edit the list item
 */
public class ObjectDetailListItemEditParams {

    /**
     * Both ids stay at -1 unless the five-argument constructor is used.
     */
    public int mAssignmentId = -1;
    public int mRelatedObjectId = -1;
    public ObjectDetailItemAttribute.ENTRY_FLAG mFlag;
    public String mCategoryConst;
    public String mFieldConst;


    public ObjectDetailListItemEditParams(ObjectDetailItemAttribute.ENTRY_FLAG flag, int assignmentId, int relatedObjectId,  String categoryConst, String fieldConst) {
        this.mFlag = flag;
        this.mAssignmentId = assignmentId;
        this.mRelatedObjectId = relatedObjectId;
        this.mCategoryConst = categoryConst;
        this.mFieldConst = fieldConst;
    }

    /**
     * With this constructor mFieldConst stays null and both ids stay at -1.
     */
    public ObjectDetailListItemEditParams(ObjectDetailItemAttribute.ENTRY_FLAG flag, String categoryConst) {
        this.mFlag = flag;
        this.mCategoryConst = categoryConst;
    }

    public ObjectDetailListItemEditParams(ObjectDetailItemAttribute.ENTRY_FLAG flag, String categoryConst, String fieldConst) {
        this.mFlag = flag;
        this.mCategoryConst = categoryConst;
        this.mFieldConst = fieldConst;
    }
}
