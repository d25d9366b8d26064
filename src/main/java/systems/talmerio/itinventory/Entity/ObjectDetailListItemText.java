/*
 * Base for editable detail entries, holding category, key, title, text and a read-only flag; the
 * constructors differ only in how many of these they set, leaving the rest null or false.
 */
package systems.talmerio.itinventory.Entity;

public class ObjectDetailListItemText extends ObjectDetailListItem {

    public String mKey;
    public String mTitle;
    public String mText;
    public boolean mReadOnly;

    public ObjectDetailListItemText(String category, String key) {
        mCategory = category;
        mKey = key;
    }

    public ObjectDetailListItemText(String category, String key, String title, String text) {
        mCategory = category;
        mKey = key;
        mTitle = title;
        mText = text;
    }

    public ObjectDetailListItemText(String category, String key, String title, String text, boolean readOnly) {
        mCategory = category;
        mKey = key;
        mTitle = title;
        mText = text;
        mReadOnly = readOnly;
    }
}
