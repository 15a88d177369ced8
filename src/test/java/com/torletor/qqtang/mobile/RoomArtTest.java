/*
 * Rules of the room art budget on test indexes: a look over budget falls back to its main clothes,
 * then to its base look, then seats turn into placeholders from the tail; a seat whose atlas fails
 * to decode shows the placeholder; bubbles and effects take what budget is left, greedily in order.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomArtTest {
    private static final int M = 1 << 20;
    private static final RoomArt.Look PLACEHOLDER = new RoomArt.Look("", 23, new int[0], null);

    private static void settle(RoomArt room) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !room.settled(); Thread.sleep(10)) {
            assertTrue("room art never settled", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RoomArt.Look look(String member, int role, int... items) { return new RoomArt.Look(member, role, items, null); }

    @Test public void looksFallBackWithinTheBudget() throws Exception {
        JSONObject order = ArtAssets.json("{'npack':5,'body':10,'cap':20}"), z = new JSONObject();
        for (String gait : new String[] {"stand", "walk"})
            z.put(gait, new JSONObject().put("right", order).put("up", order).put("left", order).put("down", order));
        JSONObject manifest = ArtAssets.json("{'version':1,'wait':{},'poses':{},'layers':['body101','body102','body103',"
                + "'body104','cap5','cap6','npack3','npack4'],'items':{'1':['cap',5],'2':['npack',3],'3':['cap',6],"
                + "'4':['npack',4]},'roles':{}}").put("z", z);
        for (int role = 1; role <= 4; role++) {
            JSONObject pose = new JSONObject().put("body", 100 + role);
            manifest.getJSONObject("roles").put("" + role, new JSONObject().put("stand", pose).put("walk", pose));
        }
        // body103 has no cost (so it never fits); body104 has a cost but no atlas file.
        JSONObject costs = new JSONObject();
        Object[] table = {"body101", 1, "body102", 1, "body104", 1, "cap5", 1, "cap6", 1, "npack3", 4, "npack4", 5,
            "bomb3", 5, "bomb4", 1, "bomb5", 4};
        for (int i = 0; i < table.length; i += 2) costs.put((String) table[i], (Integer) table[i + 1] * M);
        GameArt art = new GameArt(ArtAssets.context(new JSONObject().put("manifest", manifest)
                .put("effects", ArtAssets.json("{'version':1,'layers':['bomb1','bomb3','bomb4','bomb5'],'forge_levels':{},'forge_colors':[]}"))
                .put("forge", new JSONObject()).put("atlas-bytes", costs),
                "body101", "body102", "body103", "cap5", "cap6", "npack3", "npack4", "bomb3", "bomb4", "bomb5"));
        assertTrue(art.roomBudget >= 12 * M);
        int[] redraws = {0};
        RoomArt room = new RoomArt(art, () -> redraws[0]++);
        room.trim();                            // the budget is now 12 MiB

        // All full looks need 1+1+4 + 1+1+5 + 1 = 14 MiB. Seat 1 fits in full (9 MiB with seat 2 in
        // main clothes and seat 3), seat 2 would make it 14 and keeps its main clothes (cap 6 only).
        RoomArt.Look first = look("m1", 1, 1, 2), second = look("m2", 2, 3, 4), third = look("m4", 4);
        room.update("e1", new RoomArt.Look[] {null, first, second, third}, false, 0,
                new LinkedHashSet<>(List.of("bomb3", "bomb4", "bomb5")));
        settle(room);
        assertEquals(first, room.visible(1));
        assertTrue(room.full(1));
        assertEquals(look("m2", 2, 3), room.visible(2));
        assertFalse(room.full(2));
        assertEquals(PLACEHOLDER, room.visible(3));     // body104 failed to decode
        assertEquals(PLACEHOLDER, room.visible(0));
        // 9 MiB used: bomb3 (5) would pass 12, bomb4 (1) fits, bomb5 (4) would pass 12 again.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        room.beginDraw();
        assertFalse(art.drawBubble(canvas, 0, 0, 1, 3, 0));
        assertTrue(art.drawBubble(canvas, 0, 0, 1, 4, 0));
        assertFalse(art.drawBubble(canvas, 0, 0, 1, 5, 0));
        room.endDraw();
        assertTrue(redraws[0] > 0);

        // body103 can never fit: seats turn into placeholders from the tail until the rest fits,
        // so the cheap seat 3 goes before seat 2, and seat 1 stays.
        room.update("e2", new RoomArt.Look[] {null, look("m1", 1), look("m3", 3), look("m2", 2)}, false, 0,
                new LinkedHashSet<>());
        settle(room);
        assertEquals(look("m1", 1), room.visible(1));
        assertEquals(PLACEHOLDER, room.visible(2));
        assertEquals(PLACEHOLDER, room.visible(3));
    }
}
