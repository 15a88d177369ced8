/*
 * Room controls against the stand-in gateway: ready and unready in another player's
 * game room, a team colour and a role picked there, and a new scene for one's own chat room, each
 * seen by the other player.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomControlsTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    @Test(timeout = 180_000) public void readiesPicksTeamAndRoleAndChangesTheScene() throws Exception {
        WireClient owner = app.visitor("player2", "pao456");
        owner.action("channel", new JSONObject().put("channel", 1));
        owner.action("create", new JSONObject().put("text", "泡泡的房间").put("chat", false));
        app.signIn("tester", "tang123");
        app.tap("默认游戏区");
        app.waitFor("泡泡的房间");
        app.tap("泡泡的房间");
        app.waitFor("房间 5 · ");
        // A tap made while the app still awaits its previous reply is dropped, so each is repeated.
        app.repeat("ready at the gateway", () -> tap("准备"), () -> mine(owner).optBoolean("ready"));
        app.repeat("unready at the gateway", () -> tap("取消准备"), () -> !mine(owner).optBoolean("ready"));
        app.repeat("team B at the gateway", () -> { app.menu("队伍颜色"); app.choose("蓝队"); },
            () -> mine(owner).optInt("team") == 2);
        app.repeat("role 3 at the gateway", () -> { app.menu("换角色"); app.waitFor("绿衣"); app.tap("绿衣"); },
            () -> mine(owner).optInt("role") == 3);

        app.menu("离开房间");
        app.waitFor("房间列表");
        app.menu("创建房间");
        app.choose("聊天室");
        app.enter("新房间", "海边");
        app.press(android.app.AlertDialog.BUTTON_POSITIVE);
        app.waitFor("房间 6 · 海边");
        owner.action("join", new JSONObject().put("room", 6));
        app.repeat("the beach at the gateway", () -> { app.menu("更换场景"); app.choose("海滨沙滩"); },
            () -> scene(owner).optInt("background") == 3);
        assertEquals(3, scene(owner).optInt("background"));
    }

    /** Taps the ready button if it shows exactly that label. */
    private void tap(String label) {
        if (app.find(label) != null && app.text(label).equals(label)) app.tap(label);
    }

    private static JSONObject scene(WireClient other) {
        try { return other.state(0).getJSONObject("scene"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** The signed-in player's actor as the other player's scene shows it. */
    private static JSONObject mine(WireClient other) {
        JSONArray actors = scene(other).optJSONArray("actors");
        for (int i = 0; i < actors.length(); i++)
            if ("糖糖".equals(actors.optJSONObject(i).optString("name"))) return actors.optJSONObject(i);
        return new JSONObject();
    }
}
