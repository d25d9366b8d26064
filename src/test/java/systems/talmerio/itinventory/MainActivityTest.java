package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer cmdb;

    @Before
    public void setUp() throws Exception {
        cmdb = Stubs.startCmdb();
        Stubs.configure(cmdb);
    }

    @After
    public void tearDown() {
        cmdb.stop(0);
    }

    @Test
    public void showsLoggedInUser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutUserInfo).getVisibility());
        assertEquals("Logged in as admin", ((TextView) activity.findViewById(R.id.textViewUserInfo)).getText().toString());
    }
}
