/*
 * Sends one HTTP POST per post() call on a new thread and hands the result to a listener on the
 * main thread. Each call reaches the listener once, either with the status and body or with code 0
 * and the exception text. When the certificate file exists at request time, https connections
 * trust only the certificate that getTrustedContext() loads from it.
 */
package systems.talmerio.itinventory;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import systems.talmerio.itinventory.Entity.StringValueItem;

/**
 * Sends one HTTP POST on a background thread and reports the result on the main thread. A
 * certificate file, if it exists, is the trusted certificate for https connections.
 */
class AsyncHttpRequest {

    public interface ReadyListener {
        /**
         * code is the HTTP status with its body, or 0 with the error text when no response came.
         */
        void ready(int code, String body);
    }

    /**
     * May be null; the file is checked on every request, so one created later takes effect.
     */
    private File fileCert;

    AsyncHttpRequest(File fileCert) {
        this.fileCert = fileCert;
    }

    void post(final String url, final ArrayList<StringValueItem> headers, final String body, final ReadyListener listener) {
        // The handler is bound to the main looper, so post() may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Plain http connections ignore the certificate.
                    if (connection instanceof HttpsURLConnection && fileCert != null && fileCert.exists()) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(getTrustedContext().getSocketFactory());
                    }
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    for (StringValueItem header : headers) {
                        // Each header's value is its toString(); a repeated key keeps the last
                        // value set.
                        connection.setRequestProperty(header.getKey(), header.toString());
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    code = connection.getResponseCode();
                    // Bodies of error statuses come from the error stream.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // getErrorStream can return null, which gives an empty body.
                    response = in == null ? "" : readAll(in);
                    connection.disconnect();
                } catch (Exception e) {
                    // Reset so that a failure after the status was read, for example while reading
                    // the body, still reports 0.
                    code = 0;
                    response = e.toString();
                }
                final int resultCode = code;
                final String resultBody = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.ready(resultCode, resultBody);
                    }
                });
            }
        }).start();
    }

    private SSLContext getTrustedContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading null creates an empty key store, which then holds only the entry added below.
        keyStore.load(null, null);
        InputStream in = new FileInputStream(fileCert);
        try {
            keyStore.setCertificateEntry("trusted", CertificateFactory.getInstance("X.509").generateCertificate(in));
        } finally {
            in.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers accept only chains ending at the single stored certificate.
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // The loop ends when read returns -1 at the end of the stream.
        while ((len = in.read(buf)) > 0) {
            result.write(buf, 0, len);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return result.toString("UTF-8");
    }
}
