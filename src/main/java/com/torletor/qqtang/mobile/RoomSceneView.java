/*
 * Renders a game room or a running battle from JSON state snapshots and runs a four-way touch
 * joystick on top of it. showScene rebuilds the actor list from each snapshot. When the epoch and
 * member key match, it carries per-seat state over from the previous snapshot: speech, idle
 * timers, footprint trails and interpolation origins. It also merges tap bubbles keyed by tap
 * sequence or bubble id. onDraw picks either the room layout or the battle grid, places actors by
 * interpolating against uptime milliseconds, and schedules its own next redraw. Touches from this
 * view or from the docked stick view set pressed and direction, report each change through
 * motion.input, and are undone by release.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoomSceneView extends View {
    /**
     * Server coordinates are shifted by LEFT/TOP, or by 11/62 in chat mode, before drawing into
     * the 491×426 room canvas. Footprints older than TRAIL_MS are dropped, and one footprint is
     * laid every TRAIL_STEP units of travel.
     */
    private static final int LEFT = 10, TOP = 64, WIDTH = 491, HEIGHT = 426, TRAIL_MS = 620;
    private static final int TRAIL_STEP = 14;

    private final GameArt art; private final RoomArt roomArt; private final RoomMotion motion; private final ChatEmotes speechEmotes; private final PlayerNames playerNames; private final Runnable burstSound;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG), stickPaint = new Paint(Paint.ANTI_ALIAS_FLAG); private int stickColor = 0xff246457;
    private final RectF bounds = new RectF();
    /**
     * Kept sorted by y after each snapshot, so actors lower on screen draw later and overlap those
     * above them.
     */
    private final ArrayList<Actor> actors = new ArrayList<>();
    /**
     * Keys are "tap:<seq>" for the local player's tap bubbles, so a confirmation can find the
     * preview, and "id:<id>" for all other bubbles.
     */
    private final HashMap<String, WaitingBubble> bubbles = new HashMap<>();
    /**
     * Keyed by the lower seat of a mutual partner pair. The value is the uptime when the pair came
     * within spark range, and its presence stops the spark from replaying until the pair
     * separates.
     */
    private final HashMap<Integer, Long> touchingPartners = new HashMap<>();
    /**
     * Indexed by seat 1..8; index 0 is never filled.
     */
    private final Actor[] seats = new Actor[9]; private final boolean[] closedSeats = new boolean[9]; private int ownerSeat;
    /**
     * requestedMap is compared inside the posted load callback, so a map that finishes loading
     * after the state has moved on is discarded.
     */
    private JSONObject battle; private boolean battleBurst; private BattleMaps.Art battlefield; private int requestedMap; private final Rect pickupSrc = new Rect(); private final Paint terrainPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View dockStick; private String epoch = ""; private boolean chat, movable, fixed; private int background, self;
    /**
     * pointer is -1 when no touch is held, and dockTouch says which view owns the held touch.
     * direction is 0 right, 1 up, 2 left, 3 down, matching the mapping in handleStick.
     * thumbX/thumbY are the thumb offset scaled into the unit circle.
     */
    private int pointer = -1; private boolean pressed, dockTouch; private int direction = 3; private int diameterDp = 100; private float downX, downY, thumbX, thumbY;

    RoomSceneView(Context context, GameArt art, RoomMotion motion, PlayerNames playerNames, Runnable burstSound) {
        // RoomArt receives invalidate as a callback, so artwork that finishes loading later
        // triggers a redraw of this view.
        super(context); this.art = art; this.motion = motion; this.playerNames = playerNames; this.burstSound = burstSound; roomArt = new RoomArt(art, this::invalidate); speechEmotes = ChatEmotes.get(context);
        setContentDescription("房间场景，按住并拖动四向摇杆走动，松手停止"); setBackgroundColor(0xff263c45);
    }

    /**
     * A footprint's world position, its facing, and the uptime it was laid; the uptime drives
     * fading and expiry.
     */
    private static final class Footprint { final float x, y; final int direction; final long time; Footprint(float x, float y, int direction, long time) { this.x = x; this.y = y; this.direction = direction; this.time = time; } }

    /**
     * Continues the previous snapshot's trail only when look, name and trail-capable items are
     * unchanged. Footprints are spaced evenly across snapshots, with trailDistance carrying the
     * distance walked since the last print. Example: trailDistance 10 and a 20-unit move give
     * steps at 4 and 18, so two prints, and the new remainder is (10+20)%14 = 2.
     */
    private void trace(Actor next, Actor previous, long now) {
        if (previous == null || !next.look.equals(previous.look) || !previous.name.equals(next.name) || !art.hasTrail(next.items)) return;
        float dx = next.x - previous.x, dy = next.y - previous.y, distance = (float)Math.hypot(dx, dy);
        // A jump of 60 units or more, or a gap over one second, returns before the hand-over, so
        // next keeps its fresh empty deque and the trail restarts.
        if (distance >= 60f || now - previous.received > 1000) return;
        // The same deque object is handed to the new actor, so footprints already laid keep fading
        // instead of restarting.
        next.trail = previous.trail;
        next.trailDistance = previous.trailDistance;
        // A zero move keeps the carried trail and remainder, and also avoids dividing by zero in
        // the loop below.
        if (distance == 0) return;
        // 在上一份状态与这一份状态之间按固定步长补出足迹，时间按位置比例插值。
        for (float step = TRAIL_STEP - next.trailDistance; step <= distance; step += TRAIL_STEP) {
            float fraction = step / distance;
            next.trail.addLast(new Footprint(previous.x + dx * fraction, previous.y + dy * fraction,
                    next.dir, previous.received + (long)((now - previous.received) * fraction)));
        }
        next.trailDistance = (next.trailDistance + distance) % TRAIL_STEP;
    }

    /**
     * Applies one server snapshot. Order matters: the epoch, match and map checks run first, then
     * bubbles, then actors built against the previous actors, and finally partner cleanup, sorting
     * and the art request.
     */
    void showScene(JSONObject state) {
        // With no battle both game numbers read as 0, so two plain room snapshots always count as
        // the same match.
        long oldMatchNumber = battle == null ? 0 : battle.optLong("game");
        battle = state.optJSONObject("battle"); int map = battle == null ? 0 : battle.optInt("map");
        boolean sameMatch = oldMatchNumber == (battle == null ? 0 : battle.optLong("game"));
        if (map != requestedMap) {
            requestedMap = map; battlefield = null; battleBurst = false;
            // Loads off the UI thread on art.roomLoader. If loading fails, an event is logged and
            // battlefield stays null, so terrain is skipped and pickups fall back to plain dots.
            if (map > 0) { int loadingMap = map; art.roomLoader.execute(() -> { try { var loaded = new BattleMaps.Art(getResources().getAssets(), loadingMap); post(() -> { if (requestedMap == loadingMap) { battlefield = loaded; invalidate(); } }); } catch (Exception ignored) { TestLog.event("battle.map_load_failed"); } }); }
        }
        String newEpoch = state.optString("epoch"); boolean sameRoom = newEpoch.equals(epoch); movable = state.optBoolean("movable");
        // The held stick is released unless this is the same room and movement is still allowed,
        // so changing rooms or losing movement sends a stop to motion.
        if (sameRoom && movable) {} else release(); epoch = newEpoch; chat = state.optBoolean("chat"); background = state.optInt("background"); self = state.optInt("self");
        // A new room drops every bubble and every partner-touch record.
        long observedAt = SystemClock.uptimeMillis(); if (!sameRoom) { bubbles.clear(); touchingPartners.clear(); }
        bubbles.values().removeIf(bubble -> bubble.forgotten(observedAt));
        // The set is only created during a battle. There, bubbles missing from the snapshot are
        // removed; in a room they stay until forgotten() reports them expired.
        JSONArray bubbleList = state.optJSONArray("bubbles"); var receivedBubbleKeys = battle == null ? null : new HashSet<String>();
        // remaining is capped at ttl, so ttl 3000 with remaining_ms 5000 gives 3000. Entries with
        // an empty id or no time left are skipped, and the local player's bubbles with a tap_seq
        // reuse the "tap:" key so the existing preview gets confirmed.
        for (int index = 0; bubbleList != null && index < bubbleList.length(); index++) { JSONObject item = bubbleList.optJSONObject(index); if (item == null) continue; String id = item.optString("id"); long ttl = item.optLong("ttl_ms"), remaining = Math.min(ttl, item.optLong("remaining_ms")); if (id.isEmpty() || remaining <= 0) continue; long tapSeq = item.optLong("tap_seq"); String key = tapSeq > 0 && item.optInt("seat") == self ? "tap:" + tapSeq : "id:" + id; if (receivedBubbleKeys != null) receivedBubbleKeys.add(key); WaitingBubble waiting = bubbles.get(key); if (waiting == null) waiting = new WaitingBubble(observedAt, ttl); waiting.confirm(observedAt, ttl, remaining); waiting.x = (float)item.optDouble("x"); waiting.y = (float)item.optDouble("y"); waiting.style = item.optInt("style"); waiting.effect = item.optInt("effect"); waiting.color = item.optInt("color"); bubbles.put(key, waiting); }
        if (receivedBubbleKeys != null) bubbles.keySet().retainAll(receivedBubbleKeys);
        // Previous actors are only matched within the same room; after an epoch change every actor
        // starts fresh.
        HashMap<Integer, Actor> previousActors = new HashMap<>(); if (sameRoom) for (Actor old : actors) previousActors.put(old.seat, old); actors.clear(); Arrays.fill(seats, null);
        Arrays.fill(closedSeats, false); ownerSeat = state.optInt("owner_seat"); JSONArray closed = state.optJSONArray("closed_seats");
        // Out-of-range seat numbers in closed_seats are ignored.
        for (int index = 0; closed != null && index < closed.length(); index++) { int seat = closed.optInt(index); if (seat > 0 && seat <= 8) closedSeats[seat] = true; }
        JSONArray source = state.optJSONArray("actors"); for (int i = 0; source != null && i < source.length(); i++) { JSONObject item = source.optJSONObject(i); if (item == null) continue;
            // The seat check comes after the name is read but before the actor is stored; actors
            // outside 1..8 are dropped.
            Actor actor = new Actor(); actor.seat = item.optInt("seat"); actor.name = item.optString("name"); if (actor.seat < 1 || actor.seat > 8) continue;
            // Direction is clamped to 0..3 and defaults to 3. The position defaults to (80, 185).
            // fromX/fromY start equal to the target, so there is no interpolation unless a
            // matching old actor is found below.
            actor.battleState = item.optInt("battle_state"); actor.team = item.optInt("team"); actor.ready = item.optBoolean("ready"); actor.partner = item.optInt("partner_seat"); actor.badge = playerNames.badge(item.optString("ai_badge")); actor.vip = item.optBoolean("purple_diamond"); actor.role = item.optInt("role"); actor.dir = Math.max(0, Math.min(3, item.optInt("direction", 3))); actor.x = (float)item.optDouble("x", 80); actor.y = (float)item.optDouble("y", 185); actor.moving = item.optBoolean("moving"); actor.fromX = actor.x; actor.fromY = actor.y; actor.received = observedAt;
            actor.navigation = motion.walk; actor.continuous = motion.walk.active; actor.age = Math.max(0, item.optInt("age_ms"));
            // Speed is clamped to 0..0.52 and is multiplied by milliseconds in projected(), so it
            // is in units per millisecond.
            actor.speed = (float)Math.max(0, Math.min(0.52, item.optDouble("speed", 0))); Actor oldActor = previousActors.get(actor.seat);
            String memberKey = item.optString("member_key");
            // Speech carries over only within the same match and for the same non-empty member
            // key; otherwise a new speech state starts.
            actor.speech = sameMatch && oldActor != null && !memberKey.isEmpty() && memberKey.equals(oldActor.look.member) ? oldActor.speech : null;
            JSONObject speechState = item.optJSONObject("speech");
            if (speechState != null && !memberKey.isEmpty()) { if (actor.speech == null) actor.speech = new RoomSpeech(); actor.speech.update(speechState, speechEmotes, observedAt); }
            // 同一成员、角色与战斗状态不变时沿用静止起点，否则 3.2 秒后的待机动作永远无法播放。
            actor.idleSince = sameRoom && oldActor != null && oldActor.role == actor.role && oldActor.battleState == actor.battleState
                    && memberKey.equals(oldActor.look.member) ? oldActor.idleSince : observedAt;
            // Clearance is only read during a battle. A non-null clearance switches axis() into
            // the clamped preview mode.
            actor.clearance = battle == null ? null : item.optJSONArray("clearance");
            // A matching actor still within 100 units (room) or 40 units (battle) of where it was
            // being shown slides smoothly; a larger jump snaps to the new position.
            if (oldActor != null && actor.role == oldActor.role && actor.name.equals(oldActor.name) && memberKey.equals(oldActor.look.member)
                    && Math.hypot(oldActor.atX(observedAt) - actor.x, oldActor.atY(observedAt) - actor.y) < (battle == null ? 100 : 40)) {
                // In battle without clearance, the moving flag is derived from whether the server
                // position changed.
                if (battle != null && actor.clearance == null) actor.moving = oldActor.x != actor.x || oldActor.y != actor.y;
                // 从上一份状态此刻的显示位置开始插值到新位置。
                actor.fromX = oldActor.atX(observedAt); actor.fromY = oldActor.atY(observedAt);
                // The slide lasts the real gap between snapshots, capped at 90 ms for continuous
                // walking and 160 ms otherwise.
                actor.duration = Math.min(actor.continuous ? 90 : 160, observedAt - oldActor.received);
            } else if (actor.continuous) { actor.fromX = actor.projected(observedAt, true); actor.fromY = actor.projected(observedAt, false); }
            // 状态下一次到达前一直沿摇杆运动；上一目标后可多走一点兜住晚到的状态包。
            if (oldActor != null && sameMatch) actor.travelHorizon = Math.max(140, Math.min(350, observedAt - oldActor.received + 40));
            actor.displayOriginX = actor.fromX; actor.displayOriginY = actor.fromY; actor.directionSince = observedAt;
            // 本地玩家按住摇杆时，显示方向和走动状态跟随摇杆。
            actor.displayDir = actor.seat == self && pressed ? direction : actor.dir;
            actor.displayMoving = actor.battleState == 0 && (actor.seat == self ? pressed : actor.moving);
            // The local battle foot is reused only for the same member and role, so its smoothing
            // history survives between snapshots.
            if (actor.seat == self && actor.clearance != null && actor.battleState == 0) { actor.localFoot = oldActor != null && memberKey.equals(oldActor.look.member) && oldActor.role == actor.role && oldActor.localFoot != null ? oldActor.localFoot : new BattleFoot(); actor.localFoot.sample(actor.x, actor.y, actor.speed, rectClearance(actor.clearance), actor.displayDir, actor.displayMoving, motion.awaitingBattleStop(), observedAt); }
            // look is built before trace() runs, because trace compares it with the previous
            // actor's look.
            JSONArray itemArray = item.optJSONArray("items"); actor.forge = item.optJSONObject("forge"); actor.items = new int[itemArray == null ? 0 : itemArray.length()]; for (int j = 0; j < actor.items.length; j++) actor.items[j] = itemArray.optInt(j); actor.look = new RoomArt.Look(memberKey, actor.role, actor.items, actor.forge);
            trace(actor, oldActor, observedAt); seats[actor.seat] = actor; actors.add(actor); }
        // When a pair's partner link or member changes, its touch record is removed, keyed by the
        // lower seat as in drawPartners.
        for (Actor oldPartner : previousActors.values()) { if (oldPartner.partner <= 0 || oldPartner.partner > 8) continue; Actor current = seats[oldPartner.seat]; if (current == null || current.partner != oldPartner.partner || !current.look.member.equals(oldPartner.look.member)) touchingPartners.remove(Math.min(oldPartner.seat, oldPartner.partner)); }
        actors.sort((a, b) -> Float.compare(a.y, b.y)); requestArtwork(); invalidate();
    }

    /**
     * Copies the four free distances, indexed by direction: right, up, left, down.
     */
    private static int[] rectClearance(JSONArray source) { return new int[]{source.optInt(0), source.optInt(1), source.optInt(2), source.optInt(3)}; }

    /**
     * Shows a local tap bubble immediately, before the server confirms it. The call is ignored for
     * a stale epoch, when the local player has no seat, for non-positive sequence or ttl values,
     * or when the key already exists.
     */
    void previewBubble(String stateEpoch, long tapSeq, int x, int y, long ttl) {
        if (!stateEpoch.equals(epoch) || self <= 0 || self > 8 || seats[self] == null || tapSeq <= 0 || ttl <= 0) return;
        String key = "tap:" + tapSeq; if (bubbles.containsKey(key)) return;
        Actor local = seats[self]; WaitingBubble waiting = new WaitingBubble(SystemClock.uptimeMillis(), ttl);
        waiting.x = x; waiting.y = y; waiting.style = art.bubbleStyle(local.items); waiting.color = -1;
        // Each bubble item with a forge entry overwrites effect and color, so the last matching
        // item in the list wins.
        if (local.forge != null) for (int item : local.items) if (art.isBubbleItem(item)) { JSONObject forged = local.forge.optJSONObject(String.valueOf(item)); if (forged != null) { waiting.effect = forged.optInt("effect"); waiting.color = forged.optInt("color", -1); } }
        bubbles.put(key, waiting); requestArtwork(); invalidate();
    }

    /**
     * Only removes an unconfirmed preview; once the server has confirmed the bubble it stays.
     */
    void cancelBubblePreview(String stateEpoch, long tapSeq) {
        if (!stateEpoch.equals(epoch)) return;
        WaitingBubble waiting = bubbles.get("tap:" + tapSeq);
        if (waiting != null && !waiting.confirmed) { bubbles.remove("tap:" + tapSeq); invalidate(); }
    }

    /**
     * Collects each seat's look plus the effect keys needed for waiting effects and lit bubbles,
     * and passes them to roomArt. An empty epoch means no room is shown, so all art is cleared
     * instead.
     */
    private void requestArtwork() {
        if (epoch.isEmpty()) { roomArt.clear(); return; }
        RoomArt.Look[] seatLooks = new RoomArt.Look[9]; for (Actor actor : actors) if (actor.seat > 0 && actor.seat < 9) seatLooks[actor.seat] = actor.look;
        // grouped is true when any actor has a partner; it is passed along with "not chat" to
        // choose the waiting effects.
        var effectKeys = new LinkedHashSet<String>(); boolean grouped = false; for (Actor actor : actors) if (actor.partner > 0) { grouped = true; break; } art.waitingEffectKeys(effectKeys, !chat, grouped);
        long now = SystemClock.uptimeMillis(); for (WaitingBubble bubble : bubbles.values()) if (bubble.lit(now)) art.bubbleKeys(effectKeys, bubble.style, bubble.effect, bubble.color);
        roomArt.update(epoch, seatLooks, chat, background, effectKeys);
    }

    void trimArtwork() { roomArt.trim(); }

    void configureStick(boolean fixed, int diameterDp, int colorRgb) {
        if (stickColor != colorRgb) {
            stickColor = colorRgb;
            if (dockStick != null) dockStick.invalidate();
            invalidate();
        }
        // The diameter is clamped to 64..144 dp. A change of mode or size releases any held stick,
        // because the stick origin would otherwise be stale.
        diameterDp = Math.max(64, Math.min(144, diameterDp));
        if (this.fixed == fixed && this.diameterDp == diameterDp) return; release(); this.fixed = fixed; this.diameterDp = diameterDp; invalidate();
    }

    /**
     * Half the diameter in pixels, capped at 24% of the smaller view side. Example: 100 dp at
     * density 2 gives 100 px, but a 300×600 view caps it at 72.
     */
    private float radius() { return Math.min(diameterDp * .5f * getResources().getDisplayMetrics().density, Math.min(getWidth(), getHeight()) * .24f); }

    @Override protected void onDraw(Canvas canvas) {
        // endDraw sits in finally, so it always pairs with beginDraw even if drawing throws, and
        // frame timing is recorded for every frame.
        super.onDraw(canvas); long started = System.nanoTime(); roomArt.beginDraw();
        try {
        drawRoom(canvas);
        // The floating stick is drawn at the touch-down point, clamped so the whole circle stays
        // inside the view.
        if (pointer >= 0 && !dockTouch) { float radius = radius(), centerX = Math.max(radius, Math.min(getWidth() - radius, downX)), centerY = Math.max(radius, Math.min(getHeight() - radius, downY)); drawStick(canvas, centerX, centerY, radius, true); }
        } finally {
            roomArt.endDraw(); TestLog.metric("art.frame_count", 1); long us = (System.nanoTime() - started) / 1000; TestLog.metric("art.frame_us", us); if (us > 33_333) TestLog.metric("art.frame_over_33ms", 1);
        }
    }

    private void drawRoom(Canvas canvas) {
        long now = SystemClock.uptimeMillis(); if (battle != null) { drawBattle(canvas, now); return; }
        // 房间图按 491×426 等比缩放并居中显示。
        float scale = Math.min((float) getWidth() / WIDTH, (float) getHeight() / HEIGHT);
        // A zero scale means the view has not been laid out yet.
        if (scale <= 0) return;
        float offsetX = (getWidth() - scale * WIDTH) / 2, offsetY = (getHeight() - scale * HEIGHT) / 2;
        canvas.save(); canvas.translate(offsetX, offsetY); canvas.scale(scale, scale); bounds.set(0, 0, WIDTH, HEIGHT); canvas.clipRect(bounds);
        if (!epoch.isEmpty()) art.drawBackground(canvas, bounds, chat, background);
        if (!chat && !epoch.isEmpty()) drawSeats(canvas);
        boolean moving = false;
        // Footprints are pruned by age before drawing, oldest first, because the deque is in time
        // order.
        for (Actor actor : actors) { RoomArt.Look look = roomArt.visible(actor.seat); while (!actor.trail.isEmpty() && now - actor.trail.peekFirst().time >= TRAIL_MS) actor.trail.removeFirst();
            // The last argument is the footprint's age as a fraction of TRAIL_MS, from 0 to 1.
            for (Footprint print : actor.trail) { art.drawTrail(canvas, print.x - (chat ? 11 : LEFT), print.y - (chat ? 62 : TOP), 1, look.items, print.direction, (float)(now - print.time) / TRAIL_MS); moving = true; } }
        for (WaitingBubble bubble : bubbles.values()) {
            float x = bubble.x - (chat ? 11 : LEFT), y = bubble.y - (chat ? 62 : TOP);
            // A lit bubble animates at 125 ms per frame. After it expires it shows a burst, and
            // takeBurst makes the burst sound play only once.
            if (bubble.lit(now)) {
                long frameTime = now - bubble.born;
                art.drawBubble(canvas, x, y, 1, bubble.style, (int)(frameTime / 125), bubble.effect, bubble.color, frameTime);
            }
            else if (bubble.bursting(now)) {
                if (bubble.takeBurst(now)) { burstSound.run(); TestLog.metric("room_fx.burst", 1); }
                art.drawBurst(canvas, x, y, now - bubble.expires);
            } else continue;
            moving = true;
        }
        // The walk is advanced before actors are placed, so the local player is drawn at this
        // frame's predicted position.
        motion.walk.advance(now); long nextRedraw = Long.MAX_VALUE;
        for (Actor actor : actors) {
            boolean local = actor.seat == self && motion.walk.active;
            float drawX = (local ? motion.walk.x : actor.atX(now)) - (chat ? 11 : LEFT),
                    drawY = (local ? motion.walk.y : actor.atY(now)) - (chat ? 62 : TOP);
            // A remote actor counts as walking only for 900 ms after its last snapshot, so a
            // missing update stops the walk animation.
            boolean walking = actor.moving && now - actor.received < 900;
            int direction = local ? motion.walk.direction : actor.dir; walking = local ? motion.walk.walking() : walking;
            RoomArt.Look look = roomArt.visible(actor.seat);
            nextRedraw = Math.min(nextRedraw, drawSceneActor(canvas, actor, look, drawX, drawY, direction, walking, now, 145));
            if (chat) playerNames.draw(canvas, ink, actor.name, actor.badge, actor.vip, drawX, Math.min(drawY + 12, HEIGHT - 4), actor.seat == self, WIDTH);
            // Animated or forged outfits keep the 32 ms redraw running even when nobody moves.
            moving |= walking || actor.fraction(now) < 1 || art.hasAnimatedOutfit(look.role, look.items, actor.dir) || art.hasForgedOutfit(look.items, look.forge);
        }
        moving |= drawPartners(canvas, now);
        // Speech is drawn after all actors so it sits on top. While a speech still animates,
        // redraws come at least every 120 ms.
        for (Actor actor : actors) { if (actor.speech == null) continue; boolean local = actor.seat == self && motion.walk.active; float x = (local ? motion.walk.x : actor.atX(now)) - (chat ? 11 : LEFT), y = (local ? motion.walk.y : actor.atY(now)) - (chat ? 62 : TOP); if (actor.speech.draw(canvas, x, y, WIDTH, HEIGHT, now)) nextRedraw = Math.min(nextRedraw, 120); }
        canvas.restore();
        // 有动画时每 32 毫秒重绘，否则只在下一次待机帧或气泡变化时重绘。
        if (moving) postInvalidateDelayed(32);
        else if (nextRedraw != Long.MAX_VALUE) postInvalidateDelayed(nextRedraw);
    }

    /**
     * Returns the milliseconds until the idle animation next changes, or Long.MAX_VALUE when no
     * idle redraw is needed.
     */
    private long drawSceneActor(Canvas canvas, Actor actor, RoomArt.Look look, float x, float y, int direction,
            boolean walking, long now, int walkFrameMs) {
        long nextFrame = Long.MAX_VALUE;
        // Walking restarts the idle timer, so the idle sequence only plays after 3.2 s without
        // moving.
        if (walking) actor.idleSince = now;
        else if (actor.battleState == 0) {
            // 静止 3.2 秒后播放一轮待机动画，每帧 120 毫秒，然后重新计时。
            var sequence = art.idleKeys(look.role, look.items); int sequenceFrames = art.idleFrames(sequence);
            if (sequenceFrames > 0) {
                // Example: a 10-frame sequence gives a 4400 ms cycle. At 3500 ms into the cycle,
                // sequenceTime is 300, frame 2 is drawn, and the next redraw is due in 60 ms.
                long cycle = Math.max(0, now - actor.idleSince) % (sequenceFrames * 120L + 3_200);
                if (cycle >= 3_200) {
                    long sequenceTime = cycle - 3_200;
                    art.drawIdle(canvas, x, y, sequence, (int)(sequenceTime / 120), look.items, look.forge, now);
                    return 120 - sequenceTime % 120;
                }
                nextFrame = 3_200 - cycle;
            }
        }
        art.drawActor(canvas, x, y, 1, look.role, look.items, direction, (int)(now / walkFrameMs), walking, look.forge);
        return nextFrame;
    }

    /**
     * Battle tiles are 40 units square. An extra 20 units of height above the grid are fitted in
     * so the top row's sprites are not cut off. Example: w 15 and h 13 give a 600×520 grid scaled
     * by min(W/600, H/540).
     */
    private void drawBattle(Canvas canvas, long now) {
        int width = battle.optInt("w") * 40, height = battle.optInt("h") * 40; if (width <= 0 || height <= 0) return;
        float scale = Math.min((float) getWidth() / width, (float) getHeight() / (height + 20));
        canvas.save(); canvas.translate((getWidth() - width * scale) / 2, (getHeight() - (height + 20) * scale) / 2 + 20 * scale); canvas.scale(scale, scale);
        // 地图载入完成后才绘制地形。
        JSONArray structures = battle.optJSONArray("elements");
        if (battlefield != null && structures != null) battlefield.draw(canvas, structures, terrainPaint);
        JSONArray pickups = battle.optJSONArray("pickups"), pickupKinds = battle.optJSONArray("pickup_kinds"), fields = battle.optJSONArray("fields");
        // 场地物件和待拾取道具。
        for (int index = 0; fields != null && index < fields.length(); index++) { JSONArray item = fields.optJSONArray(index); if (item != null) drawWorldItem(canvas, item.optInt(0), item.optInt(1), width / 40); }
        for (int index = 0; pickups != null && index < pickups.length(); index++) drawWorldItem(canvas, pickups.optInt(index), pickupKinds == null ? 0 : pickupKinds.optInt(index), width / 40);
        // Battle bubbles are drawn in grid coordinates without the room offset, with the frame
        // taken from the global clock.
        for (WaitingBubble bubble : bubbles.values()) if (bubble.lit(now)) art.drawBubble(canvas, bubble.x, bubble.y, 1, bubble.style, (int)(now / 125), bubble.effect, bubble.color, now - bubble.born);
        // Actors in battle state 2 are not drawn. For the local actor, preview() applies the held
        // stick before its position is read. The y+13 offset is the same one the speech pass uses.
        for (Actor traveler : actors) { if (traveler.battleState == 2) continue; RoomArt.Look look = roomArt.visible(traveler.seat); if (traveler.seat == self) traveler.preview(pressed ? direction : traveler.dir, pressed && traveler.battleState == 0, now); float actorX = traveler.atX(now), actorY = traveler.atY(now) + 13; int shownDirection = traveler.clearance == null ? traveler.dir : traveler.displayDir; boolean walking = traveler.clearance == null ? traveler.moving : traveler.displayMoving;
            // 被困时先画被困动画；画不出时照常画角色。
            boolean trappedDrawn = traveler.battleState == 1 && art.drawTrapped(canvas, actorX, actorY, look.role, (int)((now - traveler.idleSince) / 90)); if (!trappedDrawn) drawSceneActor(canvas, traveler, look, actorX, actorY, shownDirection, walking, now, 120);
            // A translucent circle marks a trapped actor, whether or not the trapped sprite could
            // be drawn.
            if (traveler.battleState == 1) { ink.setColor(0x883cc4ff); canvas.drawCircle(actorX, actorY - 16, 20, ink); } }
        JSONArray flames = battle.optJSONArray("flames"), flameTiles = battle.optJSONArray("flame_tiles"); boolean burning = flames != null && flames.length() > 0;
        // 状态里没有音频时，在火焰刚出现的那一帧补播爆炸音。
        if (!battle.has("audio") && burning && !battleBurst) burstSound.run(); battleBurst = burning;
        // 火焰动画共 7 帧，每帧 72 毫秒。
        for (int flame = 0; burning && flame < flames.length(); flame++) { int index = flames.optInt(flame, -1); if (index >= 0 && index < (height / 40) * (width / 40)) art.drawFlameCell(canvas, index % (width / 40) * 40, index / (width / 40) * 40, flameTiles == null ? 1 : flameTiles.optInt(flame, 1), (int)((now / 72) % 7)); }
        for (Actor traveler : actors) if (traveler.battleState != 2 && traveler.speech != null) traveler.speech.draw(canvas, traveler.atX(now), traveler.atY(now) + 13, width, height, now);
        // Battles always redraw every 32 ms.
        canvas.restore(); postInvalidateDelayed(32);
    }

    /**
     * Kinds 1..127 are cut from a sheet with 16 columns of 40-unit cells. Example: kind 35 takes
     * column 3, row 2, which is source (120,80)-(160,120). Any other kind, or no loaded map, draws
     * a yellow dot.
     */
    private void drawWorldItem(Canvas canvas, int index, int kind, int columns) {
        int x = index % columns * 40, y = index / columns * 40;
        if (battlefield != null && kind > 0 && kind < 128) {
            pickupSrc.set(kind % 16 * 40, kind / 16 * 40, kind % 16 * 40 + 40, kind / 16 * 40 + 40); bounds.set(x, y, x + 40, y + 40); canvas.drawBitmap(battlefield.pickups, pickupSrc, bounds, terrainPaint);
        } else { ink.setColor(0xffffd65c); canvas.drawCircle(x + 20, y + 20, 7, ink); }
    }

    private void drawSeats(Canvas canvas) {
        // Four seats per row, 122 units apart; seats 1-4 sit above the room and seats 5-8 below
        // it.
        for (int seat = 1; seat <= 8; seat++) { int x = ((seat - 1) % 4) * 122, y = TOP + (seat <= 4 ? -53 : 217);
            // An empty seat only draws a sprite when it is closed.
            Actor actor = seats[seat]; if (actor == null) { if (closedSeats[seat]) art.seatSprite(canvas, 4, x + 18, y + (seat <= 4 ? 24 : 8), 0); continue; }
            int nameY = y + (seat <= 4 ? 5 : 110);
            // The team sprite index is team-1, clamped to 0..7.
            art.seatSprite(canvas, 1, x + (seat <= 4 ? 8 : 7), nameY, Math.max(0, Math.min(7, actor.team - 1)));
            // The name is clipped to a 115×20 box so long names cannot spill into the next seat.
            canvas.save(); canvas.translate(x + 8, nameY); canvas.clipRect(0, 0, 115, 20);
            playerNames.draw(canvas, ink, actor.name, actor.badge, actor.vip, 58, 14, actor.seat == self, 115); canvas.restore();
            // The owner marker takes priority over the ready marker.
            if (seat == ownerSeat) art.seatSprite(canvas, 2, x + 10, y + 10, 0);
            else if (actor.ready) art.seatSprite(canvas, 3, x, y + 45, 0); }
    }

    /**
     * The local player uses the walk prediction while it is active, matching the position used in
     * drawRoom.
     */
    private float actorX(Actor actor, long now) { return actor.seat == self && motion.walk.active ? motion.walk.x : actor.atX(now); }

    private float actorY(Actor actor, long now) { return actor.seat == self && motion.walk.active ? motion.walk.y : actor.atY(now); }

    // 互为搭档的两人靠近时播放一次火花，分开后才能再次触发。
    private boolean drawPartners(Canvas canvas, long now) {
        boolean moving = false;
        for (int seat = 1; seat <= 8; seat++) {
            // Only pairs whose partner seat is higher are handled, so each pair is checked once
            // and keyed by its lower seat. The link must point both ways.
            Actor actor = seats[seat]; Actor partner = actor == null || actor.partner <= seat || actor.partner > 8 ? null : seats[actor.partner];
            if (partner == null || partner.partner != seat) { touchingPartners.remove(seat); continue; }
            float firstX = actorX(actor, now), firstY = actorY(actor, now), secondX = actorX(partner, now), secondY = actorY(partner, now);
            float gap = (firstX - secondX) * (firstX - secondX) + (firstY - secondY) * (firstY - secondY);
            // Hysteresis: a touch starts at 36 units or closer but clears only beyond 48. Example:
            // at a gap of 40, a pair already touching keeps its spark, and a pair not yet touching
            // starts nothing.
            Long touchedAt = touchingPartners.get(seat); if (gap > 48f * 48f) { touchingPartners.remove(seat); continue; }
            if (touchedAt == null && gap <= 36f * 36f) { touchedAt = now; touchingPartners.put(seat, now); TestLog.metric("room_fx.partner", 1); }
            // The spark lasts 1080 ms at 120 ms per frame, which gives frames 0 to 8.
            if (touchedAt == null || now - touchedAt >= 1_080) continue;
            art.drawPartnerSpark(canvas, (firstX + secondX) * .5f - (chat ? 11 : LEFT), (firstY + secondY) * .5f - (chat ? 62 : TOP), (int)((now - touchedAt) / 120));
            moving = true;
        }
        return moving;
    }

    /**
     * Builds a separate stick view that shares this view's touch state and stick settings. Each
     * call replaces the view that dockStick points to.
     */
    View dockedStick() {
        dockStick = new View(getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                float radius = Math.min(getWidth(), getHeight()) * .5f;
                // The docked stick is only shown as active while it owns the held touch.
                drawStick(canvas, radius, radius, radius, dockTouch && pointer >= 0);
            }
            @Override public boolean onTouchEvent(MotionEvent event) {
                return handleStick(event, true, Math.min(getWidth(), getHeight()) * .5f);
            }
        }; dockStick.setContentDescription("移动摇杆"); return dockStick;
    }

    private void drawStick(Canvas canvas, float x, float y, float radius, boolean active) {
        // thumbX/thumbY stay within the unit circle, so the thumb moves at most 0.65 of the radius
        // from the centre.
        float thumbRadius = radius * .32f, thumbCenterX = x + (active ? thumbX * radius * .65f : 0), thumbCenterY = y + (active ? thumbY * radius * .65f : 0);
        // Only the RGB part of stickColor is kept; alpha is chosen by the active state.
        int accent = stickColor & 0x00ffffff; stickPaint.setStyle(Paint.Style.FILL);
        stickPaint.setColor(accent | (active ? 0x75000000 : 0x50000000)); canvas.drawCircle(x, y, radius, stickPaint);
        // 外圈、四向刻线和摇杆头都用矢量绘制；底色与摇杆头取 stickColor 的 RGB。
        stickPaint.setStyle(Paint.Style.STROKE); stickPaint.setStrokeWidth(Math.max(1, radius * .027f)); stickPaint.setStrokeCap(Paint.Cap.ROUND);
        stickPaint.setColor(active ? 0xbceaf5fa : 0x8aeaf5fa); canvas.drawCircle(x, y, radius - radius * .022f, stickPaint);
        int saveCount = canvas.save(); canvas.translate(x, y);
        // Draws one chevron, then rotates 90 degrees, giving four direction marks.
        for (int i = 0; i < 4; i++) { canvas.drawLine(-radius * .095f, -radius * .64f, 0, -radius * .73f, stickPaint); canvas.drawLine(0, -radius * .73f, radius * .095f, -radius * .64f, stickPaint); canvas.rotate(90); }
        canvas.restoreToCount(saveCount); stickPaint.setStyle(Paint.Style.FILL); stickPaint.setColor((active ? 0xcd000000 : 0x99000000) | accent); canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius, stickPaint);
        stickPaint.setStyle(Paint.Style.STROKE); stickPaint.setColor(active ? 0xecffffff : 0xb7ffffff); canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius, stickPaint);
    }

    /**
     * A stop is sent to motion only if the stick was pressed, so a second call sends nothing; both
     * stick views are redrawn.
     */
    void release() { boolean stop = pressed; pointer = -1; pressed = false; if (stop) motion.input(direction, false); invalidate(); if (dockStick != null) dockStick.invalidate(); }

    /**
     * Losing window focus lets go of the stick, so no walk input is left held.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) release(); }
    /**
     * Reattaching requests art again for the current room; detaching releases the stick and clears
     * the art.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (!epoch.isEmpty()) requestArtwork(); }
    @Override protected void onDetachedFromWindow() { release(); roomArt.clear(); super.onDetachedFromWindow(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // In fixed mode the scene ignores touches and only the docked stick steers.
        if (fixed) return false;
        return handleStick(event, false, radius());
    }

    /**
     * Shared by both views. A touch is refused while the other view owns the held pointer, and the
     * radius comes from the caller.
     */
    private boolean handleStick(MotionEvent event, boolean fromDock, float radius) {
        if (radius <= 0 || pointer >= 0 && dockTouch != fromDock) return false;
        switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: if (!movable) return false;
                // In fixed mode the origin is the centre of the dock. A dock touch outside its
                // circle is refused and sets no pointer.
                downX = fixed ? radius : event.getX(); downY = fixed ? radius : event.getY(); if (fromDock && Math.hypot(event.getX() - radius, event.getY() - radius) > radius) return false;
                // Stops the parent from taking the gesture over for scrolling while the stick is
                // held.
                dockTouch = fromDock; pointer = event.getPointerId(0); thumbY = 0; thumbX = 0; (fromDock ? dockStick : this).getParent().requestDisallowInterceptTouchEvent(true); break;
            case MotionEvent.ACTION_MOVE: break;
            // Only the lifting of the owning pointer releases; other fingers lifting are consumed.
            case MotionEvent.ACTION_POINTER_UP: if (event.getPointerId(event.getActionIndex()) != pointer) return true; release(); return true;
            case MotionEvent.ACTION_UP: release(); performClick(); return true;
            case MotionEvent.ACTION_CANCEL: release(); return true;
            // Other actions are consumed only while a touch is held.
            default: return pointer >= 0;
        }
        int index = event.findPointerIndex(pointer); if (index < 0) return false;
        float dx = event.getX(index) - downX, dy = event.getY(index) - downY, distance = (float) Math.hypot(dx, dy);
        // Inside the radius the thumb follows the finger in proportion; beyond it, the offset is
        // scaled back onto the unit circle.
        float maxRadius = Math.max(radius, distance); thumbX = dx / maxRadius; thumbY = dy / maxRadius;
        // Dead zone of max(4, 0.17·radius); for a radius of 100 that is 17 px.
        boolean beyond = distance > Math.max(4, radius * .17f); boolean horizontal = Math.abs(dx) > Math.abs(dy);
        // Near a diagonal, within 8% of the radius, the current axis is kept, so the direction
        // does not flicker between two axes.
        if (pressed && Math.abs(Math.abs(dx) - Math.abs(dy)) < radius * .08f) horizontal = direction == 0 || direction == 2;
        int nextDirection = horizontal ? dx > 0 ? 0 : 2 : dy > 0 ? 3 : 1;
        // motion.input is called only when the pressed state or the direction changes.
        if (beyond != pressed || beyond && direction != nextDirection) { if (beyond) direction = nextDirection; pressed = beyond; motion.input(direction, beyond); }
        invalidate(); if (fromDock) dockStick.invalidate(); return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * One actor per snapshot. x/y are the server position; fromX/fromY and duration drive the
     * smoothing; displayDir, displayMoving, directionSince and displayOrigin drive the battle
     * preview.
     */
    private static final class Actor { int seat, role, dir, team, partner, battleState; int age; float x, y, fromX, fromY, displayOriginX, displayOriginY, speed, trailDistance; long received, duration, travelHorizon = 140, directionSince, idleSince; boolean moving, displayMoving, ready, continuous, vip; String name; Bitmap badge; int[] items; RoomArt.Look look; RoomWalk navigation; BattleFoot localFoot; JSONArray clearance; JSONObject forge; RoomSpeech speech; ArrayDeque<Footprint> trail = new ArrayDeque<>(); int displayDir;
        /**
         * Rises from 0 to 1 over duration after received; a duration of 0 means the actor is
         * already at its target.
         */
        float fraction(long now) { return duration == 0 ? 1 : Math.min(1, (float)(now - received) / duration); }
        private float axis(long now, boolean horizontal) {
            // The local battle foot, when present, decides the position on its own.
            if (localFoot != null) return localFoot.axis(horizontal, now);
            float target = horizontal ? x : y, from = horizontal ? fromX : fromY;
            // 战斗中按住摇杆时沿方向预走，不超出服务器给的可走距离；方向变化时从旧显示位置衰减过来。
            if (clearance != null) { float shifted = target; if (displayMoving && (horizontal == (displayDir == 0 || displayDir == 2))) shifted += (displayDir == 0 || displayDir == 3 ? 1 : -1) * Math.min(clearance.optInt(displayDir), Math.min(travelHorizon, Math.max(0, now - directionSince)) * speed); shifted += MotionEase.decay((horizontal ? displayOriginX : displayOriginY) - target, now - directionSince, 90L); return Math.max(target - clearance.optInt(horizontal ? 2 : 1), Math.min(target + clearance.optInt(horizontal ? 0 : 3), shifted)); }
            // A continuous walk follows the projected path plus a fading correction toward where
            // it was shown; otherwise it moves in a straight line from from to target.
            return continuous ? projected(now, horizontal) + (from - projected(received, horizontal)) * (1 - fraction(now)) : from + (target - from) * fraction(now); }
        // 只沿行进方向的轴按服务器速度预测位置，最多预测 620 毫秒。
        float projected(long now, boolean horizontal) {
            // The position is only predicted along the facing axis; the other axis stays at the
            // server value.
            if (!moving || speed <= 0 || horizontal != (dir == 0 || dir == 2)) return horizontal ? x : y;
            // The server's age is added to local elapsed time and the total is capped at 620 ms.
            // Example: 100 + 20 ms at speed 0.5 gives 60 units.
            int distance = (int)(Math.max(0, Math.min(620, now - received + age)) * speed);
            return navigation.project((int)x, (int)y, dir, distance, horizontal); }
        float atX(long now) { return axis(now, true); }
        float atY(long now) { return axis(now, false); }
        /**
         * Restarts the battle preview from the current displayed position whenever the shown
         * direction or the moving flag changes, without touching the server position.
         */
        void preview(int displayDirection, boolean displayMoving, long now) {
            // 摇杆状态变化时从当前显示位置重新起步，但不改服务器位置。
            if (localFoot != null) localFoot.input(displayDirection, displayMoving, now);
            if (clearance == null || this.displayDir == displayDirection && this.displayMoving == displayMoving) return;
            float ox = atX(now), oy = atY(now); directionSince = now; displayOriginX = ox; displayOriginY = oy; this.displayDir = displayDirection; this.displayMoving = displayMoving;
        }
    }
}
