/*
 * Stand-in for the app's servers, which cannot be reached from here, on the JDK's HTTP server.
 * The hosts file given with -Djdk.net.hosts.file points their names at 127.0.0.1:
 *  - the business server Urls.BASE, http://server.example:1388/android: POSTed JSON envelopes
 *    {"MsgClass":0,"MsgId":n,"MsgBody":{...}}, answered with {"MsgBody":{"status":0,...}};
 *  - the version check on the same port: a GET on "/" with query parameters (ApiClient.getDowloadUrl),
 *    and the APK download address it answers;
 *  - the log server, http://log-server.example:4230/log/api.
 * It keeps what it is sent and computes every answer from it:
 *  - MsgId 12 (upload a recording) stores the report and answers a new reportId. It refuses, with
 *    status 1 and statusMsg, a report of no logged-in user (userId <= 0) or without readings.
 *  - MsgId 16 (report detail) answers the stored report's createTime, startTime, duration and
 *    recordInfoList; status 1 and statusMsg when that user has no such report.
 *  - MsgId 32 (score) scores the stored readings out of 10 by this rule:
 *      readings counted: heartRate within 50..210 bpm;
 *      FHR (baseline): their mean, rounded;
 *      baseline: 110..160 gives 4 points, 100..109 or 161..180 gives 2, otherwise 0;
 *      variability: max - min of the readings less than 15 bpm from the baseline:
 *        6..25 gives 3 points, 3..5 gives 1, otherwise 0;
 *      accelerations: runs of consecutive counted readings at baseline + 15 or more lasting
 *        15 s or more (by their createTime, in ms): two or more give 3 points, one gives 1, none 0.
 *    title and hintInfo follow the score (8..10 normal, 5..7 doubtful, 0..4 abnormal). Nothing to
 *    score (no such report, or no counted reading) answers status 1 and statusMsg.
 *  - MsgId 48 (log upload switch) answers runUpload 1 for a user switched on by setLogSwitch, else 0.
 *  - Other MsgIds answer status 1 and statusMsg.
 *  - The log server appends each upload's logContext to that user's log and answers status 0
 *    (status 1 for an empty logContext).
 *  - The version check compares apkVersion with setLatestVersion's version, number by number
 *    ("1.10.0" is newer than "1.9.2"), and answers, unwrapped, state (0 up to date, 1 newer version,
 *    2 newer version whose update is forced), apkVersion (the newest) and downloadAddress (empty
 *    when up to date). The address, /download/app-<version>.apk, serves a zip holding version.txt
 *    with that version.
 * A request that is not JSON, or a version check without apkVersion, gets HTTP 400. setFault makes
 * every answer fail in one way, for the app's error paths: HTTP 500, or the computed answer cut in
 * half (not JSON). stop() makes the servers unreachable; what they were sent is kept for the next
 * start().
 */
