// A stand-in for the CMDB server's JSON-RPC 2.0 API, for development and tests. It serves the
// methods idoitJsonApi sends, single or batch, from in-memory state seeded from cmdb-seed.json;
// writes change what later reads return. Plain Java 17, JDK only; not part of the app (the tests
// compile it).
// Run: java stubs/CmdbServer.java [port, 0 = a free port] [seed, default stubs/cmdb-seed.json]
// Serves POST http://127.0.0.1:PORT/src/jsonrpc.php and prints that URL once it listens.

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers every request object with a response object, including requests without an id, whereas
 * JSON-RPC 2.0 treats such requests as notifications that get no reply, so a batch of them still
 * returns an array here.
 */
@SuppressWarnings({"unchecked", "serial"})
public class CmdbServer {
  public static final String PATH = "/src/jsonrpc.php";
  static final String GLOBAL = "C__CATG__GLOBAL", PERSON = "C__CATS__PERSON";
  static final List<String> METHODS = List.of("idoit.login", "idoit.search", "cmdb.object_types", "cmdb.object.create",
      "cmdb.object.read", "cmdb.object.archive", "cmdb.objects.read", "cmdb.object_type_categories", "cmdb.category_info",
      "cmdb.category.read", "cmdb.category.update", "cmdb.category.create", "cmdb.category.delete", "cmdb.dialog.read",
      "cmdb.reports.read", "cmdb.objects_by_relation");

  static class RpcError extends RuntimeException {
    final int code;

    RpcError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** A JSON object, with typed getters that answer "invalid params" on a wrong type. */
  static class M extends LinkedHashMap<String, Object> {
    M m(String k) {
      if (get(k) instanceof M v) return v;
      throw bad(k + " must be an object");
    }

    List<Object> l(String k) {
      return (List<Object>) get(k);
    }

    String s(String k) {
      if (get(k) instanceof String v) return v;
      throw bad(k + " must be a string");
    }

    int i(String k) {
      return num(get(k), k);
    }
  }

  interface Visit {
    void at(M o, String c, M e, String k);
  }

  private final M seed, user, cats, dialogs;
  private final TreeMap<Integer, M> objects = new TreeMap<>();
  private final Set<String> sessions = new HashSet<>();
  private int nextEntry = 1;

  CmdbServer(Path file) throws IOException {
    seed = (M) Json.parse(Files.readString(file));
    user = seed.m("user");
    cats = seed.m("categories");
    dialogs = seed.m("dialogs");
    for (Object x : seed.l("objects")) {
      M o = (M) x;
      o.putIfAbsent("cats", new M());
      o.putIfAbsent("status", 2);
      o.m("cats").putIfAbsent(GLOBAL, new M());
      o.m("cats").replaceAll((c, v) -> new ArrayList<>(list(v)));
      o.m("cats").values().forEach(l -> ((List<Object>) l).forEach(e -> ((M) e).put("id", nextEntry++)));
      objects.put(o.i("id"), o);
    }
  }

