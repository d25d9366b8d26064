/*
 * Text detail item that also keeps its text as a Date, parsed with or without seconds; formatDate
 * always writes seconds and formats a null date as the current time.
 */
package systems.talmerio.itinventory.Entity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectDetailListItemDate extends ObjectDetailListItemText {

    public Date mDate;

    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static DateFormat DATE_FORMAT_ALT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ObjectDetailListItemDate(String category, String key, String title, String text) {
        super(category, key, title, text);
        try {
            // Text that matches neither pattern sets mDate to the current time rather than failing
            // construction.
            mDate = parseDate(text);
        } catch (ParseException e) {
            mDate = new Date();
        }
    }

    public static Date parseDate(String dateString) throws ParseException {
        try {
            // A value without seconds fails the first pattern and is read by the second; if both
            // fail, the second ParseException reaches the caller.
            return DATE_FORMAT.parse(dateString);
        } catch (ParseException e) {
            // retry with alternative date format
            return DATE_FORMAT_ALT.parse(dateString);
        }
    }

    public static String formatDate(Date date) {
        if (date == null) {
            date = new Date();
        }
        return DATE_FORMAT.format(date);
    }
}
