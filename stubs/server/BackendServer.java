/*
 * Stand-in for the app's server (https://app.example/alriza), which cannot be had here: a small
 * working HTTP server on a free loopback port that answers cerita.php, leaderboard.php and
 * kirim_ringkasan.php under /alriza/ from a JSON data file, keeping its state in memory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    /** Each recorded ringkasan under "userId:ceritaId". */
    public final Map<String, String> ringkasan = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();
    private final JSONArray cerita;
    private final List<JSONObject> users = new ArrayList<>();
    private final HttpServer http;

    /** Loads {"cerita": [{id, judul, sinopsis, isi}], "users": [{id, username}]} and starts. */
    public BackendServer(String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        cerita = data.getJSONArray("cerita");
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.add(list.getJSONObject(i).put("points", 0).put("stories_completed", 0));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/alriza/", this::handle);
        http.start();
    }

    /** What the app's alriza.server setting takes. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/alriza";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/alriza/cerita.php")) {
                answer.put("success", true).put("data", cerita);
            } else if (path.equals("/alriza/leaderboard.php")) {
                List<JSONObject> sorted = new ArrayList<>(users);
                sorted.sort((a, b) -> b.optInt("points") - a.optInt("points"));
                answer.put("success", true).put("data", new JSONArray(sorted));
            } else if (path.equals("/alriza/kirim_ringkasan.php") && ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                kirim(new JSONObject(body), answer);
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        } catch (JSONException e) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void kirim(JSONObject body, JSONObject answer) throws JSONException {
        int userId = body.getInt("user_id");
        int ceritaId = body.getInt("cerita_id");
        JSONObject user = null;
        for (JSONObject u : users) {
            if (u.getInt("id") == userId) user = u;
        }
        boolean ceritaFound = false;
        for (int i = 0; i < cerita.length(); i++) {
            ceritaFound |= cerita.getJSONObject(i).getInt("id") == ceritaId;
        }
        String message;
        if (user == null) {
            message = "Pengguna tidak ditemukan";
        } else if (!ceritaFound) {
            message = "Cerita tidak ditemukan";
        } else if (ringkasan.putIfAbsent(userId + ":" + ceritaId, body.getString("ringkasan")) != null) {
            message = "Ringkasan untuk cerita ini sudah pernah dikirim";
        } else {
            user.put("points", user.getInt("points") + 10);
            user.put("stories_completed", user.getInt("stories_completed") + 1);
            answer.put("success", true).put("message", "Ringkasan diterima");
            return;
        }
        answer.put("success", false).put("message", message);
    }
}
