/*
 * Runs each GET or JSON POST on its own new thread and hands the result back through a callback
 * posted to the main looper. get and post both go through request, which first rewrites the server
 * prefix, then writes a body only for POST. A status outside 2xx is turned into an error, and the
 * reply is read line by line into one string.
 */
package com.alriza.app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a request off the main thread and answers on the main thread, since callers touch views.
 * The system property alriza.server, when set, takes the place of the server named in the URL.
 */
public class ApiClient {
    private static final String SERVER = "https://app.example/alriza";

    public interface ApiCallback {
        void onSuccess(String response);

        void onError(String error);
    }

    public static void get(String url, ApiCallback callback) {
        request(url, null, callback);
    }

    public static void post(String url, String jsonBody, ApiCallback callback) {
        request(url, jsonBody, callback);
    }

    private static void request(String url, String body, ApiCallback callback) {
        // Bound to the main looper rather than the caller's, so callbacks land on the main thread
        // whatever thread called get or post.
        Handler main = new Handler(Looper.getMainLooper());
        String server = System.getProperty("alriza.server");
        String target = server != null && url.startsWith(SERVER) ? server + url.substring(SERVER.length()) : url;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                // A null body leaves HttpURLConnection's default GET; any non-null body, even an
                // empty one, makes the request a POST.
                if (body != null) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // getResponseCode sends the request and waits; a code such as 404 becomes an
                // IOException so it reaches onError as "HTTP 404".
                int code = conn.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code);
                }
                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        // Line breaks are normalised to '\n', and a non-empty body always ends
                        // with one.
                        response.append(line).append('\n');
                    }
                }
                main.post(() -> callback.onSuccess(response.toString()));
            } catch (IOException e) {
                // Only IOException reaches onError; its message is passed through as is.
                main.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }
}
