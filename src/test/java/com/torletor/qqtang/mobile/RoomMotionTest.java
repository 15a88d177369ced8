/*
 * Rules of room input over the HTTP fallback, against a loopback gateway that answers each action
 * with a scene: one operation goes out a tick, in the priority background, bubble, item, move; a
 * failed bubble keeps the scene, while a failed move clears the epoch and blocks input until the
 * next scene.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomMotionTest {
    private static final String SCENE = "{'scene':{'epoch':'e1','movable':true,'battle':{},'can_bubble':true,"
            + "'bubble_ttl_ms':3000,'self':1,'actors':[{'seat':1,'x':100,'y':100}],'walk':{'bounds':[0,0,500,500]}}}";
    /**
     * The server's handler thread appends here while the test thread reads, so a copy-on-write
     * list is used.
     */
    private final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    /**
     * Listener errors, previews and cancels are recorded here in arrival order, so the test can
     * check what was reported.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Read on the server thread; an action whose op equals this value is answered with 409 and an
     * error body.
     */
    private volatile String failing = "";
    private HttpServer server;

    @After public void stop() { server.stop(0); }

    private List<String> ops() {
        List<String> ops = new ArrayList<>();
        for (JSONObject action : actions) ops.add(action.optString("op"));
        return ops;
    }

    private JSONObject last() { return actions.get(actions.size() - 1); }

    @Test public void oneOperationATickAndAFailedMoveClearsTheEpoch() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Paths not ending in "action", such as the login, get a token reply.
            String reply = "{'token':'t','channels':[]}";
            int status = 200;
            if (exchange.getRequestURI().getPath().endsWith("action")) {
                // The action is recorded before the reply is sent, so once the looper idles the
                // test sees every request that was answered.
                try { actions.add(new JSONObject(body)); } catch (Exception e) { throw new RuntimeException(e); }
                boolean fail = last().optString("op").equals(failing);
                status = fail ? 409 : 200;
                reply = fail ? "{'error':'状态冲突'}" : SCENE;
            }
            byte[] bytes = reply.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        });
        server.start();
        WireClient wire = new WireClient("http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/v1/");
        wire.login("a", "p");
        // Runnable::run executes work inline, and the handler sits on the main looper, so idle and
        // idleFor drive every delayed step of RoomMotion.
        RoomMotion motion = new RoomMotion(wire, Runnable::run, new Handler(Looper.getMainLooper()), new RoomMotion.Listener() {
            @Override public void scene(JSONObject scene) { }
            @Override public void error(String message) { heard.add(message); }
            @Override public void previewBubble(String epoch, long seq, int x, int y, long ttl) { heard.add("preview " + seq); }
            @Override public void cancelBubblePreview(String epoch, long seq) { heard.add("cancel " + seq); }
        });
        // Entering room 7 and becoming visible produce exactly one action, a scene fetch, whose
        // reply sets the epoch to e1.
        motion.enter(7);
        motion.visible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("scene"), ops());
        assertEquals("e1", motion.epoch());

        motion.changeBackground(5);
        motion.putBubble();
        motion.useItem(2, 3002);
        motion.input(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Four operations queued before one idle go out as four separate actions, never merged.
        assertEquals(List.of("scene", "background", "bubble", "item", "move"), ops());
        JSONObject background = actions.get(1), bubble = actions.get(2), item = actions.get(3), move = actions.get(4);
        assertEquals(5, background.getInt("background"));
        assertFalse(background.has("seq") || background.has("slot") || background.has("walk"));
        long seq = bubble.getLong("seq");
        // Sequence numbers are multiples of 4 and step by 4 per action; for example, a bubble with
        // seq 8 is followed by an item with seq 12 and a move with seq 16.
        assertEquals(0, seq % 4);
        // The preview is reported under the bubble's own seq before any reply comes back.
        assertEquals(List.of("preview " + seq), heard);
        assertFalse(bubble.has("slot") || bubble.has("background"));
        assertEquals(seq + 4, item.getLong("seq"));
        assertEquals(2, item.getInt("slot"));
        assertEquals(3002, item.getInt("item"));
        assertFalse(item.has("walk") || item.has("moving"));
        assertEquals(seq + 8, move.getLong("seq"));
        assertTrue(move.getBoolean("moving"));
        assertEquals(0, move.getInt("direction"));

        // Idling 400 ms of looper time lets the next bubble tap pass the debounce instead of being
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));   // past the tap debounce
        failing = "bubble";
        motion.putBubble();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed tap leaves the held move waiting, so it goes out at once.
        assertEquals(List.of("bubble", "move"), ops().subList(actions.size() - 2, actions.size()));
        long failed = actions.get(actions.size() - 2).getLong("seq");
        // A failed bubble reports the server's error and cancels the preview with the failed seq,
        // yet the epoch stays e1.
        assertTrue(heard.containsAll(List.of("状态冲突", "cancel " + failed)));
        assertEquals("e1", motion.epoch());

        failing = "move";
        heard.clear();
        motion.input(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("move", last().getString("op"));
        assertFalse(last().getBoolean("moving"));
        assertEquals(List.of("状态冲突"), heard);
        // A failed move, by contrast, clears the epoch to the empty string.
        assertEquals("", motion.epoch());
        int sent = actions.size();
        motion.input(1, true);                  // ignored without an epoch
        motion.changeBackground(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
        // While there is no epoch, neither the move nor the background goes out; within 850 ms the
        // only new action is a scene fetch, which restores e1.
        assertEquals(sent + 1, actions.size());
        assertEquals("scene", last().getString("op"));
        assertEquals("e1", motion.epoch());
    }
}
