/*
 * Loads the room's seat character art and background on a loader thread, then hands the results to
 * the main thread as immutable Frame snapshots, keeping the total atlas cost within a byte budget.
 * update builds a Request and schedule makes it current; prepare runs on art.roomLoader and checks
 * after each step that its Request is still current, dropping its work otherwise. Drawing code
 * reads the latest Frame through visible, full and beginDraw, and calls endDraw afterwards. The
 * loader never writes frame; it changes only in update, trim, clear and the callbacks that publish
 * posts to the main looper, while request is volatile so the loader can see when it has been
 * replaced.
 */
package com.torletor.qqtang.mobile;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** 房间角色图的装入、常驻预算和解码统计。 */
final class RoomArt {
    private static final int[] NO_ITEMS = new int[0];
    private static final Look PLACEHOLDER = new Look("", 23, NO_ITEMS, null);
    private final GameArt art;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable redraw;
    /**
     * Counts only atlases this class decoded itself; atlases reused from a stable frame are not
     * counted.
     */
    private final AtomicLong loads = new AtomicLong();
    /**
     * Starts at art.roomBudget and can only shrink, through trim.
     */
    private int budget;
    /**
     * Also serves as the Handler token, so removeCallbacksAndMessages(request) cancels exactly
     * that request's pending publishes.
     */
    private volatile Request request;
    private Frame frame;
    /**
     * The loader task for the current request, kept so a newer request can pull it from the queue
     * before it starts.
     */
    private Runnable pending;

    RoomArt(GameArt art, Runnable redraw) {
        this.art = art;
        this.redraw = redraw;
        this.budget = art.roomBudget;
    }

    void update(String epoch, Look[] seats, boolean chat, int scene, Set<String> effectKeys) {
        // A chat scene outside 0 to 15 gets an empty path, which prepare treats as having no
        // background.
        String background = chat ? (scene >= 0 && scene < 16 ? "scenes/chat" + scene + ".webp" : "")
                : "scenes/room.webp";
        Request current = request;
        // A request identical in every field, including the current budget, is skipped, so
        // repeated calls with the same state cost nothing.
        if (current != null && current.epoch.equals(epoch)
                && current.background.equals(background) && current.budget == budget
                && current.effectKeys.equals(effectKeys) && Arrays.equals(current.seats, seats)) {
            return;
        }
        // The old frame is kept within the same epoch, so visible can keep showing matching looks
        // while the new request loads.
        if (current == null || !current.epoch.equals(epoch)) frame = null;
        schedule(new Request(epoch, seats, background, effectKeys, budget));
    }

    private void schedule(Request next) {
        Request old = request;
        request = next;
        if (old != null) ui.removeCallbacksAndMessages(old);
        if (pending != null) art.roomLoader.remove(pending);
        // Captured here, not in prepare, so the loader reuses the frame that was on screen when
        // this request was made.
        Frame stable = frame;
        pending = () -> prepare(next, stable);
        art.roomLoader.execute(pending);
    }

    void trim() {
        // Caps the budget at 12582912 bytes (12 MiB); a budget already below that stays unchanged.
        budget = Math.min(budget, 12 * 1024 * 1024);
        Request current = request;
        if (current != null && current.budget != budget) {
            // The frame is dropped so prepare starts with no stable layers and must reload
            // everything within the smaller budget.
            frame = null;
            schedule(new Request(
                    current.epoch, current.seats, current.background, current.effectKeys, budget));
            redraw.run();
        }
    }

    /** 取消所有排队中的装入和提交，避免迟到结果继续占用房间内存。 */
    void clear() {
        Request stopping = request;
        request = null;
        frame = null;
        if (stopping != null) ui.removeCallbacksAndMessages(stopping);
        if (pending != null) art.roomLoader.remove(pending);
        pending = null;
    }

    long loads() {
        return loads.get();
    }

    long residentBytes() {
        // Reads the field once so the null check and the read see the same frame.
        Frame current = frame;
        return current == null ? 0 : current.bytes;
    }

    boolean settled() {
        return request != null && frame != null && frame.request == request && frame.finished;
    }

