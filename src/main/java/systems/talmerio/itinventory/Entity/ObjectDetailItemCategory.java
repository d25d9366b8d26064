/*
 * Groups a category name, a multi-value int, a header text and its list items, and supplies a
 * comparator that sorts such groups by a fixed list of category constants.
 */
package systems.talmerio.itinventory.Entity;

import java.util.ArrayList;
import java.util.Comparator;

public class ObjectDetailItemCategory {
    public String mCategory;
    public int mMultiValue;
    public String mHeaderText;
    public ArrayList<ObjectDetailListItem> mSubItems;

    public ObjectDetailItemCategory(String category, int multi_value, String header_text, ArrayList<ObjectDetailListItem> sub_items) {
        mCategory = category;
        mMultiValue = multi_value;
        mHeaderText = header_text;
        mSubItems = sub_items;
    }


    public static class ObjectDetailItemComparator implements Comparator<ObjectDetailItemCategory> {

        /**
         * Position in this array is the sort rank; a category not listed gets rank 99 and so sorts
         * after every listed one.
         */
        private static final String[] CATEGORY_ORDER = {
                "C__CATG__GLOBAL",
                "C__CATG__LOCATION",
                "C__CATG__CONTACT",
                "C__CATG__ACCOUNTING",
                "C__CATG__IP",
                "C__CATG__MODEL",
                "C__CATG__OPERATING_SYSTEM",
                "C__CATG__APPLICATION",
                "C__CATGS__RELATION",
        };

        @Override
        public int compare(ObjectDetailItemCategory left, ObjectDetailItemCategory right) {
            int left_idx = 99;
            int right_idx = 99;
            for (int i = 0; i < CATEGORY_ORDER.length; i++) {
                if (left.mCategory.equals(CATEGORY_ORDER[i])) {
                    left_idx = i;
                }
                if (right.mCategory.equals(CATEGORY_ORDER[i])) {
                    right_idx = i;
                }
            }

            // For example, LOCATION (1) against IP (4) gives -3, so LOCATION comes first; two
            // unlisted categories both get 99 and compare as equal.
            return left_idx - right_idx;
        }
    }
}
