// A stand-in for the product's web server, written from the hub's calls and parsers
// (com.sysabex.service.webapi and service.model), not from the real server.
// Every call is a JSON POST to <base>/api/2_0/lib/<method>; the reply is HTTP 200 with
// response_code, error, ts and, where the hub parses one, payload. State comes from a seed
// (stubs/seed.json, or seed.json in the data folder) and from the data folder: state.json
// (feeds, sessions, test statuses), issues/<n>/ (issue.json and the decoded attachments),
// crashes/<n>.json and logs/<fid>.log.
package com.sysabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {

    private static final String PREFIX = "/api/2_0/lib/";

    private final File mDataDir;
    private final JSONObject mSeed;
    private final JSONObject mProject;
    private final JSONObject mState;
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /**
     * Usage: WebServer host port dataDir (port 0 takes a free port).
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: WebServer <host> <port> <dataDir>");
            System.exit(2);
        }
        WebServer server = start(args[0], Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("Stand-in web server on http://" + args[0] + ":" + server.getPort() + "/");
    }

    public static WebServer start(String host, int port, File dataDir) throws IOException {
        WebServer server = new WebServer(dataDir);
        server.mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.mServer.createContext("/", server::handle);
        server.mExecutor = Executors.newCachedThreadPool();
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.start();
        return server;
    }

    private WebServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        mDataDir.mkdirs();
        File seed = new File(dataDir, "seed.json");
        mSeed = readJson(seed.isFile() ? seed : new File("stubs/seed.json"));
        File state = new File(dataDir, "state.json");
        try {
            mProject = mSeed.getJSONObject("project");
            mState = state.isFile() ? readJson(state) : new JSONObject().put("feeds", new JSONObject())
                    .put("issues", 0).put("crashes", 0);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            int at = path.lastIndexOf(PREFIX);
            JSONObject reply = null;
            if (at >= 0) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                synchronized (this) {
                    reply = call(path.substring(at + PREFIX.length()), request);
                }
            }
            if (reply == null) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                send(exchange, 200, reply.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(ex)) + "}");
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject call(String method, JSONObject request) throws Exception {
        switch (method) {
            case "auth":
                return auth(request);
            case "check_auth":
                return checkAuth(request);
            case "version":
                return version(request);
            case "post_crash":
                return postCrash(request);
            case "resume":
            case "suspend":
            case "idle":
            case "unidle":
            case "post_logs":
            case "post_issue":
            case "requirements":
            case "requirement":
                break;
            default:
                return null;
        }
        String token = request.optString("access_token");
        JSONObject feed = feed(token);
        if (feed == null) {
            return reply(403, "Unknown access token");
        }
        String fid = token.substring(0, token.lastIndexOf('-'));
        String sessionKey = token.substring(token.lastIndexOf('-') + 1);
        switch (method) {
            case "resume":
                if (mSeed.getJSONObject("build").optBoolean("closed")) {
                    return buildClosed();
                }
                setSession(feed, request.optString("session_key", sessionKey), "active", request);
                return reply(0, "").put("payload", authPayload(fid, feed));
            case "suspend":
                setSession(feed, sessionKey, "suspended", request);
                return reply(0, "");
            case "idle":
                setSession(feed, sessionKey, "idle", request);
                return reply(0, "");
            case "unidle":
                // The token already carries the new session key.
                setSession(feed, sessionKey, "active", request);
                return reply(0, "");
            case "post_logs":
                return postLogs(fid, sessionKey, request);
            case "post_issue":
                return postIssue(fid, sessionKey, request);
            case "requirements":
                return requirements(feed, request);
            default:
                return requirement(feed, request);
        }
    }

    private JSONObject auth(JSONObject request) throws Exception {
        if (!mProject.getString("api_key").equals(request.optString("api_key"))) {
            return reply(75, "Invalid API key");
        }
        if (!isKnownApp(request.optString("app_id"))) {
            return locked(74, "Application not found");
        }
        if (mSeed.getJSONObject("build").optBoolean("closed")) {
            return buildClosed();
        }
        String fid;
        do {
            fid = String.format("%016x", mRandom.nextLong());
        } while (mState.getJSONObject("feeds").has(fid));
        JSONObject feed = new JSONObject()
                .put("app_id", request.optString("app_id"))
                .put("udid", request.optString("udid"))
                .put("created", System.currentTimeMillis())
                .put("statuses", new JSONObject())
                .put("sessions", new JSONObject());
        mState.getJSONObject("feeds").put(fid, feed);
        setSession(feed, request.optString("session_key"), "active", request);
        return reply(0, "").put("payload", authPayload(fid, feed));
    }

    /**
     * The app id is Base64 of "2_<package>__<versionName>__<versionCode>"; the project knows its
     * apps by package.
     */
    private boolean isKnownApp(String appId) throws JSONException {
        String app = new String(Base64.getMimeDecoder().decode(appId), StandardCharsets.UTF_8);
        JSONArray packages = mProject.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (app.startsWith("2_" + packages.getString(i) + "__")) {
                return true;
            }
        }
        return false;
    }

    private JSONObject buildClosed() throws JSONException {
        return locked(77, "This build is closed");
    }

    /**
     * A lock-type error (74, 77): the url_scheme offers "try again" and a link to the hub.
     */
    private JSONObject locked(int code, String error) throws JSONException {
        JSONObject urlScheme = new JSONObject()
                .put("url", mSeed.getJSONObject("urls").getString("o"))
                .put("title", "Open Sysabex")
                .put("refresh", 1);
        return reply(code, error).put("url_scheme", urlScheme);
    }

    private JSONObject checkAuth(JSONObject request) throws JSONException {
        if (request.has("access_token")) {
            return feed(request.getString("access_token")) != null ? reply(0, "") : reply(403, "Unknown access token");
        }
        return mProject.getString("api_key").equals(request.optString("api_key")) ? reply(0, "") : reply(75, "Invalid API key");
    }

    private JSONObject version(JSONObject request) throws Exception {
        JSONObject hub = mSeed.getJSONObject("hub");
        boolean available = compareVersions(request.optString("version"), hub.getString("version")) < 0;
        mState.put("hub_version", request.optString("version"));
        save();
        return reply(0, "")
                .put("update_available", available)
                .put("update_mandatory", available && hub.optBoolean("mandatory"))
                .put("available_version", hub.getString("version"))
                .put("url", hub.getString("url"))
                .put("description", hub.getString("description"));
    }

    private JSONObject postCrash(JSONObject request) throws Exception {
        int number = mState.getInt("crashes") + 1;
        mState.put("crashes", number);
        request.put("received", System.currentTimeMillis());
        writeJson(new File(mDataDir, "crashes/" + number + ".json"), request);
        save();
        return reply(0, "");
    }

    private JSONObject postLogs(String fid, String sessionKey, JSONObject request) throws Exception {
        JSONArray logs = request.optJSONArray("logs");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; logs != null && i < logs.length(); i++) {
            lines.append(logs.getJSONObject(i).put("session_key", sessionKey)).append('\n');
        }
        File file = new File(mDataDir, "logs/" + fid + ".log");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return reply(0, "");
    }

    private JSONObject postIssue(String fid, String sessionKey, JSONObject request) throws Exception {
        int number = mState.getInt("issues") + 1;
        File dir = new File(mDataDir, "issues/" + number);
        dir.mkdirs();
        JSONObject issue = request.optJSONObject("issue");
        JSONArray attachments = issue != null ? issue.optJSONArray("attachments") : null;
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            String name = new File(attachment.optString("name")).getName().replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty() || name.startsWith(".")) {
                name = "attachment" + i + name;
            }
            byte[] bytes = Base64.getMimeDecoder().decode(attachment.optString("file"));
            Files.write(new File(dir, name).toPath(), bytes);
            attachment.remove("file");
            attachment.put("path", name).put("size", bytes.length);
        }
        request.put("fid", fid).put("session_key", sessionKey).put("received", System.currentTimeMillis());
        writeJson(new File(dir, "issue.json"), request);
        mState.put("issues", number);
        save();
        return reply(0, "");
    }

    private JSONObject requirements(JSONObject feed, JSONObject request) throws JSONException {
        int status = request.getInt("status");
        int pageSize = mProject.getInt("page_size");
        int from = request.optInt("page") * pageSize;
        List<JSONObject> matching = new ArrayList<>();
        JSONArray tests = mProject.getJSONArray("tests");
        for (int i = 0; i < tests.length(); i++) {
            JSONObject test = test(feed, tests.getJSONObject(i));
            if (test.getInt("s") == status) {
                matching.add(test);
            }
        }
        matching.sort((a, b) -> Integer.compare(a.optInt("n"), b.optInt("n")));
        JSONArray page = new JSONArray();
        for (int i = Math.max(from, 0); i < matching.size() && i < from + pageSize; i++) {
            page.put(matching.get(i));
        }
        return reply(0, "").put("payload", new JSONObject().put("page_size", pageSize).put("requirements", page));
    }

    /**
     * Without "status" answers the test; with it sets the feed's status of the test first. An
     * intermediate, non-setter status makes the test the feed's active one; any other status
     * clears the active test if it is this one.
     */
    private JSONObject requirement(JSONObject feed, JSONObject request) throws Exception {
        long rid = request.getLong("rid");
        JSONObject seedTest = findById(mProject.getJSONArray("tests"), "rid", rid);
        if (seedTest == null) {
            return reply(76, "Unknown requirement");
        }
        if (request.has("status")) {
            int status = request.getInt("status");
            JSONObject testStatus = findById(mProject.getJSONObject("schema").getJSONArray("s"), "id", status);
            if (testStatus == null) {
                return reply(20, "Unknown status");
            }
            feed.getJSONObject("statuses").put(String.valueOf(rid), status);
            if (testStatus.optInt("int") == 1 && testStatus.optInt("s") == 0) {
                feed.put("active_rid", rid);
            } else if (feed.optLong("active_rid", -1) == rid) {
                feed.remove("active_rid");
            }
            save();
        }
        return reply(0, "").put("payload", new JSONObject().put("requirement", test(feed, seedTest)));
    }

    private JSONObject authPayload(String fid, JSONObject feed) throws JSONException {
        JSONObject organization = mSeed.getJSONObject("organization");
        JSONObject build = mSeed.getJSONObject("build");
        JSONObject revision = new JSONObject()
                .put("t", build.getString("t"))
                .put("b", build.getString("b"))
                .put("i", build.getString("i"))
                .put("project", mProject.getString("t"))
                .put("organization", organization.getString("t"));
        JSONObject settings = new JSONObject()
                .put("fid", fid)
                .put("r", revision)
                .put("p", new JSONObject().put("t", mProject.getString("t")).put("i", mProject.getString("i")))
                .put("o", organization)
                .put("u", mSeed.getJSONObject("user"))
                .put("it", mProject.getJSONArray("it"))
                .put("ip", mProject.getJSONArray("ip"))
                .put("props", mProject.getJSONObject("props"))
                .put("s", mSeed.getJSONObject("urls"))
                .put("t", mProject.getJSONObject("schema"));
        JSONObject payload = new JSONObject().put("s", settings);
        if (feed.has("active_rid")) {
            JSONObject active = findById(mProject.getJSONArray("tests"), "rid", feed.getLong("active_rid"));
            if (active != null) {
                payload.put("ta", test(feed, active));
            }
        }
        return payload;
    }

    /**
     * The seed's test with the feed's status for it, when the feed has set one.
     */
    private static JSONObject test(JSONObject feed, JSONObject seedTest) throws JSONException {
        JSONObject test = new JSONObject(seedTest.toString());
        String rid = String.valueOf(seedTest.getLong("rid"));
        JSONObject statuses = feed.getJSONObject("statuses");
        if (statuses.has(rid)) {
            test.put("s", statuses.getInt(rid));
        }
        return test;
    }

    private JSONObject feed(String token) throws JSONException {
        int dash = token.lastIndexOf('-');
        return dash > 0 ? mState.getJSONObject("feeds").optJSONObject(token.substring(0, dash)) : null;
    }

    private void setSession(JSONObject feed, String sessionKey, String state, JSONObject request) throws Exception {
        feed.getJSONObject("sessions").put(sessionKey, new JSONObject()
                .put("state", state)
                .put("at", request.optLong("at")));
        save();
    }

    private static JSONObject findById(JSONArray array, String key, long id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getLong(key) == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject reply(int code, String error) throws JSONException {
        return new JSONObject()
                .put("response_code", code)
                .put("error", error)
                .put("ts", System.currentTimeMillis());
    }

    /**
     * Compares dotted versions number by number, e.g. "2.0.9" < "2.1".
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private void save() throws Exception {
        writeJson(new File(mDataDir, "state.json"), mState);
    }

    private static void writeJson(File file, JSONObject json) throws Exception {
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static JSONObject readJson(File file) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            throw new IOException(file + ": " + ex.getMessage(), ex);
        }
    }
}
