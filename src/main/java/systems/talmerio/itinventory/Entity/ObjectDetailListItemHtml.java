/*
 * Detail item holding HTML content for a category, with a helper that reduces HTML to plain text.
 */
package systems.talmerio.itinventory.Entity;

public class ObjectDetailListItemHtml extends ObjectDetailListItem {

    public String mContent;

    public ObjectDetailListItemHtml(String category, String content) {
        mCategory = category;
        mContent = content;
    }

    public static String stripHtml(String text) {
        // Br tags become newlines before all other tags are removed, so "a<br/>b<b>c</b>" gives
        // "a", a newline, then "bc".
        String text_with_linebreaks = text.replaceAll("<(br|BR).*?>", "\n");
        String text_trimmed = text_with_linebreaks.replaceAll("<[^>]+>", "");
        return text_trimmed.trim();
    }

}
