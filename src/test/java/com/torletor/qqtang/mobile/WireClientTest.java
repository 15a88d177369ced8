/*
 * Rules of the gateway client against a loopback HTTP server: statuses, bodies and transport
 * failures become messages, login checks its token, a 401 clears only the token it was sent with,
 * response bodies are capped, and close cuts off requests in flight.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WireClientTest {
    /**
     * The handler that answers every request; each test swaps it by assigning reply.
     */
    interface Reply { void to(HttpExchange exchange, String body) throws Exception; }
    interface Call { void run() throws Exception; }

    private HttpServer server;
    private String base;
    /**
     * Handler threads of the server pool read this while the test thread assigns it, hence
     * volatile.
     */
    private volatile Reply reply;
    /** Each request as "METHOD path auth body". */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a request that is held on a latch leave other requests free to be
        // served, as the 401 and close tests need.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            // A handler that throws, for example when its latch wait is interrupted, closes the
            // exchange so the client sees a cut connection instead of waiting.
            try { reply.to(exchange, body); } catch (Exception e) { exchange.close(); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/v1/";
    }

    @After public void stop() { server.stop(0); }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no body at all, whereas 0 would ask for a chunked
        // body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /**
     * Returns the IOException that the call throws; any other exception, or no exception at all,
     * fails the test.
     */
    private static IOException failure(Call call) {
        try { call.run(); } catch (IOException e) { return e; } catch (Exception e) { throw new AssertionError(e); }
        throw new AssertionError("no failure");
    }

    private static void assertFailure(int status, String message, IOException error) {
        assertTrue(error.getMessage(), error instanceof WireClient.Failure);
        assertEquals(status, ((WireClient.Failure) error).status);
        assertEquals(message, error.getMessage());
    }

    /**
     * Every later request gets this same answer until reply is replaced.
     */
    private void answer(int status, String type, String body) { reply = (exchange, in) -> send(exchange, status, type, body); }

    private WireClient loggedIn(String token) throws IOException {
        answer(200, "application/json", "{\"token\":\"" + token + "\",\"channels\":[]}");
        WireClient wire = new WireClient(base);
        wire.login("a", "p");
        return wire;
    }

    @Test public void statusesBodiesAndTransportBecomeMessages() throws IOException {
        WireClient wire = new WireClient(base);
        // Each row: reply status, content type, body, then the expected Failure status and
        // message. The rows show that the error text is trimmed, and that a blank text or one of
        // 181 characters falls back to the generic text with the status. A 200 whose JSON type is
        // written in mixed case with a charset is still parsed as JSON.
        Object[][] cases = {
            {404, "text/html", "<p>", 404, "游戏服务器尚未开放安卓原生接口，请联系服主检查服务器版本"},
            {401, null, "", 401, "账号或密码有误，或登录状态已过期"},
            {403, "text/plain", "no", 403, "服务器未允许本次操作"},
            {429, "text/plain", "slow", 429, "操作过于频繁，请稍后再试"},
            {503, "text/plain", "down", 503, "游戏服务暂时不可用，请稍后重试"},
            {302, "text/plain", "moved", 302, "游戏服务器未接受本次请求（302）"},
            {400, "application/json", "{\"error\":\"  房间已满 \"}", 400, "房间已满"},
            {409, "application/json", "{\"error\":\"" + "长".repeat(181) + "\"}", 409, "游戏服务器未接受本次请求（409）"},
            {400, "application/json", "{\"error\":\"   \"}", 400, "游戏服务器未接受本次请求（400）"},
            {500, "application/json", "{oops", 500, "游戏服务暂时不可用，请稍后重试"},
            {200, "Application/JSON; charset=UTF-8", "not json", 200, "服务器返回了无法读取的游戏数据"},
        };
        for (Object[] row : cases) {
            answer((Integer) row[0], (String) row[1], (String) row[2]);
            assertFailure((Integer) row[3], (String) row[4], failure(() -> wire.login("a", "p")));
        }
        // A 200 that is not JSON is a plain IOException, not a Failure carrying a status.
        answer(200, "text/html", "<html>");
        IOException plain = failure(() -> wire.login("a", "p"));
        assertFalse(plain instanceof WireClient.Failure);
        assertEquals("服务器未返回游戏数据，请检查安卓服务状态", plain.getMessage());

        int closed;
        // Binding a socket and then closing it yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        WireClient nowhere = new WireClient("http://127.0.0.1:" + closed + "/mobile/v1/");
        assertEquals("游戏连接已中断，请重试。发送中的消息请先核对聊天记录。",
                failure(() -> nowhere.login("a", "p")).getMessage());
    }

    @Test public void loginKeepsOnlyAWellFormedTokenAndSendsIt() throws Exception {
        WireClient wire = new WireClient(base);
        // Refused in turn: a token with a space, a body without channels, an empty token and a
        // 2049-character token.
        String[] rejected = {
            "{\"token\":\"bad token\",\"channels\":[]}",
            "{\"token\":\"good\"}",
            "{\"token\":\"\",\"channels\":[]}",
            "{\"token\":\"" + "a".repeat(2049) + "\",\"channels\":[]}",
        };
        for (String body : rejected) {
            answer(200, "application/json", body);
            assertEquals(body, "服务器未返回有效的登录会话和频道列表", failure(() -> wire.login("a", "p")).getMessage());
            // After a refused login no token is held, so state fails locally with 401 and nothing
            // reaches the server.
            int before = seen.size();
            assertFailure(401, "请先登录游戏账号", failure(() -> wire.state(0)));
            assertEquals(before, seen.size());
        }
        // 14 characters plus 2034 gives 2048, the longest token that is accepted, and shows that .
        // _ ~ + / = and - are allowed.
        String token = "A.b_c~d+e/f=g-" + "z".repeat(2034);
        answer(200, "application/json", "{\"token\":\"" + token + "\",\"channels\":[1],\"room_stream\":1}");
        JSONObject response = wire.login("a", "p");
        // The token is kept by the client and removed from the response that it returns.
        assertFalse(response.has("token"));
        assertEquals(1, response.getJSONArray("channels").length());
        assertTrue(wire.supportsRoomStream());
        // The login request carries no Authorization header, which is recorded as "null".
        assertTrue(seen.get(seen.size() - 1).startsWith("POST /mobile/v1/login null "));
        assertEquals("正在登录或已经登录", failure(() -> wire.login("a", "p")).getMessage());

        answer(200, "application/json", "{}");
        wire.state(5);
        assertEquals("GET /mobile/v1/state Bearer " + token + " ", seen.get(seen.size() - 1));
        // The op argument wins over an "op" key in the payload, so the body says "move" and not
        // "logout".
        wire.action("move", new JSONObject().put("op", "logout").put("x", 1));
        String last = seen.get(seen.size() - 1);
        // The body is taken from after the last space, which works because the compact JSON here
        // has no spaces.
        JSONObject sent = new JSONObject(last.substring(last.lastIndexOf(' ') + 1));
        assertEquals("move", sent.getString("op"));
        assertEquals(1, sent.getInt("x"));
        // A negative cursor is refused before any request is sent.
        try { wire.state(-1); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void a401ClearsOnlyTheTokenItWasSentWith() throws Exception {
        WireClient wire = loggedIn("old");
        // The state call that uses "old" is held until the client has logged out and back in as
        // "new", so its late 401 can be checked against the newer token.
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        reply = (exchange, body) -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if ("Bearer old".equals(auth) && exchange.getRequestURI().getPath().endsWith("state")) {
                arrived.countDown();
                release.await(10, TimeUnit.SECONDS);
                send(exchange, 401, "application/json", "{\"error\":\"会话已过期\"}");
            } else if (exchange.getRequestURI().getPath().endsWith("login")) {
                send(exchange, 200, "application/json", "{\"token\":\"new\",\"channels\":[]}");
            } else {
                send(exchange, 200, "application/json", "{}");
            }
        };
        AtomicReference<IOException> stale = new AtomicReference<>();
        Thread request = new Thread(() -> stale.set(failure(() -> wire.state(0))));
        request.start();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // The logout is sent with "old" and falls through to the 200 {} branch.
        wire.logout();
        wire.login("a", "p");
        release.countDown();
        request.join(10_000);
        assertFailure(401, "会话已过期", stale.get());
        wire.state(0);                          // the newer token survived
        assertTrue(seen.get(seen.size() - 1).contains("Bearer new"));

        // A 401 to the current token does clear it, so the next call fails locally and sends
        // nothing.
        answer(401, "application/json", "{}");
        assertFailure(401, "账号或密码有误，或登录状态已过期", failure(() -> wire.state(0)));
        int before = seen.size();
        assertFailure(401, "请先登录游戏账号", failure(() -> wire.state(0)));
        assertEquals(before, seen.size());
    }

    @Test public void responseBodiesAreCappedAtOneMebibyte() throws Exception {
        WireClient wire = new WireClient(base);
        String head = "{\"token\":\"t\",\"channels\":[],\"pad\":\"";
        // With the head, the fill and the two closing characters, all ASCII, the body is exactly 1
        // << 20 = 1,048,576 bytes; one more x makes 1,048,577 bytes, which is refused.
        int fill = (1 << 20) - head.length() - 2;
        answer(200, "application/json", head + "x".repeat(fill + 1) + "\"}");
        IOException over = failure(() -> wire.login("a", "p"));
        assertFalse(over instanceof WireClient.Failure);
        assertEquals("服务器数据超过本次读取上限", over.getMessage());
        answer(200, "application/json", head + "x".repeat(fill) + "\"}");
        assertEquals(fill, wire.login("a", "p").getString("pad").length());
    }

    @Test public void closeCutsOffRequestsInFlightAndEveryLaterCall() throws Exception {
        WireClient wire = loggedIn("t");
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        reply = (exchange, body) -> {
            arrived.countDown();
            release.await(10, TimeUnit.SECONDS);
            send(exchange, 200, "application/json", "{}");
        };
        AtomicReference<IOException> cut = new AtomicReference<>();
        Thread request = new Thread(() -> cut.set(failure(() -> wire.state(0))));
        request.start();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // The JDK's connection throws a NullPointerException, not an IOException, when it is cut
        // off before it starts reading the reply, so close waits until the request is reading.
        long deadline = System.currentTimeMillis() + 10_000;
        while (Arrays.stream(request.getStackTrace()).noneMatch(frame -> frame.getMethodName().equals("parseHTTP"))
                && System.currentTimeMillis() < deadline) Thread.sleep(1);
        wire.close();
        request.join(5_000);
        // The reply is released only after the join, so the request can have ended only through
        // close and not through an answer.
        release.countDown();
        assertFalse(request.isAlive());
        assertEquals("游戏连接已中断，请重试。发送中的消息请先核对聊天记录。", cut.get().getMessage());
        int before = seen.size();
        // After close, state, action and login all fail at once with the closed message and none
        // of them is sent.
        for (Call call : new Call[] {() -> wire.state(0), () -> wire.action("move", null), () -> wire.login("a", "p")})
            assertEquals("游戏连接已关闭", failure(call).getMessage());
        wire.logout();                          // no token left: nothing is sent
        assertEquals(before, seen.size());
    }
}