    /** 当前请求已完成且该席位显示的正是请求中的形象时返回真。 */
    boolean full(int seat) {
        // False for an empty seat, even when the request is settled.
        return settled() && request.seats[seat] != null && request.seats[seat].equals(frame.seats[seat]);
    }

    /** 返回本帧实际可画的形象；不可用时返回占位形象。 */
    Look visible(int seat) {
        // Seat 0 is never filled by prepare, so it and any out-of-range seat return the
        // placeholder.
        if (request == null || frame == null || seat <= 0 || seat >= request.seats.length) return PLACEHOLDER;
        Look wanted = request.seats[seat];
        Look shown = frame.seats[seat];
        if (wanted == null || shown == null) return PLACEHOLDER;
        // While a newer request loads, an older frame's look still shows if it is the same look,
        // or the same member and role with different clothes.
        return frame.request == request || wanted.equals(shown) || wanted.sameMember(shown) ? shown : PLACEHOLDER;
    }

    /** 绘制前安装当前帧的图层与背景；无帧时安装空图层。 */
    void beginDraw() {
        // The old background is used only if the frame was built for the same background path.
        Bitmap provided = frame != null && request != null
                && frame.request.background.equals(request.background) ? frame.background : null;
        art.useRoomLayers(frame == null ? Collections.emptyMap() : frame.layers, provided);
    }

    void endDraw() {
        // Passing nulls releases the layers and background installed by beginDraw.
        art.useRoomLayers(null, null);
    }

    private long cost(Set<String> keys) {
        long total = 0;
        // The estimate comes from art.atlasCost, not from decoded bitmaps, so it can be computed
        // before anything is loaded.
        for (String key : keys) total += art.atlasCost(key);
        return total;
    }

    private Set<String> bodyUnion(Look[] seats, Map<Look, Set<String>> bodyKeys) {
        Set<String> keys = new LinkedHashSet<>();
        // Every non-null seat must already have an entry in bodyKeys; shared keys are counted
        // once, so two seats using the same atlas are charged once.
        for (Look seat : seats) if (seat != null) keys.addAll(bodyKeys.get(seat));
        return keys;
    }

    private boolean load(
            Request current,
            Set<String> keys,
            Map<String, GameArt.Atlas> result,
            Map<String, GameArt.Atlas> stable) {
        for (String key : keys) {
            // Checked before every key so a superseded request stops decoding between atlases.
            if (request != current) return false;
            if (result.containsKey(key)) continue;
            // Atlases already in the stable frame are reused without decoding or counting.
            GameArt.Atlas atlas = stable.get(key);
            if (atlas == null) {
                long started = System.nanoTime();
                atlas = art.decodeAtlas(key);
                if (atlas != null) {
                    loads.incrementAndGet();
                    TestLog.metric("art.decode_count", 1);
                    TestLog.metric("art.decode_us", (System.nanoTime() - started) / 1000);
                }
            }
            // A failed decode leaves the key out; callers detect this by checking which keys are
            // missing from result.
            if (atlas != null) result.put(key, atlas);
        }
        return request == current;
    }

    private void publish(
            Request current, Look[] seats, Map<String, GameArt.Atlas> result, Bitmap background, boolean finished) {
        if (request != current) return;
        // Frame copies the map and the seat array, so the caller can keep changing or clearing its
        // own copies after this call.
        Frame snapshot = new Frame(current, seats, result, background, finished);
        ui.postAtTime(() -> {
            // Checked again on the main thread, because a newer request can arrive after the post
            // and before it runs.
            if (request != current) return;
            frame = snapshot;
            if (finished) {
                // Only the finished publish clears pending; partial publishes leave the task
                // cancellable.
                pending = null;
                TestLog.metric("art.ready_count", 1);
                TestLog.metric("art.ready_ms", SystemClock.uptimeMillis() - current.since);
                TestLog.metric("art.resident_kib_sum", snapshot.bytes / 1024);
            }
            redraw.run();
        }, current, SystemClock.uptimeMillis());
    }

