package systems.talmerio.itinventory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the server stand-ins of stubs/ in-process, points the app's settings at the
 * CMDB one and waits for the app's asynchronous requests.
 */
class Stubs {
    static HttpServer licence;

    /** A fresh CMDB stand-in from the seed file, on a free port. */
    static HttpServer startCmdb() throws Exception {
        return (HttpServer) Class.forName("CmdbServer").getMethod("start", int.class, java.nio.file.Path.class)
                .invoke(null, 0, Paths.get("stubs/cmdb-seed.json"));
    }

    /** The licence stand-in, once, on the port that R.string.unlock_api names. */
    static void startLicence() throws Exception {
        if (licence == null)
            licence = (HttpServer) Class.forName("LicenceServer").getMethod("start", int.class).invoke(null, 8090);
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/src/jsonrpc.php";
    }

    /**
     * Stores the stand-in's URL and credentials as the settings screen does, and gives the app the
     * empty managed configuration that Android hands an unmanaged app.
     */
    static void configure(HttpServer server) {
        Context context = ApplicationProvider.getApplicationContext();
        context.getSharedPreferences(MainActivity.SHARED_PREF_DOMAIN, Context.MODE_PRIVATE).edit()
                .putString("apiurl", url(server))
                .putString("apikey", "testkey")
                .putString("username", "admin")
                .putString("password", "admin")
                .commit();
        noManagedConfiguration();
    }

    static void noManagedConfiguration() {
        RestrictionsManager rm = (RestrictionsManager) ApplicationProvider.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(rm).setApplicationRestrictions(new Bundle());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
