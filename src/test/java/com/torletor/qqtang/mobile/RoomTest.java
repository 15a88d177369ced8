/*
 * Rooms against the stand-in gateway: a locked room asks its password and refuses a
 * wrong one, a room is left and a chat room created; in a room the stick walks the player and the
 * bubble key puts a bubble, over the room stream and, once the stream is lost, over HTTP; leaving
 * the app while the stick is held stops the player at the gateway; a chat line said in a room shows
 * in the chat list and over the speaker's head.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    private void lobby() {
        app.signIn("tester", "tang123");
        app.tap("默认游戏区");
        app.waitFor("秘密基地");
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test(timeout = 120_000) public void joinsALockedRoomLeavesCreatesOneAndSpeaks() {
        lobby();
        app.tap("秘密基地");
        app.enter("", "1111");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("房间密码不正确");
        app.tap("秘密基地");
        app.enter("", "8848");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("房间 2 · ");
        app.menu("离开房间");
        app.waitFor("房间列表");
        app.menu("创建房间");
        app.choose("聊天室");
        app.enter("新房间", "月光小屋");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("房间 5 · 月光小屋");
        assertEquals(1, app.count("房间成员　◆ 糖糖"));
        View stage = app.find("房间场景");
        app.waitUntil("the stage to be laid out", () -> stage.getWidth() > 0);
        assertFalse(overhead(stage));
        app.enter("发消息", "有人吗");
        app.tap("发送消息");
        app.waitFor("糖糖　有人吗");
        app.waitUntil("the line over the speaker's head", () -> overhead(stage));
    }

    /**
     * Whether a speech bubble's light fill covers the strip just above its bottom edge over the
     * player of seat 1 in a chat room, who stands at (90, 250): the stage draws it at (79, 188)
     * and a bubble's bottom 65 units above that.
     */
    private static boolean overhead(View stage) {
        Bitmap shot = Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.ARGB_8888);
        stage.draw(new Canvas(shot));
        float scale = Math.min(stage.getWidth() / 491f, stage.getHeight() / 426f);
        float left = (stage.getWidth() - scale * 491) / 2, top = (stage.getHeight() - scale * 426) / 2;
        for (int x = 72; x <= 86; x += 2) {
            int pixel = shot.getPixel(Math.round(left + x * scale), Math.round(top + 121 * scale));
            if (Color.red(pixel) < 225 || Color.green(pixel) < 225 || Color.blue(pixel) < 215) return false;
        }
        return true;
    }

    @Test(timeout = 180_000) public void walksAndPutsBubblesOverTheStreamAndOverHttp() throws Exception {
        lobby();
        WireClient other = app.visitor("player2", "pao456");
        other.action("channel", new JSONObject().put("channel", 1));
        app.tap("新手练习");
        app.waitFor("房间 1 · ");
        other.action("join", new JSONObject().put("room", 1));
        int start = x(other);
        walkRight();
        app.waitUntil("the walk to reach the gateway", () -> x(other) > start + 20);
        app.tap("在脚边放糖泡");
        app.waitUntil("a bubble at the player's feet", () -> bubbles(other) == 1);

        // Leaving the app while the stick is held still sends the stop, and the stream is taken up
        // again on return.
        Runnable release = app.hold(-0.9f, 0);
        app.waitUntil("the gateway to see the walk", () -> moving(other));
        app.controller.pause();
        app.waitUntil("the gateway to see the stop", () -> !moving(other));
        app.controller.resume();
        release.run();
        int back = x(other);
        walkRight();
        app.waitUntil("the walk after the return", () -> x(other) > back + 20);

        // With the stream refused the app walks over HTTP; each failed reconnect drops the held
        // stick, so the stroke is repeated until the gateway sees the walk.
        app.gateway.cutStreams(true);
        int before = x(other);
        app.repeat("the walk over HTTP", this::walkRight, () -> x(other) > before + 20);
        app.repeat("a bubble put over HTTP", () -> app.tap("在脚边放糖泡"), () -> bubbles(other) >= 1);
    }

    private void walkRight() { app.stroke(0.9f, 0, 800); }

    private static JSONObject scene(WireClient other) {
        try { return other.state(0).getJSONObject("scene"); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static int x(WireClient other) { return self(other).optInt("x", -1); }

    private static boolean moving(WireClient other) { return self(other).optBoolean("moving"); }

    private static JSONObject self(WireClient other) {
        JSONArray actors = scene(other).optJSONArray("actors");
        for (int i = 0; i < actors.length(); i++)
            if ("糖糖".equals(actors.optJSONObject(i).optString("name"))) return actors.optJSONObject(i);
        return new JSONObject();
    }

    private static int bubbles(WireClient other) {
        JSONArray list = scene(other).optJSONArray("bubbles");
        int count = 0;
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optInt("seat") == 1) count++;
        return count;
    }
}
