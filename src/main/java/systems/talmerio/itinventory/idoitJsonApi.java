/*
 * Wraps a JSON-RPC endpoint reached by HTTP POST: each task method builds one request object, or a
 * batch array of them, posts it through an AsyncHttpRequest created with fileCert, checks first
 * the HTTP status and then the JSON body for an error, and hands the outcome to the caller's
 * RequestFinishedCallback. Every task except login authenticates with the session header from
 * compileHeaders, so login must have stored a session id, or one must have been passed to the
 * constructor, before the other tasks are sent. Each posted request takes a slot in requestQueue,
 * and the slot is marked done once its reply has been handled. When no slot is pending, the
 * queue-finished listener receives queueError, which the check helpers write as they throw.
 */
package systems.talmerio.itinventory;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import systems.talmerio.itinventory.Entity.StringIntArrayItem;
import systems.talmerio.itinventory.Entity.StringValueItem;

/**
 * One instance holds the endpoint, credentials and session, and shares its queue and error state
 * across every call made on it, so a single listener hears about completions of all tasks started
 * through that instance.
 */
public class idoitJsonApi {
    /**
     * Used only to look up localized error strings from resources when a check fails.
     */
    private Context context;
    private String url;
    private String apikey;
    /**
     * Sent as the X-RPC-Auth-Session header by compileHeaders and overwritten by a successful
     * login with the result's session-id.
     */
    private String sessionId = "";
    /**
     * Sent as the language parameter by the object-type, category and dialog tasks; it is read
     * while each body is built.
     */
    private String langCode = "en";
    /**
     * Holds one entry per posted request, false until that request's reply has been handled; the
     * index returned by addToQueue names the slot. No code here removes entries, so indices keep
     * growing for the life of the instance and finished entries stay true.
     */
    public ArrayList<Boolean> requestQueue = new ArrayList<>();
    /**
     * Null means nobody is told when the queue empties; setTaskDone reads it at completion time.
     */
    private RequestFinishedListener queueFinished = null;
    /**
     * This holds the message of the most recent failure seen by any request since the queue last
     * finished and is passed to the queue-finished listener. It is cleared each time the listener
     * is due, so an earlier error is not reported again after later requests succeed.
     */
    private String queueError = null;
    /**
     * Username and password are read only by login, which sends them as auth headers.
     */
    private String username;
    private String password;
    /**
     * Passed unchanged to every AsyncHttpRequest this class creates.
     */
    private File fileCert;

    /**
     * Constructor for an already known session: the given sessionId replaces the default and is
     * sent as given by compileHeaders, while username and password stay null.
     */
    idoitJsonApi(Context context, String url, String apikey, String sessionId, File filepath_keystore) {
        this.context = context;
        this.url = url;
        this.apikey = apikey;
        this.sessionId = sessionId;
        this.fileCert = filepath_keystore;
    }

    /**
     * Constructor for credentials: sessionId stays at its default until login stores the one from
     * the reply, so tasks posted before that send the default session header.
     */
    idoitJsonApi(Context context, String url, String apikey, String username, String password, File filepath_keystore) {
        this.context = context;
        this.url = url;
        this.apikey = apikey;
        this.username = username;
        this.password = password;
        this.fileCert = filepath_keystore;
    }

    String getLangCode() {
        return langCode;
    }

    /**
     * Affects only requests built after the change, because each task reads langCode while
     * building its body.
     */
    void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    /**
     * Replaces any earlier listener. Because the field is read when a task completes rather than
     * when it was queued, setting it after posting still reports those requests.
     */
    void setQueueFinishedListener(RequestFinishedListener queueFinished) {
        this.queueFinished = queueFinished;
    }

