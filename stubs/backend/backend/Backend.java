package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's PHP back-end (service.php?action=…), which can't be had: an HTTP server on
 * 127.0.0.1 at a free port that keeps requests and nurses in memory and does each action's work.
 * Nurses are loaded from a JSON data file (nurses.json beside this
 * folder). Every call is kept in calls, in order, with its fields: the send_not ones are the pushes it
 * would send. Uploaded signatures are served under /peyk/signature/.
 */
public class Backend {
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private final List<JSONObject> nurses = new ArrayList<>();
    private final Map<String, byte[]> signatures = new HashMap<>();
    private final HttpServer server;
    private int nextId = 1;

    public Backend(File nursesFile) throws IOException, JSONException {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(nursesFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) nurses.add(list.getJSONObject(i));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What G.host is set to. */
    public String host() {
        return domain() + "/service.php?action=";
    }

    /** What G.domain is set to. */
    public String domain() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/peyk";
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls of one action, in order. */
    public List<Map<String, String>> calls(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (calls) {
            for (Map<String, String> call : calls) if (action.equals(call.get("action"))) found.add(call);
        }
        return found;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        byte[] answer;
        try {
            if (path.startsWith("/peyk/signature/")) {
                answer = signatures.get(path.substring("/peyk/signature/".length()));
                if (answer == null) status = 404;
            } else {
                Map<String, String> fields = new LinkedHashMap<>();
                String action = query == null ? "" : form(query).getOrDefault("action", "");
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) upload(body, type);
                else fields.putAll(form(new String(body, StandardCharsets.UTF_8)));
                fields.put("action", action);
                calls.add(fields);
                String text = act(action, fields);
                if (text == null) status = 404;
                answer = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (answer == null) answer = new byte[0];
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String act(String action, Map<String, String> f) throws JSONException {
        // the request that "id" or "ID" names, where the action is about a request
        JSONObject request = requests.get(f.getOrDefault("id", f.getOrDefault("ID", "")));
        JSONArray list = new JSONArray();
        switch (action) {
            case "send":
                request = new JSONObject();
                for (Map.Entry<String, String> field : f.entrySet())
                    if (!field.getKey().equals("action")) request.put(field.getKey(), field.getValue());
                String id = "" + nextId++;
                Date now = new Date();
                request.put("id", id).put("peyk_id", "0").put("peyk_name", "").put("done", "0").put("hazer_date", "")
                        .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now))
                        .put("clock", new SimpleDateFormat("HH:mm", Locale.US).format(now));
                requests.put(id, request);
                return id;
            case "give_service":
                if (request != null) list.put(request);
                return list.toString();
            case "nearbyreg":
                List<JSONObject> ready = new ArrayList<>();
                for (JSONObject nurse : nurses)
                    if (nurse.getInt("ready") == 1 && nurse.getString("kind_vehicle").equals(f.get("kind_vehicle"))) ready.add(nurse);
                double lat = number(f.get("lat")), lon = number(f.get("lon"));
                ready.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
                for (JSONObject nurse : ready)
                    list.put(new JSONObject().put("id", nurse.get("id")).put("name", nurse.get("name"))
                            .put("pushe", nurse.get("pushe")).put("regID", nurse.get("regID")));
                return list.toString();
            case "send_not":
            case "payment":
                return "1";
            case "delete_service":
                return requests.remove(f.get("ID")) != null ? "1" : "0";
            case "taeed":
                if (request == null || request.getInt("peyk_id") != 0) return "0";
                request.put("peyk_id", f.get("peyk_id")).put("peyk_name", f.get("peyk_name"));
                return "1";
            case "setNoReady":
            case "setReady":
                JSONObject nurse = nurse(f.get("id"));
                if (nurse == null) return "0";
                nurse.put("ready", action.equals("setReady") ? 1 : 0);
                if (f.containsKey("lat")) nurse.put("lat", number(f.get("lat"))).put("lon", number(f.get("lon")));
                return "1";
            case "hazer":
                if (request == null) return "0";
                request.put("hazer_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                return "1";
            case "done":
                if (request == null) return "0";
                request.put("done", "1");
                return "1";
            case "callbydriver":
                JSONObject called = nurse(f.get("peyk_id"));
                if (called != null) list.put(new JSONObject().put("phone", called.get("phone")));
                return list.toString();
            case "update_pay_type":
                if (request == null) return "0";
                request.put("pay_type", "2");
                return "1";
            case "give_waiting":
            case "give_waiting_driver":
                for (JSONObject r : requests.values()) {
                    boolean mine = action.equals("give_waiting") ? r.getString("user_phone").equals(f.get("user_phone"))
                            : r.getString("peyk_id").equals("0") && r.getString("kind_vehicle").equals(f.get("kind_vehicle"))
                            || r.getString("peyk_id").equals(f.get("ID")) && r.getString("done").equals("0");
                    if (mine) list.put(pick(r, "id", "name1", "name2", "done", "peyk_id", "kind_vehicle"));
                }
                return list.toString();
            case "GiveNumberOfTrip":
            case "safar_moshtari":
                int trips = 0;
                double kilometres = 0;
                for (JSONObject r : requests.values()) {
                    if (!r.getString("user_phone").equals(f.get("user_phone")) || !r.getString("done").equals("1")) continue;
                    trips++;
                    kilometres += number(r.optString("kilometr"));
                    list.put(pick(r, "id", "lat1", "lon1", "lat2", "lon2", "date", "address1", "address2", "price"));
                }
                if (action.equals("safar_moshtari")) return list.toString();
                return new JSONArray().put(new JSONObject().put("tedad", "" + trips).put("kiloo", "" + kilometres)).toString();
            case "upload":
                return "1";
            default:
                return null;
        }
    }

    /** Keeps the one file of a multipart body by its file name. */
    private void upload(byte[] body, String type) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"") + "filename=\"".length();
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        signatures.put(text.substring(name, text.indexOf('"', name)), file);
    }

    private JSONObject nurse(String id) throws JSONException {
        for (JSONObject nurse : nurses) if (nurse.getString("id").equals(id)) return nurse;
        return null;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) picked.put(key, from.opt(key));
        return picked;
    }

    private static double distance(JSONObject nurse, double lat, double lon) {
        return Math.hypot(nurse.optDouble("lat") - lat, nurse.optDouble("lon") - lon);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