package com.obradex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStandIn {

    public static final int SERVER_PORT = 1388;
    public static final int LOG_PORT = 4230;
    private static final String DOWNLOAD_PATH = "/download/";

    /** How every answer fails, for the app's error paths. */
    public enum Fault { NONE, SERVER_ERROR, MALFORMED }

    private static HttpServer server;
    private static HttpServer logServer;
    private static final Map<Integer, JSONObject> reports = new LinkedHashMap<>();
    private static final Map<Integer, Boolean> logSwitches = new HashMap<>();
    private static final Map<Integer, StringBuilder> logs = new HashMap<>();
    private static int lastReportId;
    private static String latestVersion;
    private static boolean forcedUpdate;
    private static Fault fault = Fault.NONE;

    /** Starts both servers unless they run; waits up to a minute for a port another process holds. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = bind(SERVER_PORT);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if ("/android".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                        answer(exchange, onMessage(new JSONObject(readBody(exchange))));
                    } else if ("/".equals(path) && "GET".equals(exchange.getRequestMethod())) {
                        answer(exchange, onVersionCheck(parseQuery(exchange.getRequestURI().getRawQuery())));
                    } else if (latestVersion() != null && path.equals(downloadPath())) {
                        send(exchange, 200, "application/vnd.android.package-archive", buildApk(latestVersion()));
                    } else {
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        logServer = bind(LOG_PORT);
        logServer.createContext("/log/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange, onLog(new JSONObject(readBody(exchange)).optJSONObject("MsgBody")));
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        logServer.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            logServer.stop(0);
            server = null;
            logServer = null;
        }
    }

    public static synchronized void setLatestVersion(String version, boolean forced) {
        latestVersion = version;
        forcedUpdate = forced;
    }

    public static synchronized void setLogSwitch(int userId, boolean runUpload) {
        logSwitches.put(userId, runUpload);
    }

    public static synchronized void setFault(Fault newFault) {
        fault = newFault;
    }

    /** The logs uploaded for the user, in order, or null when none was. */
    public static synchronized String getLogs(int userId) {
        StringBuilder log = logs.get(userId);
        return log == null ? null : log.toString();
    }

    /** The reports MsgId 12 stored, oldest first, each MsgBody with its reportId added. */
    public static synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports.values());
    }

    private static HttpServer bind(int port) throws IOException {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                httpServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "server-stand-in");
                        thread.setDaemon(true);
                        return thread;
                    }
                }));
                return httpServer;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private static synchronized JSONObject onMessage(JSONObject request) throws JSONException {
        JSONObject body = request.optJSONObject("MsgBody");
        if (body == null) {
            body = new JSONObject();
        }
        int userId = body.optInt("userId");
        JSONObject report = reports.get(body.optInt("reportId"));
        if (report != null && report.optInt("userId") != userId) {
            report = null;
        }
        JSONObject rsp = new JSONObject();
        switch (request.optInt("MsgId", -1)) {
            case 12:
                JSONArray readings = body.optJSONArray("recordInfoList");
                if (userId <= 0) {
                    return failure("用户未登录");
                }
                if (readings == null || readings.length() == 0) {
                    return failure("没有监测数据");
                }
                body.put("reportId", ++lastReportId);
                reports.put(lastReportId, body);
                rsp.put("reportId", lastReportId);
                break;
            case 16:
                if (report == null) {
                    return failure("报告不存在");
                }
                rsp.put("createTime", report.opt("createTime"));
                rsp.put("startTime", report.opt("startTime"));
                rsp.put("duration", report.optInt("duration"));
                rsp.put("recordInfoList", report.optJSONArray("recordInfoList"));
                break;
            case 32:
                if (report == null) {
                    return failure("报告不存在，无法评分");
                }
                if (!score(report.optJSONArray("recordInfoList"), rsp)) {
                    return failure("没有有效的胎心数据，无法评分");
                }
                break;
            case 48:
                rsp.put("runUpload", Boolean.TRUE.equals(logSwitches.get(userId)) ? 1 : 0);
                break;
            default:
                return failure("不支持的消息：" + request.optInt("MsgId", -1));
        }
        rsp.put("status", 0);
        return new JSONObject().put("MsgBody", rsp);
    }

    /** Scores the readings into rsp by the rule in the header; false when no reading counts. */
    private static boolean score(JSONArray readings, JSONObject rsp) throws JSONException {
        List<JSONObject> counted = new ArrayList<>();
        long sum = 0;
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.getJSONObject(i);
            int heartRate = reading.optInt("heartRate");
            if (heartRate >= 50 && heartRate <= 210) {
                counted.add(reading);
                sum += heartRate;
            }
        }
        if (counted.isEmpty()) {
            return false;
        }
        int baseline = Math.round((float) sum / counted.size());
        int score = baseline >= 110 && baseline <= 160 ? 4
                : baseline >= 100 && baseline <= 180 ? 2 : 0;

        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int accelerations = 0;
        long runStart = -1;
        boolean runCounted = false;
        for (JSONObject reading : counted) {
            int heartRate = reading.optInt("heartRate");
            if (Math.abs(heartRate - baseline) < 15) {
                min = Math.min(min, heartRate);
                max = Math.max(max, heartRate);
            }
            if (heartRate >= baseline + 15) {
                long time = reading.optLong("createTime");
                if (runStart < 0) {
                    runStart = time;
                    runCounted = false;
                }
                if (!runCounted && time - runStart >= 15000) {
                    accelerations++;
                    runCounted = true;
                }
            } else {
                runStart = -1;
            }
        }
        int variability = max - min;
        score += variability >= 6 && variability <= 25 ? 3 : variability >= 3 && variability <= 5 ? 1 : 0;
        score += accelerations >= 2 ? 3 : accelerations == 1 ? 1 : 0;

        rsp.put("FHR", baseline);
        rsp.put("score", score);
        if (score >= 8) {
            rsp.put("title", "监护结果正常");
            rsp.put("hintInfo", "胎心基线、变异和加速都在正常范围，请继续按时监护");
        } else if (score >= 5) {
            rsp.put("title", "监护结果可疑");
            rsp.put("hintInfo", "部分指标不理想，建议延长监护时间或稍后复查");
        } else {
            rsp.put("title", "监护结果异常");
            rsp.put("hintInfo", "多项指标异常，请尽快咨询医生");
        }
        return true;
    }

    private static synchronized JSONObject onLog(JSONObject body) throws JSONException {
        String content = body == null ? "" : body.optString("logContext");
        if (content.isEmpty()) {
            return failure("日志为空");
        }
        int userId = body.optInt("userId");
        if (!logs.containsKey(userId)) {
            logs.put(userId, new StringBuilder());
        }
        logs.get(userId).append(content);
        return new JSONObject().put("MsgBody", new JSONObject().put("status", 0));
    }

    private static synchronized JSONObject onVersionCheck(Map<String, String> query) throws JSONException {
        String apkVersion = query.get("apkVersion");
        if (apkVersion == null || apkVersion.isEmpty()) {
            throw new JSONException("no apkVersion");
        }
        boolean isUpdate = latestVersion != null && compareVersions(latestVersion, apkVersion) > 0;
        JSONObject rsp = new JSONObject();
        rsp.put("state", !isUpdate ? 0 : forcedUpdate ? 2 : 1);
        rsp.put("apkVersion", isUpdate ? latestVersion : apkVersion);
        rsp.put("downloadAddress", isUpdate
                ? "http://server.example:" + SERVER_PORT + downloadPath() : "");
        return rsp;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? parseNumber(pa[i]) : 0;
            int nb = i < pb.length ? parseNumber(pb[i]) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseNumber(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static synchronized String latestVersion() {
        return latestVersion;
    }

    private static synchronized String downloadPath() {
        return DOWNLOAD_PATH + "app-" + latestVersion + ".apk";
    }

    private static byte[] buildApk(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(version.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("MsgBody", new JSONObject().put("status", 1).put("statusMsg", message));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, JSONObject rsp) throws IOException {
        Fault current;
        synchronized (ServerStandIn.class) {
            current = fault;
        }
        String text = rsp.toString();
        if (current == Fault.SERVER_ERROR) {
            send(exchange, 500, "text/plain", new byte[0]);
        } else if (current == Fault.MALFORMED) {
            send(exchange, 200, "application/json;charset=utf-8",
                    text.substring(0, text.length() / 2).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