  public static HttpServer start(int port, Path seed) throws IOException {
    CmdbServer cmdb = new CmdbServer(seed);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", x -> {
      boolean ok = x.getRequestURI().getPath().equals(PATH) && x.getRequestMethod().equals("POST");
      String in = new String(x.getRequestBody().readAllBytes(), UTF_8);
      byte[] body = (ok ? cmdb.answer(in, x.getRequestHeaders()) : "Not found: POST JSON-RPC requests to " + PATH).getBytes(UTF_8);
      x.getResponseHeaders().set("Content-Type", ok ? "application/json; charset=utf-8" : "text/plain");
      x.sendResponseHeaders(ok ? 200 : 404, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    Path seed = Path.of(args.length > 1 ? args[1] : "stubs/cmdb-seed.json");
    if (args.length < 2 && !Files.exists(seed)) seed = Path.of("cmdb-seed.json");
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, seed);
    System.out.println("CMDB stub listening on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
  }

  synchronized String answer(String body, Headers h) {
    Object req;
    try {
      req = Json.parse(body);
    } catch (RuntimeException e) {
      return Json.write(error(null, -32700, "Parse error: " + e.getMessage()));
    }
    if (!(req instanceof List<?> batch)) return Json.write(one(req, h));
    if (batch.isEmpty()) return Json.write(error(null, -32600, "Invalid Request: empty batch"));
    return Json.write(batch.stream().map(r -> one(r, h)).toList());
  }

  private M one(Object r, Headers h) {
    Object id = r instanceof M m ? m.get("id") : null;
    try {
      if (!(r instanceof M m) || !"2.0".equals(m.get("jsonrpc")) || !(m.get("method") instanceof String method))
        throw new RpcError(-32600, "Invalid Request: needs jsonrpc \"2.0\" and a method");
      if (!METHODS.contains(method)) throw new RpcError(-32601, "Method not found: " + method);
      return map("jsonrpc", "2.0", "result", call(method, m.containsKey("params") ? m.m("params") : new M(), h), "id", id);
    } catch (RpcError e) {
      return error(id, e.code, e.getMessage());
    } catch (RuntimeException e) {
      return error(id, -32603, "Internal error: " + e);
    }
  }

  static M error(Object id, int code, String message) {
    return map("jsonrpc", "2.0", "error", map("code", code, "message", message, "data", null), "id", id);
  }

  private Object call(String method, M p, Headers h) {
    if (method.equals("idoit.login")) {
      if (!user.get("username").equals(h.getFirst("X-RPC-Auth-Username"))
          || !user.get("password").equals(h.getFirst("X-RPC-Auth-Password")))
        throw new RpcError(-32604, "Login failed: wrong username or password");
    } else if (!sessions.contains(h.getFirst("X-RPC-Auth-Session"))) {
      throw new RpcError(-32604, "Not logged in: missing or unknown X-RPC-Auth-Session");
    }
    if (!user.get("apikey").equals(p.get("apikey"))) throw new RpcError(-32604, "Invalid or missing API key (params.apikey)");
    M o = method.startsWith("cmdb.category.") ? obj(p.get("objID")) : null;
    String c = o == null ? null : catOf(o, p.s("category"));
    switch (method) {
      case "idoit.login": {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.add(sid);
        return map("result", true, "userid", user.get("id"), "name", user.get("name"), "mail", user.get("mail"),
            "username", user.get("username"), "session-id", sid, "client-id", 1, "client-name", "CMDB stub");
      }
      case "idoit.search": return search(p.s("q"));
      case "cmdb.object_types": {
        List<M> l = new ArrayList<>();
        for (Object x : seed.l("types")) {
          M t = (M) x;
          l.add(map("id", t.get("id"), "title", t.get("title"), "container", t.get("container"), "const", t.get("const")));
        }
        if ("title".equals(p.get("order_by"))) l.sort(Comparator.comparing(t -> t.s("title")));
        return l;
      }
      case "cmdb.object.create": {
        M t = type(p.get("type"));
        if (p.s("title").isBlank()) throw bad("title is empty");
        int id = objects.isEmpty() ? 1 : objects.lastKey() + 1;
        M cs = map(GLOBAL, new ArrayList<>(List.of(map("id", nextEntry++))));
        objects.put(id, map("id", id, "type", t.get("const"), "title", p.s("title"), "status", 2, "cats", cs));
        return map("id", id, "message", "Object was successfully created", "success", true);
      }
      case "cmdb.object.read": {
        M found = objects.get(p.i("id"));
        return found == null ? List.of() : summary(found);
      }
      case "cmdb.object.archive":
        obj(p.get("object")).put("status", 3);
        return map("success", true, "message", "Object " + p.get("object") + " has been archived.");
      case "cmdb.objects.read": return readObjects(p.containsKey("filter") ? p.m("filter") : new M(), p);
      case "cmdb.object_type_categories": {
        M r = new M();
        for (Object x : type(p.get("type")).l("categories")) {
          String k = (String) x, group = k.startsWith("C__CATS__") ? "cats" : k.startsWith("C__CATG__CUSTOM") ? "custom" : "catg";
          ((List<Object>) r.computeIfAbsent(group, g -> new ArrayList<>())).add(map("id", new ArrayList<>(cats.keySet()).indexOf(k)
              + 1, "title", cats.m(k).get("title"), "const", k, "multi_value", multi(k) ? 1 : 0));
        }
        return r;
      }
      case "cmdb.category_info": {
        M r = new M();
        attrs(p.s("category")).forEach((k, v) -> {
          List<?> a = (List<?>) v;
          r.put(k, map("title", a.get(0), "info", map("title", a.get(0), "type", a.get(1)),
              "ui", map("params", map("multiselect", a.size() > 2))));
        });
        return r;
      }
      case "cmdb.category.read": return entries(o, c).stream().map(e -> render(o, c, (M) e)).toList();
      case "cmdb.category.update": {
        M data = p.m("data");
        List<Object> l = entries(o, c);
        if (!data.containsKey("category_id") && multi(c)) throw bad("data.category_id is required for the multi-value " + c);
        save(o, c, data.containsKey("category_id") ? entry(l, data.get("category_id")) : l.isEmpty() ? null : (M) l.get(0), data);
        return map("success", true, "message", "Category entry successfully saved");
      }
      case "cmdb.category.create": {
        List<Object> l = entries(o, c);
        M e = save(o, c, multi(c) || l.isEmpty() ? null : (M) l.get(0), p.m("data"));
        return map("id", e.get("id"), "message", "Category entry successfully created.", "success", true);
      }
      case "cmdb.category.delete":
        if (c.equals(GLOBAL)) throw bad(GLOBAL + " cannot be deleted");
        entries(o, c).remove(entry(entries(o, c), p.get("cateID")));
        return map("success", true, "message", "Category entry " + p.get("cateID") + " successfully deleted");
      case "cmdb.dialog.read": {
        if (!(dialogs.get(p.s("category") + "." + p.s("property")) instanceof M d))
          throw bad("no dialog values for " + p.get("category") + "." + p.get("property"));
        List<M> r = new ArrayList<>();
        d.forEach((k, v) -> r.add(map("id", Integer.parseInt(k), "const", "", "title", v)));
        return r;
      }
      case "cmdb.reports.read": return report(p.i("id"));
      default: return relations(obj(p.get("id")));
    }
  }

  // ----- objects and types

  private M type(Object ref) {
    for (Object t : seed.l("types"))
      if (((M) t).get("const").equals(ref) || String.valueOf(((M) t).get("id")).equals(String.valueOf(ref))) return (M) t;
    throw bad("unknown object type " + ref);
  }

  private M obj(Object ref) {
    M o = objects.get(num(ref, "object id"));
    if (o == null) throw bad("object " + ref + " not found");
    return o;
  }

  // An object as object reads, lists and references show it.
  private M summary(M o) {
    M t = type(o.get("type"));
    Object st = ((M) entries(o, GLOBAL).get(0)).get("cmdb_status");
    return map("id", o.get("id"), "title", o.get("title"), "sysid", "SYSID_" + o.get("id"), "objecttype", t.get("id"),
        "type", t.get("const"), "type_title", t.get("title"), "status", o.get("status"),
        "cmdb_status", st, "cmdb_status_title", st == null ? null : dialogTitle(GLOBAL + ".cmdb_status", st));
  }

  private List<M> readObjects(M f, M p) {
    for (String k : f.keySet())
      if (!List.of("type", "title", "first_name", "last_name").contains(k)) throw bad("unknown filter " + k);
    Object type = f.containsKey("type") ? type(f.get("type")).get("const") : null;
    List<M> l = new ArrayList<>();
    for (M o : objects.values())
      if (o.i("status") == 2 && (type == null || type.equals(o.get("type"))) && like(f, "title", o.get("title"))
          && like(f, "first_name", text(o, PERSON, "first_name")) && like(f, "last_name", text(o, PERSON, "last_name")))
        l.add(o);
    String by = String.valueOf(p.get("order_by"));
    if (by.equals("title") || by.endsWith("_name"))
      l.sort(Comparator.comparing(o -> (by.equals("title") ? o.s("title") : text(o, PERSON, by)).toLowerCase()));
    if ("DESC".equalsIgnoreCase(String.valueOf(p.get("sort")))) Collections.reverse(l);
    return l.stream().map(this::summary).toList();
  }

  // A filter that is not set matches; "%" in it matches any text; case is ignored.
  private static boolean like(M f, String k, Object value) {
    if (!f.containsKey(k)) return true;
    StringBuilder re = new StringBuilder("(?is)");
    for (String part : String.valueOf(f.get(k)).split("%", -1))
      re.append(re.length() > 5 ? ".*" : "").append(java.util.regex.Pattern.quote(part));
    return String.valueOf(value).matches(re.toString());
  }

  // Visits every attribute of every category entry of every object that is not archived.
  private void visit(Visit v) {
    for (M o : objects.values())
      if (o.i("status") == 2)
        for (String c : o.m("cats").keySet())
          if (cats.m(c).get("attrs") instanceof M a)
            for (Object e : entries(o, c))
              for (String k : a.keySet()) v.at(o, c, (M) e, k);
  }

  // Finds q in titles and other text attributes; exact matches come first.
  private List<M> search(String q) {
    List<M> hits = new ArrayList<>();
    visit((o, c, e, k) -> {
      Object v = value(o, c, e, k);
      if (!q.isEmpty() && attr(c, k, 1).equals("text") && v != null && v.toString().toLowerCase().contains(q.toLowerCase()))
        hits.add(map("documentId", o.get("id"), "key", type(o.get("type")).get("title") + " > " + cats.m(c).get("title") + " > "
            + attr(c, k, 0), "value", v, "type", "cmdb", "link", "/?objID=" + o.get("id"), "score", v.equals(q) ? 100 : 50));
    });
    hits.sort(Comparator.comparing(m -> -m.i("score")));
    return hits;
  }

  // Every object reference in a category entry relates its holder ("object") to its target.
  private List<M> relations(M of) {
    List<M> r = new ArrayList<>();
    visit((o, c, e, k) -> {
      if (attr(c, k, 1).equals("object_browser") && e.get(k) != null)
        for (Object t : list(e.get(k)))
          if (o == of || objects.get(num(t, "id")) == of)
            r.add(map("category", c, "attribute", k, "entry", e.get("id"), "object", summary(o),
                "related_object", summary(obj(t))));
    });
    return r;
  }

  // One row per object of the report's type: ID, Title and the report's columns (category.attribute).
  private List<M> report(int id) {
    for (Object x : seed.l("reports")) {
      M rep = (M) x;
      if (rep.i("id") != id) continue;
      List<M> rows = new ArrayList<>();
      for (M o : objects.values()) {
        if (!rep.get("type").equals(o.get("type")) || o.i("status") != 2) continue;
        M row = map("ID", o.get("id"), "Title", o.get("title"));
        rep.m("columns").forEach((k, v) -> row.put(k, text(o, ((String) v).split("\\.")[0], ((String) v).split("\\.")[1])));
        rows.add(row);
      }
      return rows;
    }
    throw bad("report " + id + " not found");
  }

  // ----- categories and entries

  private M attrs(String c) {
    if (!cats.containsKey(c)) throw bad("unknown category " + c);
    if (cats.m(c).get("attrs") instanceof M a) return a;
    throw new RpcError(-32099, "i-doit system error: category " + c + " cannot be handled through the API");
  }

  private String attr(String c, String k, int index) {
    return (String) ((List<?>) attrs(c).get(k)).get(index);
  }

  private boolean multi(String c) {
    return num(cats.m(c).getOrDefault("multi", 0), "multi") == 1;
  }

  private String catOf(M o, String c) {
    attrs(c);
    if (!type(o.get("type")).l("categories").contains(c)) throw bad("category " + c + " is not assigned to " + o.get("type"));
    return c;
  }

  private List<Object> entries(M o, String c) {
    return (List<Object>) o.m("cats").computeIfAbsent(c, k -> new ArrayList<>());
  }

  private M entry(List<Object> l, Object id) {
    for (Object e : l) if (((M) e).i("id") == num(id, "category entry id")) return (M) e;
    throw bad("category entry " + id + " not found");
  }

  private Object value(M o, String c, M e, String k) {
    return c.equals(GLOBAL) && k.equals("title") ? o.get("title") : e.get(k);
  }

  // An entry as read: dialog values as {id, title, const}, object references as objects, lists for multi.
  private M render(M o, String c, M e) {
    M r = map("id", e.get("id"), "objID", o.get("id"));
    for (String k : attrs(c).keySet()) {
      String t = attr(c, k, 1);
      Object v = value(o, c, e, k);
      if (v != null && (t.startsWith("dialog") || t.equals("object_browser"))) {
        List<M> l = list(v).stream().map(id -> t.equals("object_browser") ? summary(obj(id))
            : map("id", id, "title", dialogTitle(c + "." + k, id), "const", "")).toList();
        v = v instanceof List ? l : l.get(0);
      }
      r.put(k, v);
    }
    return r;
  }

  // The text of an attribute's first entry, as a report or a name filter sees it.
  private String text(M o, String c, String k) {
    List<?> l = (List<?>) o.m("cats").getOrDefault(c, List.of());
    Object v = l.isEmpty() ? null : render(o, c, (M) l.get(0)).get(k);
    return v == null ? "" : v instanceof M m ? String.valueOf(m.get("title")) : String.valueOf(v);
  }

  private String dialogTitle(String key, Object id) {
    return String.valueOf(((M) dialogs.getOrDefault(key, new M())).get(String.valueOf(id)));
  }

  // Checks all of data, then writes it to entry e, or to a new entry when e is null.
  private M save(M o, String c, M e, M data) {
    M n = new M();
    if (e != null) n.putAll(e);
    for (Map.Entry<String, Object> d : data.entrySet()) {
      String k = d.getKey();
      Object v = d.getValue();
      if (k.equals("category_id")) continue;
      if (!attrs(c).containsKey(k)) throw bad("unknown attribute " + k + " in " + c);
      String t = attr(c, k, 1);
      boolean many = ((List<?>) attrs(c).get(k)).size() > 2;
      if (v != null && (t.startsWith("dialog") || t.equals("object_browser"))) {
        List<Object> ids = new ArrayList<>();
        for (Object x : list(v)) ids.add(t.equals("object_browser") ? obj(x).get("id") : dialogId(c + "." + k, x));
        if (!many && ids.size() != 1) throw bad(k + " takes one value");
        v = many ? ids : ids.get(0);
      } else if (v instanceof Map || v instanceof List) {
        throw bad(k + " takes a string");
      } else if (v != null) {
        v = v.toString();
      }
      n.put(k, v);
    }
    if (c.equals(GLOBAL) && n.containsKey("title")) {
      Object title = n.remove("title");
      if (title == null || title.toString().isBlank()) throw bad("title is empty");
      o.put("title", title);
    }
    if (e != null) {
      e.putAll(n);
      return e;
    }
    n.put("id", nextEntry++);
    entries(o, c).add(n);
    return n;
  }

  // A dialog value by its id or by its title.
  private int dialogId(String key, Object v) {
    for (Map.Entry<String, Object> x : ((M) dialogs.getOrDefault(key, new M())).entrySet())
      if (x.getKey().equals(String.valueOf(v)) || x.getValue().equals(v)) return Integer.parseInt(x.getKey());
    throw bad("no dialog value " + v + " for " + key);
  }

  // ----- helpers

  static RpcError bad(String message) {
    return new RpcError(-32602, "Invalid params: " + message);
  }

  static M map(Object... kv) {
    M m = new M();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static List<?> list(Object v) {
    return v instanceof List<?> l ? l : List.of(v);
  }

  static int num(Object v, String name) {
    if (v instanceof Number n && n.doubleValue() == n.intValue()) return n.intValue();
    if (v instanceof String s && s.matches("-?\\d{1,9}")) return Integer.parseInt(s);
    throw bad(name + " must be an integer");
  }

  /** A minimal JSON reader (objects as M, arrays as ArrayList, integers as Long) and writer. */
  static final class Json {
    private final String s;
    private int i;

    private Json(String s) {
      this.s = s;
    }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.value();
      if (j.more()) throw j.err();
      return v;
    }

    private RuntimeException err() {
      return new IllegalArgumentException("bad JSON at offset " + i);
    }

    private boolean more() {
      while (i < s.length() && s.charAt(i) <= ' ') i++;
      return i < s.length();
    }

    private boolean eat(char c) {
      boolean found = more() && s.charAt(i) == c;
      if (found) i++;
      return found;
    }

    private Object value() {
      if (!more()) throw err();
      char c = s.charAt(i++), end = c == '{' ? '}' : ']';
      if (c == '{' || c == '[') {
        M m = new M();
        List<Object> l = new ArrayList<>();
        if (!eat(end)) {
          do {
            if (c == '[') l.add(value());
            else if (value() instanceof String k && eat(':')) m.put(k, value());
            else throw err();
          } while (eat(','));
          if (!eat(end)) throw err();
        }
        return c == '{' ? m : l;
      }
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        for (char d; (d = s.charAt(i++)) != '"'; ) {
          if (d != '\\') b.append(d);
          else if ((d = s.charAt(i++)) == 'u') b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
          else b.append("nrtbf".indexOf(d) < 0 ? d : "\n\r\t\b\f".charAt("nrtbf".indexOf(d)));
        }
        return b.toString();
      }
      int start = --i;
      while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
      String w = s.substring(start, i);
      if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
      if (w.matches("-?\\d{1,18}")) return Long.valueOf(w);
      if (w.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) return Double.valueOf(w);
      if (w.equals("null")) return null;
      throw err();
    }

    static String write(Object v) {
      if (v instanceof Map<?, ?> m) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        m.forEach((k, x) -> j.add(write(k.toString()) + ":" + write(x)));
        return j.toString();
      }
      if (v instanceof Collection<?> l) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        l.forEach(x -> j.add(write(x)));
        return j.toString();
      }
      if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
      StringBuilder b = new StringBuilder("\"");
      for (char c : v.toString().toCharArray())
        b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"').toString();
    }
  }
}
