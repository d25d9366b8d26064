/*
 * Exercises idoitJsonApi against a stub CMDB HTTP server started fresh for each test and stopped
 * afterwards. Every request is asynchronous: call() hands the API a callback that fills an array
 * and then polls until it has fired, and ok() turns that into the parsed result or fails the test
 * with the server's text. The first test walks an object through create, category updates,
 * relations and archiving. The second checks the queue-finished listener and how server errors,
 * HTTP failures, refused connections and an empty workflow are reported.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import systems.talmerio.itinventory.Entity.StringIntArrayItem;
import systems.talmerio.itinventory.Entity.StringValueItem;
import systems.talmerio.itinventory.Entity.Workflow;

@RunWith(RobolectricTestRunner.class)
public class IdoitJsonApiTest {
    /**
     * Category constants used by both tests; getObjectCategory results come back in the order of
     * the list passed in, so index 0 is GLOBAL and index 1 is CONTACT.
     */
    static final String GLOBAL = "C__CATG__GLOBAL", CONTACT = "C__CATG__CONTACT";
    Context ctx = ApplicationProvider.getApplicationContext();
    HttpServer cmdb;
    String url;

    @Before
    public void setUp() throws Exception {
        cmdb = Stubs.startCmdb();
        url = Stubs.url(cmdb);
    }

    @After
    public void tearDown() {
        cmdb.stop(0);
    }

    /** Sends one request and waits for its callback: {error title, response}. */
    static String[] call(Consumer<idoitJsonApi.RequestFinishedCallback> request) throws Exception {
        // A third slot marks completion because both the error title and the response may be null.
        String[] r = new String[3];
        request.accept((e, response) -> {
            r[0] = e == null ? null : e.getMessage();
            r[1] = response;
            r[2] = "done";
        });
        Stubs.waitFor(() -> r[2] != null);
        return r;
    }

    /** A successful call's "result", or the whole answer of a batch. */
    static Object ok(Consumer<idoitJsonApi.RequestFinishedCallback> request) throws Exception {
        String[] r = call(request);
        // assertNull(message, object): the error title must be null, and on failure the server's
        // response text becomes the assertion message.
        assertNull(r[1], r[0]);
        Object v = new JSONTokener(r[1]).nextValue();
        // A single call answers with an object whose result is returned; a batch answers with an
        // array, returned whole so callers pick entries by index.
        return v instanceof JSONObject ? ((JSONObject) v).get("result") : v;
    }

    static List<StringValueItem> values(StringValueItem... v) {
        return Arrays.asList(v);
    }

    static JSONObject first(Object batch, int i) throws Exception {
        // Takes batch entry i, then the first row of its result array.
        return ((JSONArray) batch).getJSONObject(i).getJSONArray("result").getJSONObject(0);
    }

    @Test
    public void everyCallWorksAgainstTheServer() throws Exception {
        idoitJsonApi api = new idoitJsonApi(ctx, url, "testkey", "admin", "admin", null);
        // Logs in first; the second test shows that with a stored session id this step can be left
        // out.
        ok(api::login);
        JSONArray types = (JSONArray) ok(api::getObjectTypes);
        assertEquals(6, types.length());
        assertEquals("Building", types.getJSONObject(0).getString("title"));
        int id = ((JSONObject) ok(cb -> api.createObject("PC-0099", "C__OBJTYPE__CLIENT", cb))).getInt("id");
        assertEquals(id, ((JSONArray) ok(cb -> api.getObjectsBySearch("PC-0099", cb))).getJSONObject(0).getInt("documentId"));
        assertEquals("PC-0099", ((JSONObject) ok(cb -> api.getObject(id, cb))).getString("title"));
        assertEquals("C__CATG__CUSTOM_FIELDS_INVENTORY", ((JSONObject) ok(cb -> api.getObjectTypeCategories("C__OBJTYPE__CLIENT", cb)))
                .getJSONArray("custom").getJSONObject(0).getString("const"));
        // the server answers -32099 for the overview category: tolerated, the rest of the batch comes back
        JSONArray info = (JSONArray) ok(cb -> api.getCategoryInfo(new ArrayList<>(List.of("C__CATG__OVERVIEW", GLOBAL)), cb));
        // Index 1 is GLOBAL, the second name in the request, even though entry 0 failed.
        assertEquals("dialog_plus", info.getJSONObject(1).getJSONObject("result").getJSONObject("purpose").getJSONObject("info").getString("type"));

        // Stores purpose 2 and tags 1 and 3; reading back, the stub names purpose 2 Test and tag
        // 3, the second tag, VIP.
        ok(cb -> api.updateObjectCategory(id, GLOBAL, values(new StringValueItem("purpose", 2),
                new StringIntArrayItem("tag", List.of(1, 3)), new StringValueItem("description", "spare PC")), false, cb));
        ArrayList<String> cats = new ArrayList<>(List.of(GLOBAL, CONTACT));
        JSONObject global = first(ok(cb -> api.getObjectCategory(id, cats, cb)), 0);
        assertEquals("Test", global.getJSONObject("purpose").getString("title"));
        assertEquals("VIP", global.getJSONArray("tag").getJSONObject(1).getString("title"));
        assertEquals("spare PC", global.getString("description"));
        // With the final flag true, an emptied description reads back as null rather than an empty
        // string.
        ok(cb -> api.updateObjectCategory(id, GLOBAL, values(new StringValueItem("description", "")), true, cb));
        assertTrue(first(ok(cb -> api.getObjectCategory(id, cats, cb)), 0).isNull("description"));

        // The new entry's id is needed to update and later archive that one contact entry.
        int entry = ((JSONObject) ok(cb -> api.createObjectCategory(id, CONTACT, values(new StringValueItem("contact", 7),
                new StringValueItem("primary", 1)), cb))).getInt("id");
        ok(cb -> api.updateObjectCategory(id, CONTACT, entry, values(new StringValueItem("role", 2)), false, cb));
        JSONObject contact = first(ok(cb -> api.getObjectCategory(id, cats, cb)), 1);
        assertEquals("Anna Berg", contact.getJSONObject("contact").getString("title"));
        assertEquals("Administrator", contact.getJSONObject("role").getString("title"));
        // Linking contact 7 also shows up as a relation to object 7.
        assertEquals(7, ((JSONArray) ok(cb -> api.getRelations(id, cb))).getJSONObject(0).getJSONObject("related_object").getInt("id"));
        ok(cb -> api.archiveObjectCategory(id, CONTACT, entry, cb));
        // After archiving, the CONTACT slot of the batch still exists but its result list is
        // empty.
        assertEquals(0, ((JSONArray) ok(cb -> api.getObjectCategory(id, cats, cb))).getJSONObject(1).getJSONArray("result").length());

        assertEquals("Jonas Adler", ((JSONArray) ok(cb -> api.getObjects("C__OBJTYPE__PERSON", cb))).getJSONObject(0).getString("title"));
        // Passing several types turns the call into a batch: entry 0 holds the three rooms, entry
        // 1 the people.
        JSONArray both = (JSONArray) ok(cb -> api.getObjects(new String[]{"C__OBJTYPE__ROOM", "C__OBJTYPE__PERSON"}, cb));
        assertEquals(3, both.getJSONObject(0).getJSONArray("result").length());
        assertEquals("Jonas Adler", first(both, 1).getString("title"));
        assertEquals("Spare", ((JSONArray) ok(cb -> api.getDialogItems(GLOBAL, "purpose", cb))).getJSONObject(2).getString("title"));
        assertEquals(3, ((JSONArray) ok(cb -> api.getReport(1, cb))).length());
        ok(cb -> api.archiveObject(id, cb));
        // Archiving shows as status 3 on the object.
        assertEquals(3, ((JSONObject) ok(cb -> api.getObject(id, cb))).getInt("status"));
    }

    @Test
    public void queueListenerAndErrorPaths() throws Exception {
        idoitJsonApi login = new idoitJsonApi(ctx, url, "testkey", "admin", "admin", null);
        ok(login::login);
        // with a stored session id no login is needed
        idoitJsonApi api = new idoitJsonApi(ctx, url, "testkey", login.getSessionId(), null);
        List<String> finished = new ArrayList<>();
        api.setQueueFinishedListener(finished::add);
        String[] a = new String[1];
        // Sent without waiting for its callback, ahead of the report request.
        api.getObject(10, (e, r) -> a[0] = r);
        String[] report = call(cb -> api.getReport(1, cb));
        Stubs.waitFor(() -> a[0] != null);
        assertNull(report[0]);
        // A single null entry for the two requests shows they finished in one queue that reported
        // no error.
        assertEquals(Arrays.asList((String) null), finished);

        String[] r = call(cb -> api.archiveObject(999, cb));
        // A server-side error gives the generic API error title, with the server's message as the
        // response and as the listener's entry.
        assertEquals(ctx.getString(R.string.error_from_json_api), r[0]);
        assertEquals("Invalid params: object 999 not found", r[1]);
        assertEquals(Arrays.asList(null, r[1]), finished);
        // any batch error but -32099 fails the batch
        r = call(cb -> api.getObjectCategory(10, new ArrayList<>(List.of(GLOBAL, "C__CATG__NOPE")), cb));
        assertEquals(ctx.getString(R.string.error_from_json_api), r[0]);
        assertEquals("Invalid params: unknown category C__CATG__NOPE", r[1]);
        // a later queue that succeeds reports no error
        ok(cb -> api.getObject(10, cb));
        assertNull(finished.get(finished.size() - 1));

        r = call(new idoitJsonApi(ctx, url, "testkey", "admin", "wrong", null)::login);
        assertEquals(ctx.getString(R.string.error_from_json_api), r[0]);
        assertEquals("Login failed: wrong username or password", r[1]);

        // Port 0 lets the system pick a free port for this second server, which answers every
        // request with HTTP 500.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", x -> {
            x.sendResponseHeaders(500, 4);
            x.getResponseBody().write("boom".getBytes());
            x.close();
        });
        failing.start();
        r = call(new idoitJsonApi(ctx, Stubs.url(failing), "testkey", "s", null)::getObjectTypes);
        failing.stop(0);
        // For HTTP failures the title is the status code and the response is the body.
        assertEquals("HTTP 500", r[0]);
        assertEquals("boom", r[1]);

        // Binding then closing frees a port nothing listens on, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        r = call(new idoitJsonApi(ctx, "http://127.0.0.1:" + closed.getLocalPort() + "/", "testkey", "s", null)::getObjectTypes);
        assertEquals(ctx.getString(R.string.error_connection_failed), r[0]);

        // a workflow without steps sends nothing and still reports completion
        idoitJsonApi idle = new idoitJsonApi(ctx, url, "testkey", "s", null);
        idle.setQueueFinishedListener(finished::add);
        new Workflow(1, "Empty", false, false, false, false, false, false, false, false, false,
                null, null, null, null, null, null, null, null, new ArrayList<>(), false, false)
                .executeWorkflow(ctx, idle, 10, "", "", "");
        // The empty workflow's completion reaches the listener as the workflow_empty text.
        assertEquals(ctx.getString(R.string.workflow_empty), finished.get(finished.size() - 1));
    }
}
