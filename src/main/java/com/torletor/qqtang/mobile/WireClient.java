/*
 * Sends JSON requests to a single game gateway base URL and keeps the one bearer token that login
 * returns, which state, action and roomLink then attach. Every request goes through exchange. It
 * registers its connection in a shared set so close can cut off requests still in flight, turns
 * network and HTTP errors into IOExceptions with user-facing messages, and reports timing to an
 * optional observer. A successful login must come before state, action or roomLink. logout and
 * close both clear the token, and once close has run every call fails.
 */
package com.torletor.qqtang.mobile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/** Small HTTP client for the mobile game gateway. */
public final class WireClient implements Closeable {
    /**
     * Cap of 1,048,576 bytes that readBody applies to one response body.
     */
    private static final int MAX_RESPONSE = 1 << 20;
    private static final String GATEWAY = "https://connect.game-gateway.example/mobile/v1/";
    public static final String REGISTRATION_URL = "https://account.game-gateway.example/register";
    /**
     * Called once per tracked exchange, on the calling thread, from its finally block. The kind is
     * "login", "state" or "action", and status stays 0 when no response code was read.
     */
    interface Observer { void finished(String kind, int status, long millis); }

    private final String base;
    /**
     * Sent as a request header only on login, and only when non-empty.
     */
    String battleMaps = "";
    /**
     * Guarded by this; holds the connections that are mid-request so close can disconnect them.
     */
    private final Set<HttpURLConnection> active = new HashSet<>();
    /**
     * Volatile because exchange reads it without holding the lock.
     */
    private volatile boolean liveRoom;
    private volatile boolean roomStream;
    private String token = "";
    private boolean loggingIn;
    private boolean closed;
    private volatile Observer observer;

    WireClient(String base) {
        try {
            URL parsed = new URL(base);
            boolean loopback = "127.0.0.1".equals(parsed.getHost()) && "http".equals(parsed.getProtocol());
            if (!(GATEWAY.equals(base) || loopback) || !"/mobile/v1/".equals(parsed.getPath())
                || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null)
                throw new IllegalArgumentException("游戏服务器地址无效");
        } catch (IOException failure) {
            // A malformed URL arrives here as MalformedURLException, which is an IOException.
            throw new IllegalArgumentException("游戏服务器地址无效", failure);
        }
        this.base = base;
    }

    void setLiveRoom(boolean enabled) { liveRoom = enabled; }
    boolean supportsRoomStream() { return roomStream; }

    MobileRoomLink roomLink(int room, MobileRoomLink.Listener listener) throws IOException {
        // Both a login and a server that advertised room_stream at login are required;
        // currentToken throws Failure 401 when no token is held.
        if (room <= 0 || !roomStream) throw new IOException("房间实时通道未启用");
        String url = base.replaceFirst("^http", "ws") + "room?room=" + room;
        return new MobileRoomLink(url, currentToken(), listener);
    }

    void observe(Observer next) { observer = next; }

    public WireClient() { this(GATEWAY); }

    public JSONObject login(String account, String password) throws IOException {
        synchronized (this) {
            ensureOpen();
            // The flag is set under the lock so a second concurrent login fails instead of racing.
            // The network call itself runs unlocked so close can interrupt it.
            if (loggingIn || !token.isEmpty()) throw new IOException("正在登录或已经登录");
            loggingIn = true;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("account", account);
            payload.put("password", password);
            JSONObject response = exchange("login", "", payload);
            String next = response.optString("token", "");
            // The token must be 1 to 2048 characters from a fixed set, and the response must
            // include a channels array; otherwise nothing is stored.
            if (next.length() < 1 || next.length() > 2048 || !next.matches("[A-Za-z0-9._~+/=-]+")
                || response.optJSONArray("channels") == null)
                throw new IOException("服务器未返回有效的登录会话和频道列表");
            synchronized (this) {
                // Checked again because close may have run during the exchange; in that case the
                // new token is discarded.
                ensureOpen();
                token = next;
                roomStream = response.optInt("room_stream") == 1;
            }
            // Callers get the login response without the token, which stays private to this
            // client.
            response.remove("token");
            return response;
        } catch (JSONException failure) {
            throw new IOException("登录信息格式错误", failure);
        } finally {
            // Reset on every path, so a failed login can be retried.
            synchronized (this) { loggingIn = false; }
        }
    }

