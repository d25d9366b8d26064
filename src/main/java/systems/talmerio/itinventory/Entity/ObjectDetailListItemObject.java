/*
 * Text detail item that points to another object: it adds an Integer value and a related object
 * id, and the second constructor also sets the inherited read-only flag.
 */
package systems.talmerio.itinventory.Entity;

public class ObjectDetailListItemObject extends ObjectDetailListItemText {
    public Integer mValue;
    public Integer mRelatedObjectId;

    public ObjectDetailListItemObject(String category, String key, String title, String text, Integer value, Integer related_object_id) {
        super(category, key, title, text);
        mValue = value;
        mRelatedObjectId = related_object_id;
    }


    public ObjectDetailListItemObject(String category, String key, String title, String text, Integer value, Integer related_object_id, boolean readOnly) {
        super(category, key, title, text);
        mValue = value;
        mRelatedObjectId = related_object_id;
        mReadOnly = readOnly;
    }
}
