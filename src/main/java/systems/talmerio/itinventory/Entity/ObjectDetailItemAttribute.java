/*
 * Holds one attribute entry: an ENTRY_FLAG saying how it may be edited, plus a key, title and
 * value, and optional assignment and related-object ids. The three constructors set progressively
 * more of these fields.
 */
package systems.talmerio.itinventory.Entity;

public class ObjectDetailItemAttribute {
    public enum ENTRY_FLAG {TEXT, READONLY, DIALOG, MULTIVALUE, IMAGE};

    public ENTRY_FLAG mFlag;
    public String mKey;
    public String mTitle;
    public String mValue;
    /**
     * Both ids stay at -1 unless a constructor sets them. The four-argument form leaves both at
     * -1, and the five-argument form sets only mAssignmentId.
     */
    public int mAssignmentId = -1;
    public int mRelatedObjectId = -1;

    public ObjectDetailItemAttribute(ENTRY_FLAG flag, String key, String title, String value) {
        this.mFlag = flag;
        this.mKey = key;
        this.mTitle = title;
        this.mValue = value;
    }

    public ObjectDetailItemAttribute(ENTRY_FLAG flag, String key, String title, String value, int assignmentId) {
        this.mFlag = flag;
        this.mKey = key;
        this.mTitle = title;
        this.mValue = value;
        this.mAssignmentId = assignmentId;
    }

    public ObjectDetailItemAttribute(ENTRY_FLAG flag, String key, String title, String value, int assignmentId, int relatedObjectId) {
        this.mFlag = flag;
        this.mKey = key;
        this.mTitle = title;
        this.mValue = value;
        this.mAssignmentId = assignmentId;
        this.mRelatedObjectId = relatedObjectId;
    }
}