    public JSONObject state(long after) throws IOException {
        if (after < 0) throw new IllegalArgumentException("消息位置无效");
        return exchange("state?after=" + after, currentToken(), null);
    }

    public JSONObject action(String operation, JSONObject arguments) throws IOException {
        JSONObject payload = new JSONObject();
        try {
            // Arguments are copied into a fresh object. "op" is written last, so it overrides any
            // "op" key the caller passed.
            if (arguments != null) for (Iterator<String> keys = arguments.keys(); keys.hasNext(); ) {
                String key = keys.next();
                payload.put(key, arguments.get(key));
            }
            payload.put("op", operation);
        } catch (JSONException failure) {
            throw new IOException("操作参数格式错误", failure);
        }
        return exchange("action", currentToken(), payload);
    }

    public void logout() throws IOException {
        String current;
        synchronized (this) {
            // The token is cleared before the network call, so the client counts as logged out
            // even if the server request fails. The captured value is still sent for the logout
            // itself.
            current = token;
            token = "";
            roomStream = false;
        }
        if (current.isEmpty()) return;
        JSONObject payload = new JSONObject();
        try { payload.put("op", "logout"); } catch (JSONException failure) { throw new IOException(failure); }
        exchange("action", current, payload);
    }

    private synchronized String currentToken() throws IOException {
        ensureOpen();
        if (token.isEmpty()) throw new Failure(401, "请先登录游戏账号");
        return token;
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("游戏连接已关闭");
    }

