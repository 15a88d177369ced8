/*
 * Rules of the room stream against a loopback WebSocket server: a same_tiles frame reuses the tile
 * list of the last battle frame of the same epoch, a scene without a battle drops that baseline, and
 * a frame without a usable baseline is reported lost once and closes the link.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plain JUnit with a real NanoWSD WebSocket server on loopback. Each test opens one link and reads
 * what its listener reports from a queue.
 */
public class MobileRoomLinkTest {
    /**
     * Scripts are chosen by the room query parameter. In room 1, epoch a sets a baseline and
     * reuses it, and then epoch b asks to reuse with none of its own. Its fourth frame should
     * never arrive because the link is closed by then.
     */
    private static final Map<String, List<String>> SCRIPTS = Map.of(
        "1", List.of("{'scene':{'epoch':'a','battle':{'elements':[1,2]}}}",
                "{'same_tiles':true,'scene':{'epoch':'a','battle':{}}}",
                "{'same_tiles':true,'scene':{'epoch':'b','battle':{}}}",
                "{'scene':{'epoch':'b','battle':{'elements':[3]}}}"),
        "2", List.of("{'scene':{'epoch':'a','battle':{'elements':[1]}}}",
                "{'scene':{'epoch':'a'}}",
                "{'id':5,'status':200}",
                "{'same_tiles':true,'scene':{'epoch':'a','battle':{}}}"));

    private NanoWSD server;
    /**
     * Filled from the link's listener threads with frames and the string "lost", and drained by
     * the test thread.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Written on the server's handshake thread and read on the test thread.
     */
    private volatile String authorization;

    @Before public void start() throws IOException {
        server = new NanoWSD("127.0.0.1", 0) {
            @Override protected WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
                authorization = handshake.getHeaders().get("authorization");
                List<String> script = SCRIPTS.get(handshake.getParms().get("room"));
                return new WebSocket(handshake) {
                    @Override protected void onOpen() {
                        // The whole script is sent at once when the socket opens. A send that
                        // fails once the link has closed ends the script quietly.
                        try { for (String frame : script) send(frame.replace('\'', '"')); } catch (IOException ignored) { }
                    }
                    @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) { }
                    @Override protected void onMessage(WebSocketFrame message) { }
                    @Override protected void onPong(WebSocketFrame pong) { }
                    @Override protected void onException(IOException exception) { }
                };
            }
        };
        // Port 0 takes a free port, read back later through getListeningPort. Timeout 0 means no
        // socket read timeout, and true makes the server threads daemons.
        server.start(0, true);
    }

    @After public void stop() { server.stop(); }

    private MobileRoomLink open(int room) throws IOException {
        MobileRoomLink link = new MobileRoomLink("ws://127.0.0.1:" + server.getListeningPort() + "/room?room=" + room,
                "tok", new MobileRoomLink.Listener() {
                    @Override public void frame(MobileRoomLink source, JSONObject frame) { events.add(frame); }
                    @Override public void lost(MobileRoomLink source) { events.add("lost"); }
                });
        link.open();
        return link;
    }

    /**
     * Waits up to ten seconds and gives null if nothing came, so a missing event fails an assert
     * instead of hanging.
     */
    private Object next() throws InterruptedException { return events.poll(10, TimeUnit.SECONDS); }

    @Test public void sameTilesNeedsABaselineOfTheSameEpoch() throws Exception {
        open(1);
        JSONObject first = (JSONObject) next();
        JSONObject reused = (JSONObject) next();
        // The reused frame holds the very same elements instance as the baseline frame, not a
        // copy.
        assertSame(first.getJSONObject("scene").getJSONObject("battle").get("elements"),
                reused.getJSONObject("scene").getJSONObject("battle").get("elements"));
        assertEquals("Bearer tok", authorization);
        assertEquals("lost", next());           // epoch b has no baseline of its own
        // Half a second of silence shows the link stopped after its single loss.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));   // closed: no later frame, no second loss
    }

    @Test public void aSceneWithoutBattleDropsTheBaseline() throws Exception {
        open(2);
        assertEquals("a", ((JSONObject) next()).getJSONObject("scene").getString("epoch"));
        // A scene without a battle passes through unchanged but clears the baseline. A status
        // frame without a scene does not restore it, so the later same_tiles frame in epoch a is
        // lost.
        assertEquals("{\"epoch\":\"a\"}", ((JSONObject) next()).getJSONObject("scene").toString());
        assertEquals(5, ((JSONObject) next()).getInt("id"));
        assertEquals("lost", next());
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
