/*
 * Detail item holding a base64 image string and a title for its category, stored as passed.
 */
package systems.talmerio.itinventory.Entity;

public class ObjectDetailListItemImage extends ObjectDetailListItem {

    public String mBase64Image;
    public String mTitle;

    public ObjectDetailListItemImage(String category, String base64_image, String title) {
        mCategory = category;
        mBase64Image = base64_image;
        mTitle = title;
    }
}
