/*
 * Mutable holder tying a value to its category and field name, plus a flag marking it as a
 * counting field; all four fields are public.
 */
package systems.talmerio.itinventory.Entity;

public class WorkflowCustomField {
    public String mCategory;
    public String mField;
    public String mValue;
    public boolean mIsCountingField;

    public WorkflowCustomField(String category, String field, String value, boolean isCountingField) {
        mCategory = category;
        mField = field;
        mValue = value;
        mIsCountingField = isCountingField;
    }
}