    /**
     * Opens, sends and reads one request, and returns the parsed body only on a 2xx JSON response.
     * Everything else becomes an IOException; a Failure carries the HTTP status.
     */
    private JSONObject exchange(String endpoint, String requestToken, JSONObject payload) throws IOException {
        long started = System.nanoTime();
        HttpURLConnection http = (HttpURLConnection) new URL(base + endpoint).openConnection();
        boolean tracked = false;
        boolean finished = false;
        int status = 0;
        try {
            synchronized (this) {
                // The closed check and the registration share one lock. Either close sees this
                // connection and disconnects it, or this call sees closed and stops.
                ensureOpen();
                active.add(http);
                tracked = true;
            }
            http.setUseCaches(false);
            // Redirects are not followed, so a 3xx response is reported as a failure.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(8_500);
            http.setReadTimeout(12_000);
            if (endpoint.equals("login") && !battleMaps.isEmpty())
                http.setRequestProperty("X-Torletor-Battle-Maps", battleMaps);
            if (liveRoom && endpoint.startsWith("state?"))
                http.setRequestProperty("X-Torletor-Room-Stream", "1");
            http.setRequestProperty("Accept", "application/json");
            if (!requestToken.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + requestToken);
            if (payload != null) {
                http.setRequestMethod("POST");
                http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                http.setDoOutput(true);
                byte[] content = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends a Content-Length header and streams the body without
                // extra buffering.
                http.setFixedLengthStreamingMode(content.length);
                try (OutputStream output = http.getOutputStream()) { output.write(content); }
            }
            status = http.getResponseCode();
            boolean success = status >= 200 && status < 300;
            // A 401 clears the stored token only if it still matches the one sent, so a token from
            // a newer login survives.
            if (status == 401 && !requestToken.isEmpty()) {
                synchronized (this) { if (requestToken.equals(token)) token = ""; }
            }
            String contentType = http.getContentType();
            // A non-JSON 2xx response gets a plain IOException; a non-JSON error response gets a
            // Failure with the generic status message.
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw success ? new IOException("服务器未返回游戏数据，请检查安卓服务状态")
                    : new Failure(status, fallback(status));
            }
            JSONObject body;
            // For non-2xx responses the error stream is read, and it can be null.
            try (InputStream stream = success ? http.getInputStream() : http.getErrorStream()) {
                if (stream == null) throw new Failure(status, fallback(status));
                try {
                    body = new JSONObject(readBody(stream));
                } catch (JSONException unreadable) {
                    throw new Failure(status, success ? "服务器返回了无法读取的游戏数据" : fallback(status));
                }
            }
            // The body was read completely, so the connection is left open for reuse.
            finished = true;
            if (success) return body;
            String message = body.optString("error", "").trim();
            // The server's error text is used only if it is non-blank and at most 180 characters.
            throw new Failure(status, message.isEmpty() || message.length() > 180 ? fallback(status) : message);
        } catch (UnknownHostException failure) {
            throw new IOException("找不到游戏服务器，请检查手机网络", failure);
        } catch (SSLException failure) {
            throw new IOException("游戏服务器的安全连接失败，请核对网络与手机时间", failure);
        } catch (SocketTimeoutException failure) {
            // POST requests get a message saying the result is unknown, since the server may
            // already have applied the operation.
            throw new IOException(payload == null ? "读取游戏状态超时，请刷新"
                : "服务器响应超时，操作结果尚未确认，请刷新查看", failure);
        } catch (SocketException | EOFException failure) {
            throw new IOException("游戏连接已中断，请重试。发送中的消息请先核对聊天记录。", failure);
        } finally {
            if (tracked) {
                synchronized (this) { active.remove(http); }
                // Only a fully read response keeps its connection. Any other exit disconnects it.
                if (!finished) http.disconnect();
                Observer listener = observer;
                if (listener != null) {
                    long elapsed = (System.nanoTime() - started) / 1_000_000L;
                    // For example, the endpoint "state?after=5" is reported as "state".
                    listener.finished(endpoint.startsWith("state?") ? "state"
                        : "login".equals(endpoint) ? "login" : "action", status, elapsed);
                }
            }
        }
    }

    private static String readBody(InputStream stream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int count; (count = stream.read(buffer)) != -1; ) {
            // The size check runs before each write. At 1,046,000 bytes, a 4096-byte read would
            // reach 1,050,096, which is over the cap, so it throws.
            if (output.size() + count > MAX_RESPONSE) throw new IOException("服务器数据超过本次读取上限");
            output.write(buffer, 0, count);
        }
        // Decoding happens only after the whole body is read, so multi-byte characters split
        // across reads come out intact.
        return output.toString("UTF-8");
    }

    /**
     * Picks a user-facing message by status. Unlisted codes, including 0 and 3xx, get the generic
     * message with the number appended.
     */
    private static String fallback(int status) {
        if (status == 404) return "游戏服务器尚未开放安卓原生接口，请联系服主检查服务器版本";
        if (status == 401) return "账号或密码有误，或登录状态已过期";
        if (status == 403) return "服务器未允许本次操作";
        if (status == 429) return "操作过于频繁，请稍后再试";
        if (status >= 500) return "游戏服务暂时不可用，请稍后重试";
        return "游戏服务器未接受本次请求（" + status + "）";
    }

    @Override public void close() {
        HttpURLConnection[] pending;
        synchronized (this) {
            closed = true;
            token = "";
            // The snapshot is taken under the lock, and disconnects happen outside it so exchange
            // threads can still reach their finally blocks. Calling close again is harmless.
            pending = active.toArray(new HttpURLConnection[0]);
        }
        for (HttpURLConnection item : pending) item.disconnect();
    }

    /**
     * Carries the HTTP status so callers can tell, for example, an expired login (401) from rate
     * limiting (429).
     */
    public static final class Failure extends IOException {
        public final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
}
