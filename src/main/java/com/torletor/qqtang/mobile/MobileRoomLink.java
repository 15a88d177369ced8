/*
 * Opens one authenticated WebSocket to a room, parses each text message as JSON and passes it to a
 * Listener, reporting any failure through lost. Scene frames keep an epoch and the last battle
 * tile list so a later frame can omit its tiles. open() starts connecting after construction;
 * close() marks the link closed so later callbacks are ignored and lost is reported at most once
 * by this class's own close.
 */
package com.torletor.qqtang.mobile;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Room stream over one WebSocket. A frame marked same_tiles reuses the tile
// elements of the previous battle frame of the same scene epoch.
final class MobileRoomLink {
    interface Listener {
        void frame(MobileRoomLink link, JSONObject frame);

        void lost(MobileRoomLink link);
    }

    private final WebSocket socket;
    /**
     * Volatile because close() runs on the caller's thread while the socket callbacks read it on
     * the library's threads.
     */
    private volatile boolean closed;
    private String epoch = "";
    private JSONArray tiles;

    MobileRoomLink(String url, String token, Listener listener) throws IOException {
        socket = new WebSocketFactory().setConnectionTimeout(3800).setSocketTimeout(6000)
                .createSocket(url).addHeader("Authorization", "Bearer " + token);
        socket.setPingInterval(4000).addListener(new WebSocketAdapter() {
                    @Override
                    public void onConnected(WebSocket ws, Map<String, List<String>> headers) {
                        // A close() that arrived before the connection finished drops it as soon
                        // as it opens.
                        if (closed) ws.disconnect(WebSocketCloseCode.NORMAL, "", 0);
                    }

                    @Override
                    public void onTextMessage(WebSocket ws, String text) {
                        if (closed) return;
                        try {
                            // Messages over 1 << 20 characters are rejected before parsing.
                            if (text.length() > 1 << 20) throw new IOException("oversized room scene");
                            JSONObject frame = new JSONObject(text);
                            JSONObject scene = frame.optJSONObject("scene");
                            if (scene != null) {
                                String next = scene.getString("epoch");
                                JSONObject battle = scene.optJSONObject("battle");
                                // A scene without a battle clears the baseline, so a following
                                // same_tiles frame fails.
                                if (battle == null) {
                                    tiles = null;
                                } else if (frame.optBoolean("same_tiles")) {
                                    // A reuse frame needs a baseline from the same epoch;
                                    // otherwise the frame is treated as a failure.
                                    if (!next.equals(epoch) || tiles == null) {
                                        throw new IOException("missing room baseline");
                                    }
                                    // The same JSONArray instance is put into each reused frame.
                                    battle.put("elements", tiles);
                                } else {
                                    tiles = battle.getJSONArray("elements");
                                }
                                epoch = next;
                            }
                            listener.frame(MobileRoomLink.this, frame);
                        } catch (Exception e) {
                            listener.lost(MobileRoomLink.this);
                            close();
                        }
                    }

                    @Override
                    public void onConnectError(WebSocket ws, WebSocketException cause) {
                        if (!closed) listener.lost(MobileRoomLink.this);
                    }

                    @Override
                    public void onDisconnected(WebSocket ws, WebSocketFrame serverCloseFrame,
                                               WebSocketFrame clientCloseFrame, boolean closedByServer) {
                        if (!closed) listener.lost(MobileRoomLink.this);
                    }
                });
    }

    void open() {
        socket.connectAsynchronously();
    }

    void send(JSONObject message) {
        socket.sendText(message.toString());
    }

    void close() {
        closed = true;
        socket.disconnect(WebSocketCloseCode.NORMAL, "", 0);
    }
}
