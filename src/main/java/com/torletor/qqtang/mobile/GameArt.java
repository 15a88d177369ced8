/*
 * Loads and draws the game's sprite art from the app's assets: character outfits, bubbles, flames,
 * trails, room seats and a room background. The constructor reads three JSON indexes (atlas byte
 * sizes, the layer and outfit manifest, and effect and forge data) and throws if any is missing.
 * The draw methods turn a role and its item ids into an ordered list of layer keys, using cached
 * lookups that follow the manifest's z order. They then fetch each key's Atlas and blit one frame
 * of it through the shared Paint and scratch rectangles. Atlases come from the map set by
 * useRoomLayers when one is present, otherwise from a byte-bounded LRU cache filled on demand.
 */
package com.torletor.qqtang.mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameArt {
    /**
     * Asset folder prefix; every manifest, background and layer path is resolved beneath it.
     */
    private static final String BASE = "game-art/";
    /**
     * Indexed by the clamped direction 0-3 used throughout, and used to pick the per-direction
     * z-order table in the manifest.
     */
    private static final String[] DIRECTIONS = {"right", "up", "left", "down"};
    // Face layers for roles 145-147, indexed by mouth item 901-903.
    private static final int[][] SPECIAL_FACES = {{24601, 25201, 25301},
            {24801, 25401, 25501}, {25601, 25001, 25101}};
    /**
     * Five burst tiles drawn by drawBurst. Entry i is placed at offset (BLAST_DX[i], BLAST_DY[i])
     * tiles from the centre, so index 0 is the centre cell and the other four are its neighbours.
     */
    private static final int[] BLAST_TILES = {1, 6, 7, 8, 9};
    private static final int[] BLAST_DX = {0, 1, 0, -1, 0};
    private static final int[] BLAST_DY = {0, 0, -1, 0, 1};

    private final AssetManager assets;
    private final JSONObject manifest;
    /**
     * Estimated cost per layer key, read by atlasCost; it is not used to load anything.
     */
    private final JSONObject atlasBytes;
    /**
     * Layer keys listed in the manifest. outfit, family and canPreviewItem only emit keys found
     * here, so a missing file is never requested.
     */
    private final Set<String> available = new HashSet<>();
    /**
     * Always held and never evicted; atlas returns it for "cloth12301" before looking at any other
     * source.
     */
    private final Atlas placeholder;
    /**
     * Keys of effect layers (bubbles, footprints and the like) declared in effects.json, kept
     * apart from outfit layers.
     */
    private final Set<String> effects = new HashSet<>();
    private final JSONObject forgeLevels;
    private final JSONArray forgeColors;
    private final ForgeArt forgeArt;
    /**
     * Memory allowance in bytes for room art. Callers can compare it against atlasCost totals.
     */
    final int roomBudget;
    private final JSONObject waitLayers;
    /**
     * Single worker thread at background priority for loading room art. Tasks queue without bound,
     * and the thread is released after 10 idle seconds because core timeout is enabled in the
     * constructor.
     */
    final ThreadPoolExecutor roomLoader =
            new ThreadPoolExecutor(
                    1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                    task -> new Thread(() -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        task.run();
                    }, "qqt-room-art"));
    /**
     * Keys and background names that failed once are never retried. The set is synchronized
     * because decodeAtlas and loadBackground may run on roomLoader as well as on the drawing
     * thread.
     */
    private final Set<String> failed = Collections.synchronizedSet(new HashSet<>());
    /**
     * Shared scratch objects reused by every drawLayer call. Draws must therefore stay on one
     * thread at a time.
     */
    private final Paint paint = new Paint(); private final Rect source = new Rect();
    private final RectF dest = new RectF();
    /**
     * When non-null, this map is the only source of atlases besides the placeholder. A key missing
     * from it draws nothing instead of falling back to the LRU cache.
     */
    private Map<String, Atlas> roomLayers;
    private Bitmap roomBackground;
    /**
     * Bounded at 12 MiB. Each entry is weighed by its bitmap allocation plus two bytes per
     * frame-table short, so large sheets push out several small ones.
     */
    private final LruCache<String, Atlas> atlases = new LruCache<String, Atlas>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Atlas atlas) {
            return atlas.bitmap.getAllocationByteCount() + atlas.frames.length * Short.BYTES;
        }
    };

    /**
     * Holds 96 layer-key lists, shared by outfit entries (keyed role/direction/walking/items) and
     * idleKeys entries (prefixed "wait/").
     */
    private final LruCache<String, List<String>> outfits = new LruCache<>(96);

    GameArt(Context context) {
        assets = context.getApplicationContext().getAssets();
        roomLoader.allowCoreThreadTimeOut(true);
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Maximum heap in MiB, obtained by shifting right 20 bits.
        int heap = (int) (Runtime.getRuntime().maxMemory() >> 20);
        int budget = activityManager != null && activityManager.isLowRamDevice() ? 16 : 48;
        // The room allowance is the lesser of the device cap and a fifth of the heap, but never
        // below 6 MiB. With a 256 MiB heap the fifth is 51, so the allowance is min(48, 51) = 48
        // MiB. With a 20 MiB heap the fifth is 4, raised to 6 MiB.
        roomBudget = Math.min(budget, Math.max(6, heap / 5)) * 1024 * 1024;
        try (InputStream input = assets.open(BASE + "atlas-bytes.json")) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            for (int read; (read = input.read(data)) != -1; ) {
                stream.write(data, 0, read);
            }
            atlasBytes = new JSONObject(stream.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Missing atlas size index", e);
        }
        // Decoded right after the size index and before the manifest. If it fails it stays null,
        // since decodeAtlas reports failure with null.
        placeholder = decodeAtlas("cloth12301");
        try (InputStream input = assets.open(BASE + "manifest.json")) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            for (int read; (read = input.read(data)) != -1; ) stream.write(data, 0, read);
            manifest = new JSONObject(new String(stream.toByteArray(), StandardCharsets.UTF_8));
            // Read before the version check, so a manifest without "wait" fails here with
            // JSONException even when the version is right.
            waitLayers = manifest.getJSONObject("wait");
            if (manifest.getInt("version") != 1)
                throw new IOException("Unknown art manifest version");
            JSONArray names = manifest.getJSONArray("layers");
            for (int a = 0; a < names.length(); a++) available.add(names.getString(a));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Missing or unreadable room artwork", e);
        }
        try (InputStream input = assets.open(BASE + "effects.json")) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            for (int read; (read = input.read(data)) != -1; ) stream.write(data, 0, read);
            JSONObject json = new JSONObject(
                    new String(stream.toByteArray(), StandardCharsets.UTF_8));
            if (json.getInt("version") != 1) throw new IOException("Unknown effect manifest");
            forgeLevels = json.getJSONObject("forge_levels");
            forgeColors = json.getJSONArray("forge_colors");
            // ForgeArt only receives the table sizes; the level and colour tables stay here for
            // forgeDescription.
            forgeArt = new ForgeArt(assets,
                    forgeLevels.length(), forgeColors.length());
            JSONArray names = json.getJSONArray("layers");
            for (int a = 0; a < names.length(); a++) effects.add(names.getString(a));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Missing room effects", e);
        }
        // Turning off bitmap filtering gives nearest-neighbour scaling, so sprites drawn at
        // non-unit scale keep hard pixel edges.
        paint.setFilterBitmap(false);
    }

    /**
     * Decodes a fresh Bitmap on every call and does not cache it. A name that failed once returns
     * null at once afterwards.
     */
    Bitmap loadBackground(String name) {
        if (failed.contains(name)) return null;
        try (InputStream input = assets.open(BASE + name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Unsupported image");
            return bitmap;
        } catch (IOException e) {
            failed.add(name);
            Log.w("GameArt", name, e);
            return null;
        }
    }

    boolean drawBackground(Canvas canvas, RectF destination, boolean chat, int scene) {
        // When chat is true, only scenes 0 to 15 get the background drawn; outside that range the
        // caller is told nothing was drawn.
        if (chat && (scene < 0 || scene >= 16)) return false;
        // Reads the field once, so a concurrent useRoomLayers cannot swap the bitmap between the
        // null check and the draw.
        Bitmap bitmap = roomBackground;
        if (bitmap == null) return false;
        canvas.drawBitmap(bitmap, null, destination, paint);
        return true;
    }

    int thumbnailSlot(int item) {
        // Returns -1 when the item has no icon entry.
        return manifest.optJSONObject("icons")
                .optInt(String.valueOf(item), -1);
    }

    /**
     * Manifest item entries are arrays whose element 0 is the layer type and element 1 is its
     * number. Returns null for an unknown id.
     */
    private JSONArray item(int id) {
        return manifest.optJSONObject("items").optJSONArray(String.valueOf(id));
    }

    /**
     * Returns the number of the first item whose type equals the prefix and whose matching effect
     * layer exists. For example, an item mapped to ["bomb", 4] gives 4 when "bomb4" is an effect.
     * Returns 0 when nothing matches or items is null.
     */
    private int effectFamily(int[] items, String prefix) {
        if (items != null) for (int id : items) {
            JSONArray item = item(id);
            if (item != null && prefix.equals(item.optString(0))
                    && effects.contains(prefix + item.optInt(1)))
                return item.optInt(1);
        }
        return 0;
    }

    boolean isBubbleItem(int id) {
        JSONArray item = item(id);
        return item != null && "bomb".equals(item.optString(0))
                && effects.contains("bomb" + item.optInt(1));
    }

    /**
     * Builds a label from the item's forge record: the effect id is looked up in forge_levels and
     * the colour index in forge_colors. Returns an empty string if there is no record, the level
     * is below 1, or the colour name is not one of the six mapped here.
     */
    String forgeDescription(int item, JSONObject forges) {
        JSONObject forge = forges == null ? null
                : forges.optJSONObject(Integer.toString(item));
        if (forge == null) return "";
        int level = forgeLevels.optInt(Integer.toString(
                forge.optInt("effect")));
        if (level < 1) return "";
        // A missing colour index gives -1, and optString then returns an empty string, which
        // reaches the default case.
        String color = forgeColors.optString(forge.optInt("color", -1));
        switch (color) {
            case "red": color = "\u7ea2\u8272"; break;
            case "blue": color = "\u84dd\u8272"; break;
            case "purple": color = "\u7d2b\u8272"; break;
            case "green": color = "\u7eff\u8272"; break;
            case "black": color = "\u9ed1\u8272"; break;
            case "white": color = "\u767d\u8272"; break;
            default: return "";
        }
        return "\u953b\u9020 " + level + " \u7ea7 \u00b7 " + color;
    }

    int bubbleStyle(int[] items) { return effectFamily(items, "bomb"); }
    /**
     * Any item with a footprint or huanying effect layer counts as a trail.
     */
    boolean hasTrail(int[] items) {
        return effectFamily(items, "footprint") > 0
                || effectFamily(items, "huanying") > 0;
    }

    /**
     * An item can be previewed on a role only when the role is in the manifest and some layer
     * exists for it. That may be an effect layer, a face swapped in for mouth 901-903, or an
     * outfit layer whose type appears in the stand/down z table.
     */
    boolean canPreviewItem(int role, int item) {
        JSONArray entry = item(item);
        if (entry == null || !manifest.optJSONObject("roles").has(String.valueOf(role)))
            return false;
        String type = entry.optString(0);
        int number = entry.optInt(1);
        if (effects.contains(type + number)) return true;
        if (type.equals("mouth") && number >= 901 && number <= 903) {
            int facial = role >= 145 && role <= 147
                    ? SPECIAL_FACES[role - 145][number - 901]
                    : role * 10 + 26001 + (number - 901);
            return available.contains("face" + facial);
        }
        return manifest.optJSONObject("z").optJSONObject("stand").optJSONObject("down").has(type)
                && family(type, number, role) != null;
    }

    /**
     * True when any standing layer for the clamped direction has more than one frame, meaning the
     * idle pose animates.
     */
    boolean hasAnimatedOutfit(int role, int[] items, int direction) {
        int facing = Math.max(0, Math.min(3, direction));
        for (String layer : outfit(role, items, facing, false)) {
            Atlas atlas = atlas(layer);
            if (atlas != null && atlas.stand > 1) return true;
        }
        return false;
    }

    boolean drawBubble(Canvas canvas, float center, float bottom, float scale, int style,
            int frame) {
        // An unknown style falls back to the "bomb1" atlas.
        String key = "bomb" + style;
        return drawLayer(canvas, center, bottom, scale,
                atlas(!effects.contains(key) ? "bomb1" : key),
                0, frame, false);
    }

    boolean drawBubble(Canvas canvas, float center, float bottom, float scale, int style,
            int frame, JSONObject forges, int[] items) {
        // Only a forged item that is a bubble whose number equals the style being drawn gets the
        // forged bubble. Otherwise the plain bubble is drawn.
        if (forges != null && items != null) for (int id : items) {
            JSONObject forge = forges.optJSONObject(Integer.toString(id));
            if (forge == null || !isBubbleItem(id)
                    || item(id).optInt(1) != style) continue;
            return drawBubble(canvas, center, bottom, scale, style, frame,
                    forge.optInt("effect"), forge.optInt("color", -1),
                    SystemClock.uptimeMillis());
        }
        return drawBubble(canvas, center, bottom, scale, style, frame);
    }

    boolean drawBubble(Canvas canvas, float center, float bottom, float scale, int style,
            int frame, int effect, int color, long uptime) {
        if (!forgeArt.supports(effect, color))
            return drawBubble(canvas, center, bottom, scale, style, frame);
        // Forge layers -2 and -1 are painted before the bubble so they sit behind it, and layers 0
        // and 1 afterwards so they sit in front. The facing passed is always 3. The return value
        // reflects only the bubble itself.
        for (int layer = -2; layer < 0; layer++)
            forgeArt.draw(this, canvas, center, bottom, scale,
                    effect, color, 3, uptime, layer);
        boolean drawn = drawBubble(canvas, center, bottom, scale, style, frame);
        for (int layer = 0; layer <= 1; layer++)
            forgeArt.draw(this, canvas, center, bottom, scale,
                    effect, color, 3, uptime, layer);
        return drawn;
    }

    /**
     * True when some non-bubble item has a forge record that ForgeArt supports. Bubble forges are
     * handled by drawBubble.
     */
    boolean hasForgedOutfit(int[] items, JSONObject forges) {
        if (forges == null || forges.length() == 0 || items == null) return false;
        for (int id : items) {
            JSONObject forge = forges.optJSONObject(Integer.toString(id));
            if (forge != null && !isBubbleItem(id) && forgeArt.supports(
                            forge.optInt("effect"), forge.optInt("color", -1))) return true;
        }
        return false;
    }

    /**
     * Passes each forged outfit item to ForgeArt for one layer index. Callers check
     * hasForgedOutfit first, so items and forges are non-null here.
     */
    private void drawActorForge(
            Canvas canvas, float center, float bottom, float scale, int[] items,
            JSONObject forges, int direction, long uptime, int layer) {
        for (int id : items) {
            JSONObject forge = forges.optJSONObject(Integer.toString(id));
            if (forge == null || isBubbleItem(id)) continue;
            forgeArt.draw(this, canvas, center, bottom, scale,
                    forge.optInt("effect"), forge.optInt("color", -1),
                    direction, uptime, layer);
        }
    }

    void drawTrail(Canvas canvas, float tileCenter, float footBottom, float scale,
            int[] items, int direction, float amount) {
        // amount is the progress of the current step and must be in [0, 1). Values outside that
        // range draw nothing.
        if (items == null || amount < 0f || amount >= 1f) return;
        for (int id : items) {
            JSONArray entry = item(id);
            String type = entry == null ? "" : entry.optString(0);
            if (!type.equals("footprint") && !type.equals("huanying")) continue;
            String layer = type + entry.optInt(1);
            if (!effects.contains(layer)) continue;
            Atlas atlas = atlas(layer);
            if (atlas == null) continue;
            // Maps progress onto the standing frames: amount 0.5 with 8 frames selects frame 4.
            int frame = (int) (amount * atlas.stand);
            drawLayer(canvas, tileCenter, footBottom, scale, atlas,
                    Math.max(0, Math.min(3, direction)), frame, false);
        }
    }

    /**
     * Looks up in priority order: placeholder, then the room map if one is set (with no fallback),
     * then the LRU cache, then a fresh decode that is cached on success.
     */
    private Atlas atlas(String key) {
        if ("cloth12301".equals(key)) return placeholder;
        Map<String, Atlas> local = roomLayers;
        if (local != null) return local.get(key);
        Atlas atlas = atlases.get(key);
        if (atlas != null) return atlas;
        atlas = decodeAtlas(key);
        if (atlas != null) atlases.put(key, atlas);
        return atlas;
    }

    /**
     * Not cached here. atlas caches the result, and room loaders can call this directly to build
     * their own map.
     */
    Atlas decodeAtlas(String key) {
        if (failed.contains(key)) return null;
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(assets.open(BASE + "layers/" + key + ".atlas")))) {
            return new Atlas(input);
        } catch (IOException e) {
            failed.add(key);
            Log.w("GameArt", key, e);
            return null;
        }
    }

    int atlasCost(String key) {
        // Unknown keys cost Integer.MAX_VALUE, so any budget sum that includes them overflows or
        // exceeds the limit.
        return atlasBytes.optInt(key, Integer.MAX_VALUE);
    }

    /**
     * Passing a null map returns atlas to LRU lookups. The background is drawn only while it is
     * non-null.
     */
    void useRoomLayers(Map<String, Atlas> layers, Bitmap background) {
        roomLayers = layers;
        roomBackground = background;
    }

    /**
     * Collects every standing and walking layer for all four directions, in first-seen order. The
     * placeholder is dropped because it is always resident.
     */
    Set<String> bodyKeys(int role, int[] items) {
        Set<String> keys = new LinkedHashSet<>();
        for (int direction = 0; direction < 4; direction++) {
            keys.addAll(outfit(role, items, direction, false));
            keys.addAll(outfit(role, items, direction, true));
        }
        keys.remove("cloth12301");
        return keys;
    }

    List<String> idleKeys(int role, int[] items) {
        // A per-role "idle" pose in the manifest takes precedence over building a layer list from
        // the outfit.
        String named = poseKey(role, "idle");
        if (!named.isEmpty()) return Collections.singletonList(named);
        String cacheKey = "wait/" + role + "/" + Arrays.toString(items);
        List<String> cached = outfits.get(cacheKey);
        if (cached != null) return cached;
        Map<String, String> byRegion = new HashMap<>();
        // Pass 0 uses the bare role (items null) and pass 1 the worn items. Because later puts
        // win, worn items override base layers in the same region. Only down-facing standing
        // layers that have a "wait" mapping are used.
        for (int pass = 0; pass < 2; pass++) for (String layer : outfit(
                role, pass == 0 ? null : items, 3, false)) {
            String waiting = waitLayers.optString(layer);
            if (waiting.isEmpty()) continue;
            // Group by the layer type (the key's non-digit prefix), so worn
            // items replace the base layer of the same slot.
            int region = 0;
            while (region < layer.length()
                    && !Character.isDigit(layer.charAt(region))) region++;
            byRegion.put(layer.substring(0, region), waiting);
        }
        // Regions are ordered by the stand/down z table so the idle layers stack like the standing
        // pose.
        JSONObject order = manifest.optJSONObject("z")
                .optJSONObject("stand").optJSONObject("down");
        List<String> regions = new ArrayList<>(byRegion.keySet());
        regions.sort((left, right) -> Integer.compare(
                zOrder(order, left, role), zOrder(order, right, role)));
        List<String> result = new ArrayList<>(regions.size());
        for (String region : regions) result.add(byRegion.get(region));
        outfits.put(cacheKey, result);
        return result;
    }

    String poseKey(int role, String pose) {
        JSONObject poses = manifest.optJSONObject("poses");
        JSONObject rolePoses = poses == null ? null
                : poses.optJSONObject(String.valueOf(role));
        // Returns an empty string when the role or pose is absent. Callers treat empty as meaning
        // no named pose.
        return rolePoses == null ? "" : rolePoses.optString(pose);
    }

    boolean drawTrapped(Canvas canvas, float bodyCenter, float footBottom,
            int role, int frame) {
        String key = poseKey(role, "trapped");
        return !key.isEmpty() && drawLayer(canvas, bodyCenter, footBottom, 1f,
                atlas(key), 3, frame, false);
    }

    /**
     * Gives the longest standing animation among the keys, but 0 as soon as any key has no atlas,
     * so a partly loaded idle set reports no frames.
     */
    int idleFrames(List<String> keys) {
        int frames = 0;
        for (String key : keys) {
            Atlas atlas = atlas(key);
            if (atlas == null) return 0;
            frames = Math.max(frames, atlas.stand);
        }
        return frames;
    }

    void drawIdle(Canvas canvas, float bodyCenter, float footBottom, List<String> keys,
                  int role, int[] items, JSONObject forges, long uptime) {
        // Forged outfits are drawn as a sandwich: back forge layers, then the idle body facing
        // down, then front forge layers. The uptime is shared so all layers animate in step.
        if (hasForgedOutfit(items, forges))
            for (int layer = -2; layer < 0; layer++)
                drawActorForge(canvas, bodyCenter, footBottom, 1f,
                        items, forges, 3, uptime, layer);
        for (String key : keys) {
            Atlas atlas = atlas(key);
            if (atlas != null) drawLayer(canvas, bodyCenter, footBottom, 1f, atlas,
                    3, PoseFrame.index(role, atlas.stand), false);
        }
        if (hasForgedOutfit(items, forges))
            for (int layer = 0; layer <= 1; layer++)
                drawActorForge(canvas, bodyCenter, footBottom, 1f,
                        items, forges, 3, uptime, layer);
    }

    /**
     * Keeps only items whose type is a basic body or clothing slot, in their original order;
     * unknown ids are skipped.
     */
    int[] mainClothes(int[] items) {
        int[] result = new int[items.length];
        int count = 0;
        for (int item : items) {
            JSONArray entry = item(item);
            if (entry == null) continue;
            switch (entry.optString(0)) {
                case "head": case "face": case "hair": case "cloth":
                case "body": case "leg": case "shose": case "cap":
                case "cladorn": result[count++] = item; break;
            }
        }
        return Arrays.copyOf(result, count);
    }

    /**
     * Adds to keys the effect layer of each item and any forge keys, so a caller can load them
     * ahead of drawing.
     */
    void appearanceEffects(Set<String> keys, int[] items, JSONObject forges) {
        for (int item : items) {
            JSONArray entry = item(item);
            if (entry == null) continue;
            String key = entry.optString(0) + entry.optInt(1);
            if (effects.contains(key)) keys.add(key);
            JSONObject forge = forges == null ? null
                    : forges.optJSONObject(Integer.toString(item));
            if (forge != null) forgeArt.keys(keys, forge.optInt("effect"),
                    forge.optInt("color", -1));
        }
    }

    void bubbleKeys(Set<String> keys, int style, int effect, int color) {
        keys.add(effects.contains("bomb" + style)
                ? "bomb" + style : "bomb1");
        forgeArt.keys(keys, effect, color);
    }

    void seatSprite(Canvas canvas, int seat, float x, float y, int frame) {
        drawLayer(canvas, x, y, 1f, atlas("roomseat" + seat),
                0, frame, false);
    }

    void drawPartnerSpark(Canvas canvas, float x, float y, int frame) {
        drawLayer(canvas, x - 50f, y - 90f, 1f, atlas("magic188"),
                0, frame, false);
    }

    /**
     * Lists the keys a waiting room may draw: seats 1-4 when idle, the default bubble, all nine
     * flame tiles, and magic188 when assist is set.
     */
    void waitingEffectKeys(Set<String> keys, boolean idle, boolean assist) {
        if (idle) {
            for (int seat = 1; seat <= 4; seat++) keys.add("roomseat" + seat);
        }
        keys.add("bomb1");
        for (int flame = 1; flame <= 9; flame++)
            keys.add("flame" + flame);
        if (assist) keys.add("magic188");
    }

    /**
     * A centre value outside 1-9 falls back to flame1.
     */
    void drawFlameCell(Canvas canvas, int x, int y, int centre, int frame) {
        drawLayer(canvas, x, y, 1f,
                atlas("flame" + (centre < 1 || centre > 9 ? 1 : centre)),
                0, frame, false);
    }

    void drawBurst(Canvas canvas, float centre, float middle, long elapsed) {
        // Advances 7 frames per 500 ms. For example, elapsed 300 gives 2100 / 500 = 4.
        int frame = (int) (elapsed * 7L / 500L);
        for (int index = 0; index < BLAST_TILES.length; index++)
            drawLayer(canvas, centre - 20f + BLAST_DX[index] * 40,
                    middle - 20f + BLAST_DY[index] * 40, 1f,
                    atlas("flame" + BLAST_TILES[index]), 0, frame, false);
    }

    void trimPreviews() {
        // Empties only the LRU cache. The placeholder and any room map set through useRoomLayers
        // keep their atlases.
        atlases.evictAll();
    }

    /**
     * Swaps leg and cloth variants 901-905 to suit the role's foot size. A normal role asking for
     * 901 gets 902, and a small-foot role asking for 902 gets 901. Small-foot legs also map 903 to
     * 905 and 904 to 906. Every other value is returned unchanged.
     */
    private int fit(String type, int raw, int role) {
        if ((type.equals("leg") || type.equals("cloth"))
                && raw >= 901 && raw <= 905) {
            if (!smallFeet(role) && raw == 901) return 902;
            if (smallFeet(role) && raw == 902) return 901;
            if (smallFeet(role) && type.equals("leg") && raw == 903) return 905;
            if (smallFeet(role) && type.equals("leg") && raw == 904) return 906;
        }
        return raw;
    }

    /**
     * Finds a layer key in order: the fitted exact key, then number+100 for thadorn and cap, then
     * a role-specific key for roles up to 22. Returns null when none is in the manifest.
     */
    private String family(String type, int raw, int role) {
        String exact = type + fit(type, raw, role);
        if (available.contains(exact)) return exact;
        String backFamily = type + (raw + 100);
        if ((type.equals("thadorn") || type.equals("cap"))
                && available.contains(backFamily)) return backFamily;
        if (role > 22) return null;
        switch (type) {
            case "hair": case "fpack": case "npack": case "mouth":
            case "cap": case "leg":
                // The role is put before the zero-padded number. For example, hair 5 on role 3
                // gives "hair" + 103 + "0" + 5 = "hair10305".
                exact = type + (100 + role) + (raw < 10 ? "0" : "") + raw;
                break;
            case "body": case "cloth": case "cladorn":
                // The number is put before the zero-padded role. For example, body 12 on role 3
                // gives "body1203".
                exact = type + raw + (role < 10 ? "0" : "") + role;
                break;
            default: return null;
        }
        return available.contains(exact) ? exact : null;
    }

    private int zOrder(JSONObject order, String type, int role) {
        // Roles 145-147 use this fixed stacking for the listed types instead of the manifest
        // table. Unlisted types, and all other roles, read the table and default to 0.
        if (role >= 145 && role <= 147) switch (type) {
            case "cloth": return 40;
            case "body": return 30;
            case "leg": return 35;
            case "shose":
            case "cladorn": return 45;
            case "face": return 55;
            case "hair": return 60;
        }
        return order.optInt(type, 0);
    }

    /**
     * Builds the z-sorted layer keys for a role, item set, direction and gait, and caches them.
     * The role's default pose layers fill the slots first, then worn items replace slots by type.
     * Types absent from this direction's z table are skipped.
     */
    private List<String> outfit(int role, int[] items, int direction,
                                boolean walking) {
        // Roles 0 and 23 are always drawn as the placeholder alone.
        if (role == 23 || role == 0)
            return Collections.singletonList("cloth12301");
        String cacheKey = role + "/" + direction + "/" + walking + "/"
                + Arrays.toString(items);
        List<String> cached = outfits.get(cacheKey);
        if (cached != null) return cached;
        JSONObject roleEntry = manifest.optJSONObject("roles")
                .optJSONObject(Integer.toString(role));
        // An unknown role gives an empty list, which draws nothing. This result is not cached.
        if (roleEntry == null) return Collections.emptyList();
        JSONObject poses = roleEntry.optJSONObject(walking ? "walk" : "stand");
        JSONObject order = manifest.optJSONObject("z")
                .optJSONObject(walking ? "walk" : "stand")
                .optJSONObject(DIRECTIONS[direction]);
        JSONObject indexed = manifest.optJSONObject("items");
        Map<String, String> slots = new HashMap<>();
        for (Iterator<String> types = poses.keys(); types.hasNext(); ) {
            String type = types.next();
            String key = type + fit(type, poses.optInt(type), role);
            if (available.contains(key)) slots.put(type, key);
        }
        int cap = 0;
        boolean hasAdorn = false;
        if (items != null) for (int item : items) {
            JSONArray entry = indexed.optJSONArray(Integer.toString(item));
            if (entry == null) continue;
            String type = entry.optString(0);
            int raw = entry.optInt(1);
            if (!order.has(type)) continue;
            // Mouth items 901-903 become a face layer. If it exists it also clears any mouth slot;
            // otherwise the item has no effect.
            if (type.equals("mouth") && raw >= 901 && raw <= 903) {
                raw -= 901;
                int facial = role >= 145 && role <= 147
                        ? SPECIAL_FACES[role - 145][raw] : 26001 + role * 10 + raw;
                if (available.contains("face" + facial)) {
                    slots.put("face", "face" + facial);
                    slots.remove("mouth");
                }
                continue;
            }
            String key = family(type, raw, role);
            if (key == null) continue;
            slots.put(type, key);
            if (type.equals("cap")) cap = raw;
            hasAdorn |= type.equals("cladorn");
        }
        // For roles 146 and 147, any cap replaces the hair. Caps 321, 326 and 619 use base 29001
        // and others 29101, plus role - 146. For example, role 147 with cap 500 gives "hair29102".
        if (cap != 0 && (role == 146 || role == 147)) slots.put("hair",
                "hair" + ((cap != 321 && cap != 326 && cap != 619 ? 29101 : 29001)
                        + role - 146));
        // For roles 145 and above, wearing a cladorn removes the cloth and leg slots.
        if (hasAdorn && role >= 145) {
            slots.remove("cloth");
            slots.remove("leg");
        }
        List<String> types = new ArrayList<>(slots.keySet());
        // Sorts by z order. On ties the cap goes last, and other ties sort by type name so the
        // order stays stable for the cache.
        types.sort((left, right) -> {
            int delta = Integer.compare(zOrder(order, left, role),
                    zOrder(order, right, role));
            if (delta != 0) return delta;
            if (left.equals("cap") != right.equals("cap"))
                return left.equals("cap") ? 1 : -1;
            return left.compareTo(right);
        });
        List<String> layers = new ArrayList<>(types.size());
        for (String type : types) layers.add(slots.get(type));
        outfits.put(cacheKey, layers);
        return layers;
    }

    boolean drawActor(Canvas canvas, float bodyCenter, float footBottom, float scale,
                      int role, int[] items, int direction, int frame,
                      boolean walking, JSONObject forges) {
        // Roles 0 and 23 never get forge layers. For other roles, forged outfits are wrapped with
        // back and front forge layers around the body.
        if (role != 23 && role != 0 && hasForgedOutfit(items, forges)) {
            int facing = Math.max(0, Math.min(3, direction));
            long uptime = SystemClock.uptimeMillis();
            for (int layer = -2; layer < 0; layer++)
                drawActorForge(canvas, bodyCenter, footBottom, scale,
                        items, forges, facing, uptime, layer);
            boolean drawn = drawActor(canvas, bodyCenter, footBottom, scale,
                    role, items, facing, frame, walking);
            for (int layer = 0; layer <= 1; layer++)
                drawActorForge(canvas, bodyCenter, footBottom, scale,
                        items, forges, facing, uptime, layer);
            return drawn;
        }
        return drawActor(canvas, bodyCenter, footBottom, scale,
                role, items, direction, frame, walking);
    }

    /**
     * Draws every outfit layer in z order and returns true if at least one layer produced pixels.
     */
    boolean drawActor(Canvas canvas, float bodyCenter, float footBottom, float scale,
                      int role, int[] items, int direction, int frame,
                      boolean walking) {
        int facing = Math.max(0, Math.min(3, direction));
        boolean drawn = false;
        for (String key : outfit(role, items, facing, walking))
            drawn |= drawLayer(canvas, bodyCenter, footBottom, scale,
                    atlas(key), facing, frame, walking);
        return drawn;
    }

    private boolean drawLayer(Canvas canvas, float bodyCenter, float footBottom,
                              float scale, Atlas atlas, int direction, int frame,
                              boolean walking) {
        return drawLayer(canvas, bodyCenter, footBottom, scale, atlas, direction,
                frame, walking, paint);
    }

    /**
     * Draws at anchor (0, 0) with the caller's Paint, so frame offsets place the sprite relative
     * to the canvas origin.
     */
    void drawMagic(Canvas canvas, String key, int frame, Paint paint) {
        drawLayer(canvas, 0f, 0f, 1f, atlas(key), 0, frame, false, paint);
    }

    private boolean drawLayer(Canvas canvas, float bodyCenter, float footBottom,
                              float scale, Atlas atlas, int direction, int frame,
                              boolean walking, Paint layerPaint) {
        if (atlas == null) return false;
        // Uses the walking frames when the atlas has some and either walking is requested or it
        // has no standing frames. Otherwise it uses the standing frames.
        boolean walkTable = atlas.walk > 0 && (walking || atlas.stand == 0);
        int limit = walkTable ? atlas.walk : atlas.stand;
        if (limit == 0) return false;
        // The frame table holds 4 directions of standing frames followed by 4 directions of
        // walking frames. For example, with stand=3, walk=5, walking, direction 2 and frame 7,
        // region = 12 + 10 + 2 = 24. floorMod makes frame -1 select the last frame.
        int region = (walkTable ? atlas.stand * 4 : 0)
                + direction * limit + Math.floorMod(frame, limit);
        // Each frame record is 6 shorts: x and y offset, source x and y, width and height.
        int at = region * 6;
        short[] table = atlas.frames;
        short width = table[at + 4], height = table[at + 5];
        // A zero-sized record marks an empty frame, which is skipped and reported as not drawn.
        if (width == 0 || height == 0) return false;
        // Offsets are measured from an anchor at (50, 80) in sprite space and scaled, so the
        // anchor lands on bodyCenter and footBottom.
        float left = bodyCenter + (table[at] - 50) * scale;
        float top = footBottom + (table[at + 1] - 80) * scale;
        source.set(table[at + 2], table[at + 3],
                table[at + 2] + width, table[at + 3] + height);
        dest.set(left, top, left + width * scale, top + height * scale);
        canvas.drawBitmap(atlas.bitmap, source, dest, layerPaint);
        return true;
    }

    /**
     * Roles that use the small-foot leg and cloth variants in fit.
     */
    private static boolean smallFeet(int role) {
        return role == 3 || role == 4 || role == 5 || role == 7
                || role == 14 || role == 15 || role == 16
                || role == 18 || role == 22 || role == 145;
    }

    /**
     * In the stream, a fixed header int comes first, then unsigned standing and walking frame
     * counts per direction, then (stand + walk) * 4 records of 6 shorts each, then an encoded
     * image that fills the rest.
     */
    static final class Atlas {
        final short[] frames;
        final int stand, walk;
        final Bitmap bitmap;
        Atlas(DataInputStream input) throws IOException {
            if (input.readInt() != 0x51415431) throw new IOException("Unknown atlas version");
            stand = input.readUnsignedShort();
            walk = input.readUnsignedShort();
            // At least one frame is required, and each count is capped at 1024 so a bad header
            // cannot request a huge table.
            if (stand + walk == 0 || stand > 1024 || walk > 1024)
                throw new IOException("Invalid atlas lengths");
            frames = new short[(stand + walk) * 4 * 6];
            for (int a = 0; a < frames.length; a++) frames[a] = input.readShort();
            // The image is decoded from the rest of the same stream, straight after the frame
            // table.
            bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Invalid atlas pixels");
        }
    }
}
