/*
 * Holds a category constant string together with the list of attribute descriptions for it, both
 * stored as given.
 */
package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;

public class CategoryInfo {

    public String mConst;
    public ArrayList<CategoryInfoAttribute> mAttributes;

    public CategoryInfo(String aConst, ArrayList<CategoryInfoAttribute> attributes) {
        mConst = aConst;
        mAttributes = attributes;
    }


}
