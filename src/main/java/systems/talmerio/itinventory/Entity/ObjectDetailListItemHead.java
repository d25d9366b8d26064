/*
 * Heading entry for a category in the detail list, holding its title, whether the category is
 * multi-value, and the list of items under it.
 */
package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;

public class ObjectDetailListItemHead extends ObjectDetailListItem {
    public String mTitle;
    public boolean mIsMultiValueCategory;
    public ArrayList<ObjectDetailListItem> mItems;

    public ObjectDetailListItemHead(String category, String title, boolean is_multi_value_category, ArrayList<ObjectDetailListItem> items) {
        mCategory = category;
        mTitle = title;
        mIsMultiValueCategory = is_multi_value_category;
        mItems = items;
    }


}
