/*
 * Key-value pair with a String key and any Object value, whose string form is the value's text;
 * getFiltered selects items by that text.
 */
package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;
import java.util.List;

public class StringValueItem {
    private String key;
    private Object value;


    /**
     * Constructor
     *
     * @param key   String key
     * @param value Optional object containing value
     */
    public StringValueItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }


    public Object getValue() {
        return value;
    }

    //----- START STRING
    public String toString() {
        // A null value shows as an empty string, so filtering never calls toString on null.
        if (value == null) {
            return "";
        }
        return value.toString();
    }
    //----- END STRING


    public static ArrayList<StringValueItem> getFiltered(List<StringValueItem> originalList, String filter) {
        ArrayList<StringValueItem> filtered = new ArrayList<StringValueItem>();
        for (StringValueItem item : originalList) {
            // An empty filter keeps every item; otherwise the match is a case-insensitive
            // substring test, so filter "lap" keeps "Laptop" but not "Phone".
            if (filter.equals("") || item.toString().toUpperCase().contains(filter.toUpperCase())) {
                filtered.add(item);
            }
        }

        return filtered;
    }

}