    public RequestFinishedListener getQueueFinishedListener() {
        return queueFinished;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    String getSessionId() {
        return sessionId;
    }

    /**
     * Receives null when no check helper recorded an error since the listener was last due,
     * otherwise the most recent message: the localized connection text, an HTTP error body, a
     * server error message or a JSON parser message.
     */
    public interface RequestFinishedListener {
        void done(String error);
    }

    /**
     * On success e is null and response is the raw reply body. On failure e carries only the error
     * title and response holds the detail text instead of the body, so implementations must test e
     * before parsing response.
     */
    public interface RequestFinishedCallback {
        void ready(Exception e, String response);
    }

    /**
     * Returns true for an empty list as well; it is called only from setTaskDone, after a slot has
     * been set, so the list is non-empty there.
     */
    private Boolean finishedAllTasks() {
        for (Boolean task : requestQueue) {
            if (!task) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a pending slot and returns its index, which is the size before adding: with two
     * entries already present the new slot is index 2.
     */
    private int addToQueue() {
        requestQueue.add(false);
        return requestQueue.size() - 1;
    }

    /**
     * Marks the slot and fires the listener if no pending slot remains. Example: requests in slots
     * 0 and 1; when 0 finishes the list is [true, false] and nothing fires; when 1 finishes it is
     * [true, true], the listener gets queueError and the error is cleared. A request queued later
     * makes the queue pending again until it finishes.
     */
    private void setTaskDone(int thisQueueIndex) {
        requestQueue.set(thisQueueIndex, true);
        //check if all tasks are done
        if (finishedAllTasks()) {
            //send callback
            if (queueFinished != null) {
                queueFinished.done(queueError);
            }
            // The next queue starts without this queue's error.
            queueError = null;
        }
    }

    /**
     * A status of 0 is treated as no connection at all, with the localized connection-failed title
     * and an info text followed by the body. Any other status besides 200 gives the title "HTTP "
     * plus the code, so 404 becomes "HTTP 404" with the body as detail. Both cases record the
     * error in queueError before throwing, so the listener reports it even after the task's own
     * callback has handled it.
     */
    private void checkHttpError(int httpCode, String responseBody) throws ApiException {
        if (httpCode == 0) {
            queueError = context.getString(R.string.error_connection_failed);
            throw new ApiException(
                    context.getString(R.string.error_connection_failed),
                    context.getString(R.string.error_connection_failed_info) + "\n\n" + responseBody
            );

        }
        // Only exactly 200 passes; other 2xx codes are reported as failures too.
        if (httpCode != 200) {
            queueError = responseBody;
            throw new ApiException("HTTP " + httpCode, responseBody);
        }
    }

    /**
     * Parses the body as a single JSON object; an "error" member that has a "message" is a
     * failure. An "error" without "message" falls through, and the object is returned as a
     * success. A body that is not a JSON object, such as an array or an HTML page, fails to parse
     * and is reported as an invalid response with the parser's message.
     */
    private JSONObject checkJsonError(String responseBody) throws ApiException {
        try {
            JSONObject obj = new JSONObject(responseBody);
            if (obj.has("error")) {
                if (obj.getJSONObject("error").has("message")) {
                    queueError = obj.getJSONObject("error").getString("message");
                    throw new ApiException(context.getString(R.string.error_from_json_api), obj.getJSONObject("error").getString("message"));
                }
            }
            return obj;
        }
        catch (JSONException ex) {
            queueError = ex.getMessage();
            throw new ApiException(context.getString(R.string.error_invalid_response), ex.getMessage());
        }
    }

    /**
     * Batch counterpart: the body must be a JSON array of objects. The first entry with an error
     * message fails the whole batch, unless its code is -32099, in which case that entry is passed
     * over and checking goes on. An error object with a message but no "code" makes getInt throw
     * JSONException, which is reported as an invalid response. The array is returned, but callers
     * pass on the raw body.
     */
    private JSONArray checkJsonArrayError(String responseBody) throws ApiException {
        try {
            JSONArray obj = new JSONArray(responseBody);
            for (int i = 0; i < obj.length(); i++) {
                JSONObject jsObj = obj.getJSONObject(i);
                if (jsObj.has("error")) {
                    if (jsObj.getJSONObject("error").has("message")) {
                        if (jsObj.getJSONObject("error").getInt("code") != -32099) {
                            queueError = jsObj.getJSONObject("error").getString("message");
                            throw new ApiException(context.getString(R.string.error_from_json_api), jsObj.getJSONObject("error").getString("message"));
                        }
                    }
                }
            }
            return obj;
        }
        catch (JSONException ex) {
            queueError = ex.getMessage();
            throw new ApiException(context.getString(R.string.error_invalid_response), ex.getMessage());
        }
    }

    /**
     * Carries a title for the error heading and a message for the detail; the message also goes to
     * super, so getMessage returns it. The task methods split the two into Exception(title) and
     * the callback's response string.
     */
    static class ApiException extends Exception {

        String title;
        String message;

        ApiException(String title, String message) {
            super(message);
            this.title = title;
            this.message = message;
        }

    }

    //#####################################################
    //#                                                   #
    //#  tasks                                            #
    //#                                                   #
    //#####################################################

    public void login(RequestFinishedCallback callback) {
        // Login authenticates with username and password in headers and the apikey in params. It
        // sends no session header, since its purpose is to obtain one.
        final ArrayList<StringValueItem> headers = new ArrayList<>();
        headers.add(new StringValueItem("X-RPC-Auth-Username", this.username));
        headers.add(new StringValueItem("X-RPC-Auth-Password", this.password));
        headers.add(new StringValueItem("ACCEPT", "application/json"));
        headers.add(new StringValueItem("Content-Type", "application/json"));

        String jsData = "";
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "idoit.login");
            js.put("id", 1);
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            js.put("params", params);
            jsData = js.toString();
        }
        catch (JSONException jsex) {
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), jsex.getMessage());
            }
        }

        // The slot is taken just before posting, so the queue counts requests that are actually
        // sent.
        final int thisQueueIndex = addToQueue();
        AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
        request.post(this.url, headers, jsData, new AsyncHttpRequest.ReadyListener() {
            @Override
            public void ready(int httpCode, String responseBody) {
                try {
                    checkHttpError(httpCode, responseBody);
                    // checkJsonError returns the parsed reply; the session id is then read from
                    // result.session-id and stored for compileHeaders to use in later requests. If
                    // result or session-id is missing, the JSONException branch reports an invalid
                    // response.
                    JSONObject jsObj = checkJsonError(responseBody);
                    //save session-id
                    sessionId = jsObj.getJSONObject("result").getString("session-id");
                    //send callback
                    if (callback != null) {
                        callback.ready(null, responseBody);
                    }
                } catch (JSONException ex) {
                    //send callback
                    if (callback != null) {
                        callback.ready(new Exception(context.getString(R.string.error_invalid_response)), responseBody);
                    }
                } catch (ApiException aex) {
                    //send callback
                    if (callback != null) {
                        callback.ready(new Exception(aex.title), aex.message);
                    }
                }
                // Runs after every branch, so the slot is closed whether login succeeded or
                // failed, and after the callback, so the caller's callback sees its outcome before
                // the listener fires.
                setTaskDone(thisQueueIndex);
            }
        });
    }

    /**
     * Built fresh for each request from sessionId as it is at that moment, so a login that
     * completes later does not change the headers of requests already posted.
     */
    private ArrayList<StringValueItem> compileHeaders() {
        ArrayList<StringValueItem> headers = new ArrayList<>();
        headers.add(new StringValueItem("X-RPC-Auth-Session", sessionId));
        headers.add(new StringValueItem("ACCEPT", "application/json"));
        headers.add(new StringValueItem("Content-Type", "application/json"));
        return headers;
    }

    /**
     * Requests the object types in langCode, ordered by title. The try covers building the body:
     * if a put fails, no slot is taken, nothing is posted and the callback gets "JSON Compile
     * Error".
     */
    public void getObjectTypes(final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.object_types");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("language", this.langCode);
            params.put("order_by", "title");
            js.put("params", params);

            // Every task below follows this order: build the body, take a slot, post, and close
            // the slot in the reply listener.
            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        // The parsed object is discarded; the callback receives the raw body and
                        // does its own parsing.
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    // Reached after both the success and the ApiException branch, so the slot is
                    // closed whether the reply was accepted or not.
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
        //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Type and title are sent exactly as given. The reply is passed on unparsed, so the caller
     * reads any returned identifier from the raw body.
     */
    public void createObject(String title, String type, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.object.create");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("type", type);
            params.put("title", title);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * The search term goes in as "q"; unlike the listing tasks, no language parameter is sent.
     */
    public void getObjectsBySearch(String search, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "idoit.search");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("q", search);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * objId travels as the "id" parameter, while the JSON-RPC id stays the string "1".
     */
    public void getObject(int objId, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.object.read");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("id", objId);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Asks for the categories of the given object type in langCode, with the type string sent as
     * given.
     */
    public void getObjectTypeCategories(String objType, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.object_type_categories");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("type", objType);
            params.put("language", langCode);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Batches one category-info call per list entry into a single POST. Each call's JSON-RPC id is
     * the category name itself, so reply entries can be matched to categories: catList ["A", "B"]
     * gives two request objects with ids "A" and "B". An empty list posts "[]".
     */
    public void getCategoryInfo(ArrayList<String> catList, final RequestFinishedCallback callback) {
        try {
            JSONArray jsArr = new JSONArray();
            for (String cat : catList) {
                JSONObject js = new JSONObject();
                js.put("jsonrpc", "2.0");
                js.put("method", "cmdb.category_info");
                js.put("id", cat);
                JSONObject params = new JSONObject();
                params.put("apikey", this.apikey);
                params.put("category", cat);
                params.put("language", langCode);
                js.put("params", params);
                jsArr.put(js);
            }

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), jsArr.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        // Batch replies go through the array helper, so one failing entry fails
                        // the whole callback, with the -32099 exception described there.
                        checkJsonArrayError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Same batching as getCategoryInfo for category reads of one object. Every entry carries the
     * same objID, status 2 and langCode, and its id is the category name.
     */
    public void getObjectCategory(int objId, ArrayList<String> catList, final RequestFinishedCallback callback) {
        try {
            JSONArray jsArr = new JSONArray();
            for (String cat : catList) {
                JSONObject js = new JSONObject();
                js.put("jsonrpc", "2.0");
                js.put("method", "cmdb.category.read");
                js.put("id", cat);
                JSONObject params = new JSONObject();
                params.put("apikey", this.apikey);
                params.put("objID", objId);
                params.put("category", cat);
                params.put("status", 2);
                params.put("language", langCode);
                js.put("params", params);
                jsArr.put(js);
            }

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), jsArr.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonArrayError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Builds the data map from payload: StringIntArrayItem entries become JSON arrays of integers;
     * when overwrite is true, items whose string form is empty are sent as JSON null; all others
     * are sent as getValue. A null payload sends an empty data object. Example: an item with key
     * "x" and empty string form becomes "x": null with overwrite true, and "x" with its getValue
     * as is with overwrite false.
     */
    public void updateObjectCategory(int objId, String category, List<StringValueItem> payload, boolean overwrite, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.category.update");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("objID", objId);
            params.put("category", category);
            JSONObject data = new JSONObject();
            if (payload != null) {
                for (StringValueItem property : payload) {
                    // Tested before the empty-string case, so an integer-list item is never turned
                    // into null, even when its string form is empty.
                    if (property instanceof StringIntArrayItem) {
                        try {
                            JSONArray ja = new JSONArray();
                            for (Integer id : ((StringIntArrayItem) property).getValue()) {
                                ja.put(id);
                            }
                            data.put(property.getKey(), ja);
                        }
                        catch (NumberFormatException ex) {
                            continue; // do not write property if type unsupported
                        }
                    }
                    else if (overwrite && property.toString().equals("")) {
                        data.put(property.getKey(), JSONObject.NULL);
                    }
                    else {
                        data.put(property.getKey(), property.getValue());
                    }
                }
            }
            params.put("data", data);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Same as the other overload, except that data always starts with category_id set to cateId so
     * the update names one category entry. A payload item keyed "category_id" would replace it,
     * since a later put overwrites an earlier one.
     */
    public void updateObjectCategory(int objId, String category, int cateId, List<StringValueItem> payload, boolean overwrite, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.category.update");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("objID", objId);
            params.put("category", category);
            JSONObject data = new JSONObject();
            data.put("category_id", cateId);
            if (payload != null) {
                for (StringValueItem property : payload) {
                    if (property instanceof StringIntArrayItem) {
                        try {
                            JSONArray ja = new JSONArray();
                            for (Integer id : ((StringIntArrayItem) property).getValue()) {
                                ja.put(id);
                            }
                            data.put(property.getKey(), ja);
                        }
                        catch (NumberFormatException ex) {
                            continue; // do not write property if type unsupported
                        }
                    }
                    else if (overwrite && property.toString().equals("")) {
                        data.put(property.getKey(), JSONObject.NULL);
                    }
                    else {
                        data.put(property.getKey(), property.getValue());
                    }
                }
            }
            params.put("data", data);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Create variant of the update: the payload is converted the same way, but items with an empty
     * string form are always sent as null because there is no overwrite flag.
     */
    public void createObjectCategory(int objId, String category, List<StringValueItem> payload, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.category.create");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("objID", objId);
            params.put("category", category);
            JSONObject data = new JSONObject();
            if (payload != null) {
                for (StringValueItem property : payload) {
                    if (property instanceof StringIntArrayItem) {
                        try {
                            JSONArray ja = new JSONArray();
                            for (Integer id : ((StringIntArrayItem) property).getValue()) {
                                ja.put(id);
                            }
                            data.put(property.getKey(), ja);
                        }
                        catch (NumberFormatException ex) {
                            continue; // do not write property if type unsupported
                        }
                    }
                    else if (property.toString().equals("")) {
                        data.put(property.getKey(), JSONObject.NULL);
                    }
                    else {
                        data.put(property.getKey(), property.getValue());
                    }
                }
            }
            params.put("data", data);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Sends the category entry id as "cateID" alongside objID and category.
     */
    public void archiveObjectCategory(int objId, String category, int cateId, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.category.delete");
            js.put("id", "1");
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("objID", objId);
            params.put("category", category);
            params.put("cateID", cateId);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * A null objType leaves the filter empty, so no type restriction is sent. For the person type
     * constant, the filter also gets last_name "%" and the results are ordered by last_name.
     */
    public void getObjects(String objType, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.objects.read");
            js.put("id", "1");
            JSONObject filter = new JSONObject();
            // Only an exact match of this literal type string triggers the person handling; any
            // other type gets just the type filter.
            if (objType != null && objType.equals("C__OBJTYPE__PERSON")) {
                filter.put("last_name", "%");
            }
            if (objType != null)
                filter.put("type", objType);
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("filter", filter);
            if (objType != null && objType.equals("C__OBJTYPE__PERSON")) {
                params.put("order_by", "last_name");
            }
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Batch variant: one objects-read call per type, with numeric ids counted from 0 in array
     * order, so {"T1", "T2"} gives ids 0 and 1. Person handling is the same as in the single
     * variant. An empty array posts "[]".
     */
    public void getObjects(String[] objTypes, final RequestFinishedCallback callback) {
        try {
            JSONArray jsArr = new JSONArray();
            int i=0;
            for (String objType : objTypes) {
                JSONObject js = new JSONObject();
                js.put("jsonrpc", "2.0");
                js.put("method", "cmdb.objects.read");
                js.put("id", i++);
                JSONObject filter = new JSONObject();
                if (objType != null && objType.equals("C__OBJTYPE__PERSON")) {
                    filter.put("last_name", "%");
                }
                filter.put("type", objType);
                JSONObject params = new JSONObject();
                params.put("apikey", this.apikey);
                params.put("filter", filter);
                if (objType != null && objType.equals("C__OBJTYPE__PERSON")) {
                    params.put("order_by", "last_name");
                }
                js.put("params", params);
                jsArr.put(js);
            }

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), jsArr.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        // A failing entry fails the whole batch through the array helper, while
                        // the caller gets the raw array on success and matches entries by their
                        // numeric ids.
                        checkJsonArrayError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * Uses the property name as the JSON-RPC id and sends category, property and langCode.
     */
    public void getDialogItems(String category, String property, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.dialog.read");
            js.put("id", property);
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("category", category);
            params.put("property", property);
            params.put("language", langCode);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * reportId is used both as the JSON-RPC id and as the "id" parameter. The language is the
     * literal "en" here, not langCode.
     */
    public void getReport(int reportId, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.reports.read");
            js.put("id", reportId);
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("id", reportId);
            params.put("language", "en");
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

    /**
     * objId is used both as the JSON-RPC id and as the "id" parameter; no language is sent.
     */
    public void getRelations(int objId, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.objects_by_relation");
            js.put("id", objId);
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("id", objId);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }


    /**
     * The object id goes in the "object" parameter rather than "id", and it is also used as the
     * JSON-RPC id.
     */
    public void archiveObject(int objId, final RequestFinishedCallback callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("jsonrpc", "2.0");
            js.put("method", "cmdb.object.archive");
            js.put("id", objId);
            JSONObject params = new JSONObject();
            params.put("apikey", this.apikey);
            params.put("object", objId);
            js.put("params", params);

            final int thisQueueIndex = addToQueue();
            AsyncHttpRequest request = new AsyncHttpRequest(fileCert);
            request.post(this.url, compileHeaders(), js.toString(), new AsyncHttpRequest.ReadyListener() {
                @Override
                public void ready(int httpCode, String responseBody) {
                    try {
                        checkHttpError(httpCode, responseBody);
                        checkJsonError(responseBody);
                        //send callback
                        if (callback != null) {
                            callback.ready(null, responseBody);
                        }
                    } catch (ApiException aex) {
                        //send callback
                        if (callback != null) {
                            callback.ready(new Exception(aex.title), aex.message);
                        }
                    }
                    setTaskDone(thisQueueIndex);
                }
            });
        }
        catch (JSONException ex) {
            //send callback
            if (callback != null) {
                callback.ready(new Exception("JSON Compile Error"), ex.getMessage());
            }
        }
    }

}
