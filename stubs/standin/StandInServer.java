/*
 * Stand-in for the ad distribution, log and image hosts that com.selvario.libad talks to
 * (ad-dist.ads.example, agg.ads.example and img.adhost.example). It is not the real service: it
 * serves the ads listed in stubs/ads.json and the files in stubs/files, records the log calls, and
 * runs on this machine (HTTPS on 127.0.0.1:8187, HTTP on 127.0.0.1:80). The build's hosts file
 * and keytool certificate point the names the library uses at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String DIR = System.getProperty("stub.dir", "stubs");
    private static final List<String[]> logCalls = new ArrayList<>();
    private static final Map<String, String> nextReplies = new HashMap<>();
    private static HttpsServer https;
    private static HttpServer http;
    private static JSONObject data;

    private StandInServer() {
    }

    /** Starts both servers unless they are running. */
    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        data = new JSONObject(read(new File(DIR, "ads.json")));

        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8187), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Stops both servers, so that the library finds no server listening. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            https = null;
            http = null;
        }
    }

    /** The JSON bodies the log host received on a path such as "/AD/Click", oldest first. */
    public static List<JSONObject> logs(String path) throws JSONException {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (logCalls) {
            for (String[] call : logCalls) {
                if (call[0].equals(path)) {
                    bodies.add(new JSONObject(call[1]));
                }
            }
        }
        return bodies;
    }

    public static void clearLogs() {
        synchronized (logCalls) {
            logCalls.clear();
        }
        synchronized (nextReplies) {
            nextReplies.clear();
        }
    }

    /** For tests: the next request to the path gets this body as it is, in place of the answer. */
    public static void replyOnce(String path, String body) {
        synchronized (nextReplies) {
            nextReplies.put(path, body);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(new File(DIR, "files"), path);
                if (!file.isFile()) {
                    answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            synchronized (nextReplies) {
                reply = nextReplies.remove(path);
            }
            if (reply == null) {
                reply = answerPost(path, body);
            }
            answer(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String answerPost(String path, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        if ("/ad_req_1".equals(path) || "/video_ad".equals(path)) {
            JSONArray ads = data.getJSONObject("ads").optJSONArray(request.optString("ADType"));
            if (!data.getJSONArray("AppIDs").toString().contains(JSONObject.quote(request.optString("AppID")))) {
                return "{\"ResCode\":\"1001\"}";
            }
            if (ads == null || ads.length() == 0) {
                return "{\"ResCode\":\"1002\"}";
            }
            JSONObject response;
            if ("/video_ad".equals(path)) {
                response = new JSONObject(ads.getJSONObject(0).toString());
            } else {
                response = new JSONObject().put("ADInfoList", ads);
            }
            return response.put("ResCode", "0").toString();
        }
        synchronized (logCalls) {
            logCalls.add(new String[] {path, body});
        }
        System.out.println("[stand-in log host] " + path + " " + body);
        return "{\"ResCode\":\"0\"}";
    }

    private static void answer(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