    private void prepare(Request current, Frame stable) {
        if (request != current) return;
        // The background is reused from the stable frame when the path matches, so a seat change
        // does not decode it again.
        Bitmap background = stable != null && current.background.equals(stable.request.background)
                ? stable.background : null;
        if (background == null && !current.background.isEmpty()) {
            background = art.loadBackground(current.background);
        }
        Map<String, GameArt.Atlas> previous = stable == null ? Collections.emptyMap() : stable.layers;
        Map<Look, Set<String>> bodyKeys = new HashMap<>();
        Look[] seats = new Look[current.seats.length];
        for (int seat = 1; seat < seats.length; seat++) {
            if (request != current) return;
            Look look = current.seats[seat];
            if (look == null) continue;
            seats[seat] = look.base();
            // Both the stripped base look and the full look get key sets, so the fallback passes
            // below can cost either one without recomputing.
            bodyKeys.computeIfAbsent(seats[seat], key -> art.bodyKeys(key.role, key.items));
            bodyKeys.computeIfAbsent(look, key -> art.bodyKeys(key.role, key.items));
        }

        // 先在预算内装入所有席位的基础形象。
        Set<String> baseKeys = bodyUnion(seats, bodyKeys);
        Map<String, GameArt.Atlas> result = new HashMap<>();
        // The base-only preview is built only when no stable frame exists and all base looks fit
        // together; otherwise the stable frame stays on screen.
        if (stable == null && cost(baseKeys) <= current.budget) {
            if (!load(current, baseKeys, result, previous)) return;
            publish(current, seats, result, background, false);
        }

        // 配装只有不超出预算时才升级；超预算即换回同一席位的普通衣装或基础形象。
        long used = cost(bodyUnion(current.seats, bodyKeys));
        if (used <= current.budget) {
            seats = current.seats.clone();
        } else {
            for (int seat = 1; seat < seats.length; seat++) {
                if (seats[seat] == null) continue;
                Look look = current.seats[seat];
                Look base = seats[seat];
                // The fallback keeps member and role but only art.mainClothes of the items and no
                // forge data.
                Look fallback = new Look(look.member, look.role, art.mainClothes(look.items), null);
                bodyKeys.computeIfAbsent(fallback, key -> art.bodyKeys(key.role, key.items));
                seats[seat] = fallback;
                // Each seat upgrades in turn and keeps the upgrade only if the whole set still
                // fits, so earlier seats get the first share of the budget.
                if (cost(bodyUnion(seats, bodyKeys)) > current.budget) seats[seat] = base;
            }
            // Second pass: seats that fit their fallback try the full look; a seat still on its
            // base look tries it too.
            for (int seat = 1; seat < seats.length; seat++) {
                if (seats[seat] == null) continue;
                Look base = seats[seat];
                seats[seat] = current.seats[seat];
                if (cost(bodyUnion(seats, bodyKeys)) > current.budget) seats[seat] = base;
            }
            // 仍放不下时从尾部席位起换成占位形象。
            for (int seat = seats.length - 1; seat > 0; seat--) {
                if (cost(bodyUnion(seats, bodyKeys)) <= current.budget) break;
                if (seats[seat] == null) continue;
                seats[seat] = PLACEHOLDER;
                // The placeholder costs nothing, because it maps to an empty key set.
                bodyKeys.put(seats[seat], Collections.emptySet());
            }
        }
        Set<String> keys = bodyUnion(seats, bodyKeys);
        Map<String, GameArt.Atlas> accepted = new LinkedHashMap<>();
        // Keeps base atlases already decoded in the preview that the chosen looks still need; the
        // rest are dropped.
        for (String key : keys) if (result.containsKey(key)) accepted.put(key, result.get(key));
        // Safe because publish already copied the preview map into its Frame.
        result.clear();
        if (!load(current, keys, accepted, previous)) return;  // 请求已被取代时放弃。
        for (int seat = 1; seat < seats.length; seat++) {
            // A seat whose atlas failed to decode shows the placeholder rather than a partial
            // body.
            if (seats[seat] != null && !accepted.keySet().containsAll(bodyKeys.get(seats[seat]))) {
                // 身体图集不全的席位整体换成占位形象。
                seats[seat] = PLACEHOLDER;
            }
        }
        publish(current, seats, accepted, background, false);

        // 身体图集就绪后才把剩余预算交给气泡、待机和特效，不淘汰已装入的身体。
        long exactCost = cost(keys);
        Set<String> decoration = new LinkedHashSet<>(current.effectKeys);
        for (Look look : seats) {
            if (look == null) continue;
            String trapped = art.poseKey(look.role, "trapped");
            if (!trapped.isEmpty()) decoration.add(trapped);
            decoration.addAll(art.idleKeys(look.role, look.items));
        }
        for (Look look : seats) if (look != null) art.appearanceEffects(decoration, look.items, look.forge);
        Set<String> accessory = new LinkedHashSet<>();
        // Greedy in decoration order: with budget 10 MB and 8 MB used, keys costing 3, 1, 2 MB
        // give skip, take (9 MB), skip.
        for (String key : decoration) {
            // Keys that are already body keys were counted in exactCost and are not charged again.
            if (keys.contains(key)) continue;
            long next = exactCost + art.atlasCost(key);
            if (next <= current.budget) {
                accessory.add(key);
                exactCost = next;
            }
        }
        if (!load(current, accessory, accepted, previous)) return;
        publish(current, seats, accepted, background, true);
    }

