/*
 * Stand-in for the survey server that the app reaches at Controller.URL_IP, which can't be had
 * here. It answers only the requests the app makes, from the seed file beside it (users, floors,
 * survey lines, survey points, test points and floor-plan images) and from the uploads it has
 * kept. Tests start it in-process; the README gives the command that runs it alone.
 */
package surveystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyServer {
    /** The upload paths ServerUploaderN posts to. */
    private static final List<String> DATA_TYPES = Arrays.asList("wifi", "acc", "mag", "ori", "gyro", "gra", "baro", "ble", "rawble");

    private final HttpServer server;
    private final File seedFolder;
    private final JSONObject seed;
    /** uuId -> upload type -> bodies received */
    private final Map<String, Map<String, List<String>>> uploads = new HashMap<>();

    /** Serves the seed file on the loopback port given; 0 takes a free one. */
    public SurveyServer(File seedFile, int port) throws IOException, JSONException {
        seedFolder = seedFile.getAbsoluteFile().getParentFile();
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What has been uploaded under this uuId, by upload type. */
    public synchronized Map<String, List<String>> getUploads(String uuId) {
        Map<String, List<String>> byType = uploads.get(uuId);
        return byType == null ? new HashMap<>() : byType;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("GET") && parts[0].equals("floors") && parts.length == 1) {
                sendJson(exchange, 200, floors(null).toString());
            } else if (method.equals("GET") && parts[0].equals("floors") && parts.length == 3 && parts[1].equals("user")) {
                sendJson(exchange, 200, floors(parts[2]).toString());
            } else if (method.equals("GET") && parts[0].equals("floors") && parts.length == 3 && parts[2].equals("image")) {
                sendImage(exchange, parts[1]);
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("floor")
                    && Arrays.asList("surveylines", "surveyPoints", "testPoints").contains(parts[0])) {
                sendJson(exchange, 200, ofFloor(seed.getJSONArray(parts[0]), parts[2]).toString());
            } else if (method.equals("GET") && parts[0].equals("collector-login")) {
                sendLogin(exchange, exchange.getRequestURI().getRawQuery());
            } else if (method.equals("POST") && parts[0].equals("data") && parts.length == 2 && DATA_TYPES.contains(parts[1])) {
                keepUpload(exchange, parts[1]);
            } else if (method.equals("DELETE") && parts[0].equals("data") && parts.length == 2) {
                boolean removed;
                synchronized (this) {
                    removed = uploads.remove(parts[1]) != null;
                }
                sendJson(exchange, 200, new JSONObject().put("result", removed ? "success" : "fail").toString());
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** All floors, or the floors of one user, without the owner field. */
    private JSONArray floors(String userId) throws JSONException {
        JSONArray seedFloors = seed.getJSONArray("floors");
        JSONArray result = new JSONArray();
        for (int i = 0; i < seedFloors.length(); i++) {
            JSONObject floor = new JSONObject(seedFloors.getJSONObject(i).toString());
            Object owner = floor.remove("owner");
            if (userId == null || userId.equals(owner)) result.put(floor);
        }
        return result;
    }

    private JSONArray ofFloor(JSONArray items, String floorId) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("floorId").equals(floorId)) result.put(items.getJSONObject(i));
        }
        return result;
    }

    private JSONObject floor(String floorId) throws JSONException {
        JSONArray seedFloors = seed.getJSONArray("floors");
        for (int i = 0; i < seedFloors.length(); i++) {
            if (seedFloors.getJSONObject(i).getString("_id").equals(floorId)) return seedFloors.getJSONObject(i);
        }
        return null;
    }

    /** The floor-plan file, typed as the floor's floorPlanType says. */
    private void sendImage(HttpExchange exchange, String floorId) throws IOException, JSONException {
        JSONObject floor = floor(floorId);
        File image = floor == null ? null : new File(seedFolder, floor.getString("floorPlan"));
        if (image == null || !image.isFile()) {
            send(exchange, 404, "text/plain", "no floor plan".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, floor.getString("floorPlanType"), Files.readAllBytes(image.toPath()));
        }
    }

    /** A form for the user id; a known id gets the page that hands it to the app's bridge. */
    private void sendLogin(HttpExchange exchange, String query) throws IOException, JSONException {
        String id = query == null || !query.startsWith("id=") ? null : URLDecoder.decode(query.substring(3), "UTF-8");
        String body;
        if (id != null && seedUsers().contains(id)) {
            body = "<p>로그인 중..</p><script>window.interface.getLoginId('" + id + "');</script>";
        } else {
            body = (id == null ? "" : "<p>등록되지 않은 아이디입니다.</p>")
                    + "<form method='get' action='collector-login'><input name='id' placeholder='ID'><button>로그인</button></form>";
        }
        send(exchange, 200, "text/html; charset=utf-8",
                ("<html><head><meta charset='utf-8'></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private List<String> seedUsers() throws JSONException {
        JSONArray users = seed.getJSONArray("users");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) result.add(users.getString(i));
        return result;
    }

    /** Keeps a JSON body with a uuId under that uuId and the upload type. */
    private void keepUpload(HttpExchange exchange, String type) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String uuId;
        try {
            uuId = new JSONObject(body).optString("uuId", "");
        } catch (JSONException e) {
            uuId = "";
        }
        if (uuId.isEmpty()) {
            sendJson(exchange, 400, new JSONObject().put("result", "fail").toString());
            return;
        }
        synchronized (this) {
            uploads.computeIfAbsent(uuId, k -> new HashMap<>()).computeIfAbsent(type, k -> new ArrayList<>()).add(body);
        }
        sendJson(exchange, 200, new JSONObject().put("result", "success").toString());
    }

    private void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs alone: args are the port (8080 when absent) and the seed file. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File seedFile = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        SurveyServer server = new SurveyServer(seedFile, port);
        System.out.println("Survey server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
