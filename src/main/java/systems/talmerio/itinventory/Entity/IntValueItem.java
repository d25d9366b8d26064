package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value item usable as a CharSequence. All CharSequence methods delegate to toString(), so a
 * null value behaves as an empty sequence.
 */
public class IntValueItem implements CharSequence {

    public boolean checked;
    private Integer key;
    private Object value;


    /**
     * Constructor
     *
     * @param key   Integer key
     * @param value Optional object containing value
     */
    public IntValueItem(Integer key, Object value) {
        this.key = key;
        this.value = value;
    }


    /**
     * Constructor with checked status
     *
     * @param key     Integer key
     * @param value   Optional object containing value
     * @param checked Checkbox status
     */
    public IntValueItem(Integer key, Object value, boolean checked) {
        this.key = key;
        this.value = value;
        this.checked = checked;
    }


    public Integer getKey() {
        return key;
    }


    //----- START CHARSEQUENCE
    public int length() {
        return toString().length();
    }

    public char charAt(int index) {
        return toString().charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }
    //----- END CHARSEQUENCE


    //----- START STRING
    public String toString() {
        // A null value renders as "", so length() is 0 and charAt() throws for any index.
        if (value == null) {
            return "";
        }
        return value.toString();
    }
    //----- END STRING


    public static ArrayList<IntValueItem> getFiltered(List<IntValueItem> originalList, String filter) {
        // Case-insensitive substring filter. An empty filter returns every item, and a null-valued
        // item never matches a non-empty filter. The filter must not be null.
        ArrayList<IntValueItem> filtered = new ArrayList<IntValueItem>();
        for (IntValueItem item : originalList) {
            if (filter.equals("") || item.toString().toUpperCase().contains(filter.toUpperCase())) {
                filtered.add(item);
            }
        }

        return filtered;
    }

}