    /**
     * Value object for a seat's appearance; equality covers member, role, items and forge content,
     * so it can serve as a map key.
     */
    static final class Look {
        final String member;
        final int role;
        final int[] items;
        /** 锻造数据；为空或无内容时视同无锻造。 */
        final JSONObject forge;
        private final String forgeKey;

        Look(String member, int role, int[] items, JSONObject forge) {
            this.member = member;
            this.role = role;
            this.items = items;
            this.forge = forge;
            // Forge data is compared through its serialized text, and empty or null forge data
            // counts as none.
            forgeKey = forge == null || forge.length() == 0 ? "" : forge.toString();
        }

        Look base() {
            // Returns itself when there is already nothing to strip, so equal base looks share one
            // bodyKeys entry.
            return items.length == 0 && forgeKey.isEmpty() ? this : new Look(member, role, NO_ITEMS, null);
        }

        boolean sameMember(Look other) {
            return other != null && !member.isEmpty() && member.equals(other.member) && role == other.role;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof Look)) return false;
            Look look = (Look) other;
            return role == look.role && member.equals(look.member)
                    && Arrays.equals(items, look.items) && forgeKey.equals(look.forgeKey);
        }

        @Override
        public int hashCode() {
            int result = member.hashCode() * 31 + role;
            // Uses the same fields as equals, so equal looks hash alike in the bodyKeys map.
            return result * 31 + Arrays.hashCode(items) + forgeKey.hashCode();
        }
    }

    private static final class Request {
        /**
         * Creation time, used by publish to report how long the request took to become ready.
         */
        final long since = SystemClock.uptimeMillis();
        final String epoch;
        final Look[] seats;
        final String background;
        final Set<String> effectKeys;
        final int budget;

        Request(String epoch, Look[] seats, String background, Set<String> effectKeys, int budget) {
            this.epoch = epoch;
            // Shallow copies, so later changes to the caller's array or set do not alter a
            // scheduled request.
            this.seats = seats.clone();
            this.background = background;
            this.effectKeys = new LinkedHashSet<>(effectKeys);
            this.budget = budget;
        }
    }

    /**
     * Immutable result of one publish; finished tells a partial preview from the final result.
     */
    private static final class Frame {
        final Request request;
        final Look[] seats;
        final Map<String, GameArt.Atlas> layers;
        final Bitmap background;
        final boolean finished;
        final long bytes;

        Frame(
                Request request,
                Look[] seats,
                Map<String, GameArt.Atlas> layers,
                Bitmap background,
                boolean finished) {
            this.request = request;
            this.seats = seats.clone();
            this.layers = new HashMap<>(layers);
            this.background = background;
            this.finished = finished;
            long total = 0;
            for (GameArt.Atlas atlas : layers.values()) {
                // Counts each bitmap's allocation plus 2 bytes per frame entry: a 4194304-byte
                // bitmap with 10 frames adds 4194324.
                total += atlas.bitmap.getAllocationByteCount() + atlas.frames.length * 2L;
            }
            bytes = total;
        }
    }
}
