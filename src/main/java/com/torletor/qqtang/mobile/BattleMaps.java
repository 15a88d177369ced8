/*
 * Lists and draws battle maps from the "battle" asset folder. available reads maps.json and keeps
 * a map only when its ground image, its layout JSON and every element image the layout names all
 * exist. Art decodes one map and draws it in three passes: the ground, then each layout row, then
 * art moved for cells whose live layer differs from the original. Both parts use bitmap and read
 * for asset access.
 */
package com.torletor.qqtang.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 试玩房间使用的地图清单、原版布局与地图版面加载工具。 */
final class BattleMaps {
    static final class Choice {
        final int id;
        final String label;
        final String music;

        /**
         * The label joins name and capacity, e.g. name "A" with capacity 4 gives "A · 4人". A
         * missing key throws JSONException, which ends the scan in available.
         */
        Choice(JSONObject map) throws JSONException {
            id = map.getInt("id");
            label = map.getString("name") + " · " + map.getInt("capacity")
                    + "人";
            music = map.getString("music");
        }
    }

    static Bitmap bitmap(AssetManager assets, String name) throws IOException {
        try (InputStream input = assets.open("battle/" + name)) {
            Bitmap image = BitmapFactory.decodeStream(input);
            if (image == null) throw new IOException(name);
            // With no density the bitmap is drawn at its pixel size, so layout coordinates on the
            // 40-pixel grid match the image without scaling.
            image.setDensity(Bitmap.DENSITY_NONE);
            return image;
        }
    }

    static String read(AssetManager assets, String name) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("battle/" + name), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            // Lines are joined with no separator, and callers only parse the result as JSON.
            for (String line; (line = reader.readLine()) != null;) text.append(line);
            return text.toString();
        }
    }

    static List<Choice> available(AssetManager assets) {
        List<Choice> result = new ArrayList<>();
        try {
            Set<String> files = new HashSet<>(Arrays.asList(assets.list(
                    "battle")));
            JSONArray maps = new JSONArray(read(assets, "maps.json"));
            for (int i = 0; i < maps.length(); i++) {
                Choice choice = new Choice(maps.getJSONObject(i));
                if (!files.contains(choice.id + ".webp")) continue;
                JSONArray layout = new JSONArray(read(assets, choice.id
                        + ".json"));
                boolean complete = true;
                // Column 2 of each layout row names an element image; if any one of them is
                // missing, the whole map is dropped.
                for (int j = 0; j < layout.length(); j++) {
                    complete &= files.contains("elem"
                            + layout.getJSONArray(j).getInt(2) + ".webp");
                }
                if (complete) result.add(choice);
            }
        } catch (IOException | JSONException reason) {
            // Any read or parse failure ends the scan. Maps accepted before it are still returned,
            // so the list may be partial or empty.
            Log.w("YueL", "读取试玩地图失败", reason);
        }
        return result;
    }

    /** 按原版图层绘制地图，并记录各格的原始图层 ID。 */
    static final class Art {
        final Bitmap ground;
        final Bitmap pickups;
        final Map<Integer, Bitmap> objects = new HashMap<>();
        /**
         * Maps a layer ID to its flagged layout row, so draw can find that layer's art when the
         * layer appears in another cell. A repeated ID keeps the last row.
         */
        final Map<Integer, int[]> layerArt = new HashMap<>();
        /**
         * Indexed by cell number in a grid of 40-pixel cells over the ground image; each entry
         * holds the layer ID of the cell's flagged row, or 0 where there is none.
         */
        final int[] original;
        final int[][] rows;

        Art(AssetManager assets, int id) throws IOException, JSONException {
            ground = BattleMaps.bitmap(assets, id + ".webp");
            pickups = BattleHud.images(assets);
            original = new int[(ground.getWidth() / 40)
                    * (ground.getHeight() / 40)];
            JSONArray source = new JSONArray(BattleMaps.read(assets,
                    id + ".json"));
            rows = new int[source.length()][6];
            for (int i = 0; i < rows.length; i++) {
                JSONArray row = source.getJSONArray(i);
                for (int j = 0; j < 6; j++) rows[i][j] = row.getInt(j);
                int image = rows[i][2];
                if (!objects.containsKey(image)) {
                    objects.put(image, BattleMaps.bitmap(assets, "elem"
                            + image + ".webp"));
                }
                // Only rows whose column 5 equals 1 are tied to a cell: column 0 is the cell index
                // and column 1 the layer ID.
                if (rows[i][5] == 1) {
                    original[rows[i][0]] = rows[i][1];
                    layerArt.put(rows[i][1], rows[i]);
                }
            }
        }

        void draw(Canvas canvas, org.json.JSONArray blocks, Paint paint) {
            canvas.drawBitmap(ground, 0, 0, paint);
            for (int[] row : rows) {
                // A flagged row is hidden when its cell's live layer is set and differs from it.
                // optInt reads a missing entry as 0, so a short blocks array hides every flagged
                // row whose layer is not 0.
                if (row[5] == 1 && blocks.optInt(row[0]) != UINT16_NONE
                        && blocks.optInt(row[0]) != row[1]) continue;
                canvas.drawBitmap(objects.get(row[2]), row[3], row[4], paint);
            }
            // 图层与原始布局不同的格子，按该图层原位置平移后绘制。
            int columns = ground.getWidth() / 40;
            for (int cell = 0; cell < original.length; cell++) {
                int layer = blocks.optInt(cell);
                if (layer == 0 || layer == UINT16_NONE
                        || layer == original[cell]) continue;
                int[] row = layerArt.get(layer);
                if (row == null) continue;
                // Art is offset by the cell difference: with 15 columns, art from cell 17 (column
                // 2, row 1) shown in cell 33 (column 3, row 2) moves 40 px right and 40 px down.
                canvas.drawBitmap(objects.get(row[2]),
                        row[3] + (cell % columns - row[0] % columns) * 40,
                        row[4] + (cell / columns - row[0] / columns) * 40,
                        paint);
            }
        }
    }

    /**
     * Marks a cell with no live value: its original flagged row stays visible and nothing is moved
     * into it.
     */
    private static final int UINT16_NONE = 65535;
}
