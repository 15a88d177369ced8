/*
 * Rules of forge tracks: the time loops over the track's duration, a layer shows from start up to
 * its end at its own depth, its colour blends channel by channel with rounding, white draws
 * untinted, and every paint field is set per layer; ":left" tracks replace one direction.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgeArtTest {
    /** Records each blit as "multiply/alpha/additive", with "-" for no colour filter. */
    private static final class Recorder extends Canvas {
        /**
         * Holds one entry per drawBitmap call with a Rect source and a RectF destination; other
         * draw calls are not recorded.
         */
        final List<String> draws = new ArrayList<>();
        Recorder() { super(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)); }
        /**
         * A non-null xfermode marks an additive layer (blend 1); the tint is the multiply colour
         * of the LightingColorFilter.
         */
        @Override public void drawBitmap(Bitmap bitmap, Rect source, RectF dest, Paint paint) {
            String tint = paint.getColorFilter() == null ? "-"
                    : Integer.toHexString(((LightingColorFilter) paint.getColorFilter()).getColorMultiply());
            draws.add(tint + "/" + paint.getAlpha() + "/" + (paint.getXfermode() != null));
        }
    }

    /**
     * Every layer gets a delay of 50, no offset, unit scale and no rotation, so only the window,
     * depth, blend, alpha and colours vary.
     */
    private static String layer(int sprite, int start, int end, int depth, int blend, int alpha, int rgb, int endRgb) {
        return "{'sprite':" + sprite + ",'start':" + start + ",'end':" + end + ",'delay':50,'depth':" + depth
                + ",'blend':" + blend + ",'alpha':" + alpha + ",'rgb':" + rgb + ",'end_rgb':" + endRgb
                + ",'x':0,'y':0,'sx':1,'sy':1,'angle':0}";
    }

    @Test public void layersBlendTheirColourOverTheirWindow() throws Exception {
        // The first track has an additive colour-blending layer from 100 to 300, a white layer and
        // a tinted front layer at depth 1. The ":left" track holds one white layer of sprite 189,
        // and '1:1' is present but empty.
        JSONObject forge = ArtAssets.json("{'1:0':[" + layer(188, 100, 300, -1, 1, 200, 0x00FF10, 0xFF0010) + ","
                + layer(188, 0, 400, -1, 0, 255, 0xFFFFFF, 0xFFFFFF) + "," + layer(188, 0, 400, 1, 0, 90, 0x123456, 0x123456)
                + "],'1:0:left':[" + layer(189, 0, 400, -1, 0, 255, 0xFFFFFF, 0xFFFFFF) + "],'1:1':[]}");
        // The minimal manifest and effects indexes list no layers; the magic188 and magic189
        // layers give both sprites an atlas.
        Context context = ArtAssets.context(new JSONObject()
                .put("manifest", ArtAssets.json("{'version':1,'wait':{},'layers':[],'items':{},'roles':{},'z':{}}"))
                .put("effects", ArtAssets.json("{'version':1,'layers':[],'forge_levels':{'1':1},'forge_colors':['red','blue']}"))
                .put("forge", forge).put("atlas-bytes", new JSONObject()), "magic188", "magic189");
        GameArt art = new GameArt(context);
        ForgeArt forgeArt = new ForgeArt(context.getAssets(), 1, 2);

        String[][] cases = {
            {"600", "ff808010/200/true", "-/255/false"},   // 600 loops to 200: halfway, 127.5 rounds to 128
            {"100", "ff00ff10/200/true", "-/255/false"},
            {"299", "fffe0110/200/true", "-/255/false"},   // 199/200 of the way
            {"-100", "-/255/false"},                        // loops to 300: the first layer has ended
        };
        for (String[] row : cases) {
            Recorder canvas = new Recorder();
            forgeArt.draw(art, canvas, 0, 0, 1, 1, 0, 0, Long.parseLong(row[0]), -1);
            List<String> expected = new ArrayList<>(List.of(row).subList(1, row.length));
            assertEquals(row[0], expected, canvas.draws);
        }
        Recorder front = new Recorder();
        // Depth 1 draws only the front layer, with its plain tint and alpha 90 and no additive
        // mode.
        forgeArt.draw(art, front, 0, 0, 1, 1, 0, 0, 200, 1);
        assertEquals(List.of("ff123456/90/false"), front.draws);
        Recorder left = new Recorder();
        // The argument 2 selects the ":left" track, which replaces the whole '1:0' track and
        // leaves one untinted draw.
        forgeArt.draw(art, left, 0, 0, 1, 1, 0, 2, 200, -1);
        assertEquals(List.of("-/255/false"), left.draws);
        Set<String> keys = new HashSet<>();
        // Collects the sprite keys of both the '1:0' track and its ":left" track.
        forgeArt.keys(keys, 1, 0);
        assertEquals(Set.of("magic188", "magic189"), keys);
        // supports is true here only for a key with a track in the index, even an empty one like
        // '1:1'.
        assertTrue(forgeArt.supports(1, 1));
        assertFalse(forgeArt.supports(0, 0));
        assertFalse(forgeArt.supports(2, 0));
        assertFalse(forgeArt.supports(1, 2));
    }
}
