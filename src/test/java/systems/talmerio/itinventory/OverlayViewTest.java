/*
 * Checks that the overlay in MainActivity's window is visible after setup and sets itself GONE on
 * its first draw on any day but the one it is meant for. The activity runs against the in-process
 * CMDB stub, and the default time zone is moved forward when the real local date is that one day.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {
    /**
     * Depth-first search of the view tree that returns the first OverlayView it meets, the given
     * view included, or null if there is none; the instanceof test in the loop condition ends the
     * search at leaf views.
     */
    static OverlayView find(View v) {
        if (v instanceof OverlayView) return (OverlayView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            OverlayView o = find(((ViewGroup) v).getChildAt(i));
            if (o != null) return o;
        }
        return null;
    }

    /** The view reads the real date (new Date() is not Robolectric's clock), so February 9th cannot be staged. */
    @Test
    public void hidesItselfOnOtherDays() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.MONTH) == Calendar.FEBRUARY && c.get(Calendar.DAY_OF_MONTH) == 9)
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(c.getTimeInMillis()) + 2 * 86400000, "Feb11"));
        HttpServer cmdb = Stubs.startCmdb();
        try {
            Stubs.configure(cmdb);
            View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
            OverlayView overlay = find(root);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            // Drawing into an off-screen bitmap the size of the window runs the view's draw pass,
            // which is what must hide it.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            assertEquals(View.GONE, overlay.getVisibility());
        } finally {
            cmdb.stop(0);
            // The zone is restored even on failure, so later tests see the machine's real default.
            TimeZone.setDefault(zone);
        }
    }
}
