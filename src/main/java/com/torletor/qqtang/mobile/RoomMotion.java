/*
 * Turns the local player's room input (direction, bubble taps, item use, background changes) into
 * one outgoing operation per tick and folds the scene snapshots that come back into local state
 * and a RoomWalk predictor. Each operation goes over a live MobileRoomLink, where it is
 * acknowledged by wire id, or as a one-shot HTTP action run on the io executor. All state is read
 * and written on the ui Handler; link callbacks and HTTP results are posted back to it. The tick
 * Runnable is the only sender, and schedule() reposts it. The generation counter and the epoch
 * discard work that belongs to an earlier room or scope.
 */
package com.torletor.qqtang.mobile;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomMotion {
    /**
     * Record of one stream input still waiting for its ack, keyed in sent by wire id; it keeps the
     * send time for latency metrics and the epoch and seq needed to undo the input if the server
     * rejects it.
     */
    private static final class Sent {
        String op;
        long seq;
        long time;
        String epoch;
        Sent(String op, long seq, long time, String epoch) {
            this.op = op;
            this.seq = seq;
            this.time = time;
            this.epoch = epoch;
        }
    }

    interface Listener {
        void scene(JSONObject scene);
        void error(String message);
        void previewBubble(String epoch, long seq, int x, int y, long ttl);
        void cancelBubblePreview(String epoch, long seq);
    }

    private final WireClient wire;
    private final Executor io;
    private final Handler ui;
    private final Listener listener;
    /**
     * A single Runnable instance, so removeCallbacks can find it; schedule always removes it
     * before posting, so at most one tick is ever pending.
     */
    private final Runnable tick = this::sendNext;
    private int room;
    private boolean foreground;
    private boolean busy;
    private boolean held;
    private boolean changed;
    private String epoch = "";
    private int direction = 3;
    /**
     * Starts as a multiple of 4 and only ever advances by 4. A preview move uses bubbleSeq - 2,
     * which is 2 mod 4, so it cannot collide: with sequence 4000, the tap gets 4004 and its
     * preview move gets 4002.
     */
    private long sequence = SystemClock.elapsedRealtime() * 4L;
    /**
     * Null means no background change is pending.
     */
    private Integer requestedBackground;
    /**
     * -1 means no item is queued; useItem refuses while one is queued, so only one item action is
     * in flight from here.
     */
    private int itemSlot = -1;
    private int itemId;
    private boolean canBubble;
    private boolean bubblePending;
    private boolean bubbleHeld;
    private long bubbleSeq;
    private long bubbleTTL;
    private int bubbleDistance;
    private int bubbleDirection;
    private int bubbleX;
    private int bubbleY;
    private long bubbleTappedAt;
    private long nextBubble;
    private boolean battling;
    private boolean remoteWalking;
    /**
     * 0 means no stop is pending. Long.MAX_VALUE means a stop was pressed in battle but not yet
     * sent. Any other value is the seq of the sent stop, cleared once a snapshot's ack_seq reaches
     * it.
     */
    private long pendingBattleStop;
    /**
     * Bumped on every room change; a queued HTTP reply whose captured value differs is dropped.
     */
    private int generation;
    private boolean linked;
    private long lastFrame;
    private long lastSend;
    private long wireId;
    private int retries;
    private long linkAttempt;
    private long linkRetry;
    private MobileRoomLink link;
    /**
     * Walk runs sent but not yet covered by a snapshot's ack_seq, keyed by input seq in ascending
     * order so reconcile can replay them on top of server positions.
     */
    private final TreeMap<Long, ArrayList<RoomWalk.Run>> unconfirmed = new TreeMap<>();
    private final HashMap<Long, Sent> sent = new HashMap<>();
    final RoomWalk walk = new RoomWalk();

    RoomMotion(WireClient wire, Executor io, Handler ui, Listener listener) {
        this.wire = wire;
        this.io = io;
        this.ui = ui;
        this.listener = listener;
    }

    /**
     * Re-entering the current room is a no-op; otherwise all per-room link, input and bubble state
     * is dropped before the first tick.
     */
    void enter(int id) {
        if (room == id) return;
        closeLink();
        linkRetry = 0;
        retries = 0;
        itemSlot = -1;
        // Makes replies from HTTP actions already in flight for the old room fail their generation
        // check.
        generation++;
        ui.removeCallbacks(tick);
        room = id;
        epoch = "";
        pendingBattleStop = 0;
        held = false;
        changed = false;
        busy = false;
        requestedBackground = null;
        canBubble = false;
        bubblePending = false;
        bubbleTTL = 0;
        nextBubble = 0;
        walk.reset();
        remoteWalking = false;
        schedule(0);
    }

    /**
     * This order matters: input(direction, false) needs a non-empty epoch, so the held key is
     * released before closeLink. A queued release keeps its epoch and walk, so the background tick
     * still sends it, over HTTP; otherwise the epoch is cleared. The next foreground tick then
     * reconnects and waits for a fresh snapshot.
     */
    void visible(boolean active) {
        foreground = active;
        if (!active) {
            cancelPendingBubble();
        }
        if (!active && held) {
            input(direction, false);
        }
        if (!active && link != null) {
            closeLink();
            if (!changed) {
                epoch = "";
                walk.reset();
            }
        }
        schedule(0);
    }

    void seed(JSONObject initial) {
        // Applies the initial scene only while no epoch has been accepted yet, so it never
        // overrides a snapshot already taken.
        if (room <= 0 || !epoch.isEmpty() || initial == null) return;
        accept(initial);
    }

    void input(int target, boolean asserted) {
        // && binds tighter than ||, so a repeat of the same direction with the same pressed state
        // is ignored, as is any input with no room or epoch.
        if (room == 0 || epoch.isEmpty() || held == asserted && direction == target) return;
        if (walk.active) walk.input(target, asserted, SystemClock.uptimeMillis());
        // Releasing in battle sets MAX_VALUE, so awaitingBattleStop is true right away, before the
        // stop is even sent.
        if (battling) pendingBattleStop = asserted ? 0L : Long.MAX_VALUE;
        TestLog.metric(asserted ? "room_move_input" : "room_stop_input", 1);
        direction = target;
        held = asserted;
        changed = true;
        schedule(0);
    }

    void changeBackground(int mapId) {
        if (room <= 0 || epoch.isEmpty()) return;
        cancelPendingBubble();
        requestedBackground = mapId;
        schedule(0);
    }

    String epoch() {
        return epoch;
    }

    void useItem(int slot, int itemId) {
        // Slots are 0 to 6, and only one item may be pending at a time.
        if (!foreground || !battling || epoch.isEmpty() || slot < 0 || slot >= 7 || itemSlot >= 0 || itemId <= 0) return;
        itemSlot = slot;
        this.itemId = itemId;
        schedule(0);
    }

    /**
     * Wire ids and acks belong to one link, so the in-flight and unconfirmed tables are emptied
     * along with it.
     */
    private void closeLink() {
        if (link != null) {
            link.close();
        }
        wire.setLiveRoom(false);
        link = null;
        linked = false;
        sent.clear();
        unconfirmed.clear();
    }

    private void linkFailed(MobileRoomLink failed) {
        // Ignores loss reports from a link that was already replaced or closed.
        if (link != failed) return;
        closeLink();
        cancelPendingBubble();
        pendingReset();
        // Exponential backoff before the next stream attempt, capped at 8 s.
        linkRetry = SystemClock.uptimeMillis() + Math.min(8000L, 500L << Math.min(retries++, 4));
        TestLog.event("room.stream.recover_http");
        schedule(0);
    }

    private void pendingReset() {
        walk.reset();
        epoch = "";
        changed = false;
        held = false;
        itemSlot = -1;
        requestedBackground = null;
        pendingBattleStop = 0;
    }

    boolean awaitingBattleStop() {
        return pendingBattleStop != 0;
    }

    private void connectLink() {
        try {
            link = wire.roomLink(room, new MobileRoomLink.Listener() {
                @Override
                public void frame(MobileRoomLink source, JSONObject message) {
                    // Taken on the link's thread before posting, so metrics can split network time
                    // from ui-queue time.
                    long callbackAt = SystemClock.uptimeMillis();
                    ui.post(() -> receive(source, message, callbackAt));
                }
                @Override
                public void lost(MobileRoomLink source) {
                    ui.post(() -> linkFailed(source));
                }
            });
            linkAttempt = SystemClock.uptimeMillis();
            link.open();
        } catch (Exception ignored) {
            // connectLink only runs while link is null, so if roomLink throws, link is still null
            // and the identity check passes; if open throws, link is the new link.
            linkFailed(link);
        }
    }

    /**
     * A frame with a nonzero id is an ack; an id not found in sent drops the whole frame,
     * including any scene it carries.
     */
    private void receive(MobileRoomLink source, JSONObject message, long callbackAt) {
        if (source != link) return;
        lastFrame = SystemClock.uptimeMillis();
        long id = message.optLong("id");
        if (id != 0) {
            Sent value = sent.remove(id);
            if (value == null) return;
            TestLog.roomAck(value.op, lastFrame - value.time);
            TestLog.metric("stream." + value.op + ".to_callback_ms", callbackAt - value.time);
            TestLog.metric("stream." + value.op + ".ui_queue_ms", lastFrame - callbackAt);
            // On rejection, the input's walk runs are discarded so reconcile no longer replays
            // them, and a rejected bubble loses its preview.
            if (message.optInt("status") != 200) {
                unconfirmed.remove(value.seq);
                if (value.op.equals("bubble")) listener.cancelBubblePreview(value.epoch, value.seq);
                listener.error(message.optString("error", "服务器未接受此操作"));
                TestLog.event("room.stream." + value.op + ".rejected");
            }
        }
        JSONObject snapshot = message.optJSONObject("scene");
        if (snapshot == null) return;
        // The first scene on a link marks it live, resets the backoff and reschedules so input
        // queued while connecting goes out.
        boolean first = !linked;
        linked = true;
        retries = 0;
        wire.setLiveRoom(true);
        accept(snapshot);
        if (first) {
            TestLog.event("room.stream.ready");
            schedule(0);
        }
        TestLog.metric("room.stream.snapshots", 1);
    }

    private void cancelPendingBubble() {
        if (!bubblePending) return;
        listener.cancelBubblePreview(epoch, bubbleSeq);
        bubblePending = false;
        TestLog.metric("room_bubble_local_cancel", 1);
    }

    /**
     * Taps are dropped while one is pending or within 350 ms of the last one sent. The walk
     * position, queued distance, direction and pressed state are frozen at tap time, so the bubble
     * is sent where the player stood then.
     */
    void putBubble() {
        if (!foreground || !canBubble || epoch.isEmpty()) return;
        if (bubblePending
                || SystemClock.elapsedRealtime() < nextBubble) {
            TestLog.metric("room_bubble_local_debounce", 1);
            return;
        }
        long now = SystemClock.uptimeMillis();
        bubbleTappedAt = now;
        bubbleDistance = walk.queuedAt(now);
        bubbleDirection = direction;
        bubbleHeld = held;
        bubbleSeq = sequence += 4L;
        bubbleX = walk.x;
        bubbleY = walk.y;
        // The preview shows only when the predictor is running and the server has given a bubble
        // TTL.
        if (walk.active && bubbleTTL > 0) {
            listener.previewBubble(epoch, bubbleSeq, bubbleX, bubbleY, bubbleTTL);
        }
        bubblePending = true;
        TestLog.metric("room_bubble_taps", 1);
        schedule(0);
    }

    private void accept(JSONObject snapshot) {
        String newEpoch = snapshot.optString("epoch");
        // A new epoch or a snapshot that disallows movement voids every queued input, because
        // those inputs were made for the old scope.
        boolean scopeChanged = !newEpoch.equals(epoch) || !snapshot.optBoolean("movable");
        if (scopeChanged) {
            cancelPendingBubble();
            held = false;
            changed = false;
            requestedBackground = null;
            itemSlot = -1;
            unconfirmed.clear();
            walk.reset();
            pendingBattleStop = 0;
        }
        battling = snapshot.has("battle");
        remoteWalking = false;
        // A stop still marked MAX_VALUE (not yet sent) is never cleared here, since no ack_seq can
        // reach it.
        if (snapshot.optLong("ack_seq") >= pendingBattleStop) pendingBattleStop = 0;
        // Inclusive: runs whose seq equals ack_seq are already reflected in the server position.
        unconfirmed.headMap(snapshot.optLong("ack_seq"), true).clear();
        JSONObject movement = snapshot.optJSONObject("walk");
        JSONArray actors = snapshot.optJSONArray("actors");
        for (int index = 0; actors != null && index < actors.length(); index++) {
            JSONObject actor = actors.optJSONObject(index);
            if (actor == null) continue;
            // Other seats only feed remoteWalking, which shortens the HTTP polling interval; only
            // the self seat drives the predictor.
            if (actor.optInt("seat") != snapshot.optInt("self")) {
                remoteWalking |= actor.optBoolean("moving");
                continue;
            }
            if (movement == null) continue;
            int x = actor.optInt("x");
            int y = actor.optInt("y");
            long now = SystemClock.uptimeMillis();
            // The predictor opens on the first snapshot that has a four-value bounds array. Later
            // snapshots correct the predicted position while replaying unconfirmed runs.
            if (!walk.active) {
                JSONArray bounds = movement.optJSONArray("bounds");
                JSONArray blocked = movement.optJSONArray("blocked");
                if (bounds != null && bounds.length() == 4) {
                    // A missing blocked array gives zero obstacle rectangles rather than failing.
                    int[][] rectangles = new int[blocked == null ? 0 : blocked.length()][4];
                    for (int rectangle = 0; rectangle < rectangles.length; rectangle++) {
                        rectangles[rectangle] = rect(blocked.optJSONArray(rectangle));
                    }
                    walk.open(x, y, actor.optInt("direction", 3), movement.optDouble("speed", 0.26),
                            rect(bounds), rectangles, now);
                    walk.setBatchLimit(movement.optInt("max_batch_px", 260));
                }
            } else {
                int error = walk.reconcile(x, y, now, unconfirmed.values());
                if (error > 12) TestLog.metric("room_walk_correction_large", 1);
            }
        }
        canBubble = snapshot.optBoolean("can_bubble");
        // A zero TTL suppresses local previews in putBubble.
        bubbleTTL = canBubble ? snapshot.optLong("bubble_ttl_ms") : 0;
        epoch = newEpoch;
        listener.scene(snapshot);
    }

    private static int[] rect(JSONArray value) {
        // Null yields a rectangle with negative extent, treated as empty.
        if (value == null) return new int[] {0, 0, -1, -1};
        return new int[] {value.optInt(0), value.optInt(1), value.optInt(2), value.optInt(3)};
    }

    private void schedule(long delay) {
        ui.removeCallbacks(tick);
        // Posts only when no HTTP action is outstanding, a room is set, and the screen is
        // foreground or a change (such as the release sent by visible(false)) still needs to go
        // out.
        if (!busy && room != 0 && (foreground || changed)) ui.postDelayed(tick, delay);
    }

    private void sendNext() {
        // Checks are ordered: connect, wait for the first snapshot, detect silence, apply flow
        // control, then build exactly one operation.
        if (busy || room == 0 || !foreground && !changed) return;
        long now = SystemClock.uptimeMillis();
        if (foreground && wire.supportsRoomStream() && link == null && now >= linkRetry) {
            connectLink();
        }
        // Connecting but no scene yet: poll every 120 ms and give up after 4200 ms.
        if (link != null && !linked) {
            if (now - linkAttempt >= 4200) {
                linkFailed(link);
            } else {
                schedule(120);
            }
            return;
        }
        // A live link with more than 4800 ms since the last frame is treated as lost.
        if (linked && now - lastFrame > 4800) {
            linkFailed(link);
            return;
        }
        // Flow control allows 24 unacked inputs when something is waiting to be sent, otherwise
        // 12. A full window with any input older than 4500 ms counts as a dead link.
        if (linked && sent.size() >= (changed || bubblePending || itemSlot >= 0
                || requestedBackground != null ? 24 : 12)) {
            boolean stalled = sent.values().stream()
                    .anyMatch(value -> now - value.time > 4500);
            if (stalled) {
                linkFailed(link);
            } else {
                schedule(35);
            }
            return;
        }
        int generationAtCapture = generation;
        JSONObject payload = new JSONObject();
        boolean heldAtCapture = held;
        Integer backgroundAtCapture = requestedBackground;
        // Preview: a tap arrives while the predictor is off and a move is queued. The move goes
        // out first under bubbleSeq - 2, and the tap itself waits for a later tick.
        boolean preview = requestedBackground == null && bubblePending && !walk.active && changed;
        boolean tapping = requestedBackground == null && bubblePending && !preview;
        int itemSlotAtCapture = requestedBackground == null && !tapping && !preview ? itemSlot : -1;
        long bubbleSeqAtCapture = tapping ? bubbleSeq : 0;
        long tappedAt = bubbleTappedAt;
        int bubbleXAtCapture = bubbleX;
        int bubbleYAtCapture = bubbleY;
        String epochAtCapture = epoch;
        boolean moveAtCapture = requestedBackground == null && !tapping
                && itemSlotAtCapture < 0 && (held || changed) && !epochAtCapture.isEmpty();
        long captured = SystemClock.uptimeMillis();
        // Priority is background, bubble, item, move, then a plain scene poll; each tick sends
        // only the first of these.
        String operation = requestedBackground != null ? "background"
                : tapping ? "bubble"
                : itemSlotAtCapture >= 0 ? "item"
                : moveAtCapture ? "move"
                : "scene";
        // With nothing to send on the live link, a pulse goes out once 3500 ms have passed since
        // the last send, to keep the link alive, and the loop idles at 180 ms.
        if (linked && operation.equals("scene")) {
            if (captured - lastSend >= 3500) {
                try {
                    streamInput(
                            "pulse",
                            new JSONObject().put("room", room),
                            new ArrayList<>(),
                            captured);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            schedule(180);
            return;
        }
        ArrayList<RoomWalk.Run> reliable = new ArrayList<>();
        try {
            payload.put("room", room);
            if (requestedBackground != null) {
                payload.put("epoch", epoch);
                payload.put("background", requestedBackground);
                // Consumed as soon as it is written; tapping, item and move all require it to be
                // null, so a background change always travels alone.
                requestedBackground = null;
            }
            if (moveAtCapture) {
                long walkSequence;
                if (preview) {
                    walkSequence = bubbleSeq - 2L;
                } else {
                    walkSequence = sequence + 4L;
                    sequence = walkSequence;
                }
                payload.put("epoch", epoch);
                payload.put("seq", walkSequence);
                payload.put("direction", direction);
                payload.put("moving", heldAtCapture);
                changed = false;
                // Records the stop's seq so awaitingBattleStop stays true until a snapshot
                // acknowledges it.
                if (battling && !heldAtCapture) pendingBattleStop = walkSequence;
            }
            if (itemSlotAtCapture >= 0) {
                payload.put("epoch", epoch);
                payload.put("seq", sequence += 4L);
                payload.put("slot", itemSlotAtCapture);
                payload.put("item", itemId);
                itemSlot = -1;
            }
            if ((moveAtCapture || tapping) && walk.active) {
                JSONArray runs = new JSONArray();
                // A tap sends only the walk queued up to the tap moment; a move sends everything
                // queued up to capture.
                ArrayList<RoomWalk.Run> steps = tapping
                        ? walk.takePrefix(bubbleDistance)
                        : walk.take(captured);
                reliable = steps;
                for (RoomWalk.Run run : steps) {
                    runs.put(new JSONObject().put("d", run.dir).put("px", run.pixels));
                }
                payload.put("walk", runs);
                if (tapping) {
                    // The direction and pressed state frozen at tap time replace any live values.
                    payload.put("direction", bubbleDirection);
                    payload.put("moving", bubbleHeld);
                }
            }
            if (tapping) {
                payload.put("epoch", epoch);
                payload.put("seq", bubbleSeqAtCapture);
                bubblePending = false;
                // Starts the 350 ms debounce checked in putBubble.
                nextBubble = SystemClock.elapsedRealtime() + 350;
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        if (linked) {
            try {
                streamInput(operation, payload, reliable, captured);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Runs again at once while anything is pending. Otherwise it waits 200 ms when held in
            // battle, 135 ms when held, and 180 ms when idle.
            schedule(changed || bubblePending || itemSlot >= 0 ? 0
                    : held ? battling ? 200 : 135 : 180);
            return;
        }
        // No live stream: fall back to a one-shot HTTP action off the UI thread.
        busy = true;
        // busy stays true until the reply is handled on the ui thread, so schedule posts nothing
        // meanwhile.
        io.execute(() -> {
            long queued = SystemClock.uptimeMillis();
            JSONObject response = null;
            String message = null;
            int statusCode = 0;
            try {
                response = wire.action(operation, payload);
            } catch (WireClient.Failure error) {
                message = error.getMessage();
                statusCode = error.status;
            } catch (Exception error) {
                message = error.getMessage();
            }
            long responded = SystemClock.uptimeMillis();
            JSONObject reply = response;
            String failure = message;
            int failureStatus = statusCode;
            ui.post(() -> {
                // A room change since capture makes this reply stale; busy stays set only until
                // enter has reset it.
                if (generationAtCapture != generation) return;
                busy = false;
                if (moveAtCapture) {
                    long delivered = SystemClock.uptimeMillis();
                    TestLog.metric("room_move_replies", 1);
                    TestLog.metric("room_move_reply_ms", delivered - captured);
                    TestLog.metric("room_move_io_queue_ms", queued - captured);
                    TestLog.metric("room_move_fetch_ms", responded - queued);
                    TestLog.metric("room_move_ui_queue_ms", delivered - responded);
                    if (reply == null) TestLog.metric("room_move_failed", 1);
                }
                JSONObject result = reply == null ? null : reply.optJSONObject("scene");
                if (result != null) accept(result);
                if (tapping && result != null) {
                    TestLog.metric("room_bubble_reply_ms",
                            SystemClock.uptimeMillis() - tappedAt);
                    String status = reply.optString("tap_status");
                    if ("repeated".equals(status))
                        TestLog.metric("room_bubble_repeat_ack", 1);
                    // The server replaced this tap, so its local preview is removed.
                    if ("superseded".equals(status)) {
                        TestLog.metric("room_bubble_superseded", 1);
                        listener.cancelBubblePreview(epochAtCapture, bubbleSeqAtCapture);
                    }
                    JSONArray bubbles = result.optJSONArray("bubbles");
                    boolean echoed = false;
                    for (int i = 0; bubbles != null && i < bubbles.length(); i++) {
                        JSONObject bubble = bubbles.optJSONObject(i);
                        // The echo is the server bubble carrying this tap's seq on the player's
                        // own seat; its Manhattan distance from the predicted foot position is
                        // logged.
                        if (bubble != null && bubble.optLong("tap_seq") == bubbleSeqAtCapture
                                && bubble.optInt("seat") == result.optInt("self")) {
                            echoed = true;
                            int error = Math.abs(bubble.optInt("x") - bubbleXAtCapture)
                                    + Math.abs(bubble.optInt("y") - bubbleYAtCapture);
                            TestLog.metric("room_bubble_foot_error_px", error);
                            if (error > 12) TestLog.metric("room_bubble_foot_error_large", 1);
                            break;
                        }
                    }
                    TestLog.metric(echoed ? "room_bubble_confirmed"
                            : "room_bubble_without_echo", 1);
                }
                if (reply == null) {
                    if (tapping) {
                        listener.cancelBubblePreview(epochAtCapture, bubbleSeqAtCapture);
                        TestLog.metric("room_bubble_unconfirmed", 1);
                    }
                    String kind = failureStatus == 409 ? "conflict_409"
                            : failureStatus == 401 ? "session_401"
                            : failureStatus == 429 ? "rate_429"
                            : failureStatus == 0 ? "transport_unknown" : "http_other";
                    TestLog.event("room." + operation + "." + kind);
                    if (backgroundAtCapture != null || moveAtCapture || tapping) {
                        listener.error(failure == null ? "房间状态暂未确认" : failure);
                    }
                    // A failed move or background leaves the local scope unknown. Clearing the
                    // epoch blocks new input until the next accepted snapshot sets it again.
                    if (moveAtCapture || backgroundAtCapture != null) {
                        epoch = "";
                        held = false;
                        changed = false;
                        walk.reset();
                    }
                    // Backs off 850 ms unless a failed tap leaves movement still waiting to be
                    // sent.
                    schedule(tapping && (changed || held) ? 0 : 850);
                    return;
                }
                // The poll interval counts from capture: in battle with a reply after 60 ms, the
                // next tick runs 85 - 60 = 25 ms later.
                long delay = battling ? 85
                        : held ? 125 : remoteWalking ? 160 : 260;
                schedule(changed || requestedBackground != null || bubblePending ? 0
                        : Math.max(0, delay - (SystemClock.uptimeMillis() - captured)));
            });
        });
    }

    // Sends one input over the live link and keeps it until the server acknowledges its id.
    private void streamInput(String operation, JSONObject input,
                             ArrayList<RoomWalk.Run> reliable, long at) throws JSONException {
        // Wire ids rise for the life of this object and are never reused. Inputs without a seq
        // (pulse, background, scene) read 0 here.
        long id = ++wireId;
        long inputSequence = input.optLong("seq");
        lastSend = at;
        if (!reliable.isEmpty()) unconfirmed.put(inputSequence, reliable);
        // Keeps the epoch current at send time so a rejection can cancel the matching preview.
        sent.put(id, new Sent(operation, inputSequence, at, epoch));
        input.put("op", operation);
        link.send(new JSONObject().put("id", id).put("input", input));
    }
}
