/*
 * Plain holder of one category attribute's key, title, type and extra string, stored unchanged by
 * the constructor.
 */
package systems.talmerio.itinventory.Entity;

public class CategoryInfoAttribute {
    public String mKey;
    public String mTitle;
    public String mType;
    public String mExtra;

    public CategoryInfoAttribute(String key, String title, String type, String extra){
        mKey = key;
        mTitle = title;
        mType = type;
        mExtra = extra;
    }
}
