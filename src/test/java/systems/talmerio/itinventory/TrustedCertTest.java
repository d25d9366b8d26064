/*
 * Checks that the JSON-RPC client trusts an HTTPS server only once that server's certificate sits
 * in the app's trusted-certificate file. The test makes a self-signed key pair with the JDK's
 * keytool, serves a fixed JSON-RPC answer over HttpsServer on a free local port, calls
 * getObjectTypes once to see the handshake fail, exports the certificate into the path
 * StorageManager gives, then repeats the call with the same client and expects the answer back.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class TrustedCertTest {
    /**
     * A minimal JSON-RPC reply with an empty result; the second call must return exactly this
     * text.
     */
    static final String ANSWER = "{\"jsonrpc\":\"2.0\",\"result\":[],\"id\":\"1\"}";

    /**
     * Runs the keytool of the JDK running the tests and fails the test on any non-zero exit.
     */
    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @Test
    public void certificateInTrustedCrtIsTrustedForHttps() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        String p12 = new File(Files.createTempDirectory("tls").toFile(), "server.p12").getPath();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", p12, "-storepass", "secret", "-keypass", "secret");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(p12), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate and checks none from
        // the client.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Drains the request, then replies; ANSWER is ASCII, so its length equals its byte count
        // in the Content-Length.
        server.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(200, ANSWER.length());
            x.getResponseBody().write(ANSWER.getBytes());
            x.close();
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/src/jsonrpc.php";
            File trusted = StorageManager.getTrustedCertStorage(ctx);
            idoitJsonApi api = new idoitJsonApi(ctx, url, "testkey", "s", trusted);
            // r[0] holds the error message, or null on success, and r[1] the detail text or the
            // response body.
            String[] r = IdoitJsonApiTest.call(api::getObjectTypes);
            // Robolectric's Conscrypt provider makes the JDK's HttpsURLConnection refuse the unknown certificate
            assertEquals(ctx.getString(R.string.error_connection_failed), r[0]);
            assertTrue(r[1], r[1].contains("SSLHandshakeException"));

            // Writes the certificate as PEM into the trusted file; the same api instance then
            // succeeds.
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", p12, "-storepass", "secret", "-file", trusted.getPath());
            r = IdoitJsonApiTest.call(api::getObjectTypes);
            assertNull(r[1], r[0]);
            assertEquals(ANSWER, r[1]);
        } finally {
            server.stop(0);
        }
    }
}
