/*
 * Text detail item that also carries an Integer value and a yes/no flag. Only the second
 * constructor sets the inherited read-only flag, and it takes readOnly before yes_no, so swapping
 * those two boolean arguments still compiles.
 */
package systems.talmerio.itinventory.Entity;

public class ObjectDetailListItemDialog extends ObjectDetailListItemText {
    public Integer mValue;
    public boolean mYesNo;

    public ObjectDetailListItemDialog(String category, String key, String title, String text, Integer value, boolean yes_no) {
        super(category, key, title, text);
        mValue = value;
        mYesNo = yes_no;
    }


    public ObjectDetailListItemDialog(String category, String key, String title, String text, Integer value, boolean readOnly, boolean yes_no) {
        super(category, key, title, text);
        mValue = value;
        mReadOnly = readOnly;
        mYesNo = yes_no;
    }
}
