/*
 * Channels and chat against the stand-in gateway: a channel's lobby lists the players online and
 * the rooms, and a chat line with an emote from the picker, sent from the lobby, shows in the chat
 * list, as does another player's line.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    @Test(timeout = 120_000) public void lobbyListsPlayersAndRoomsAndChat() throws Exception {
        app.signIn("tester", "tang123");
        WireClient other = app.visitor("player2", "pao456");
        other.action("channel", new JSONObject().put("channel", 1));
        app.tap("默认游戏区");
        app.waitFor("秘密基地  ·  2　🔒");
        assertTrue(app.find("新手练习  ·  1") != null);
        app.waitUntil("both players online", () -> String.valueOf(app.text("在线玩家")).contains("糖糖 · 泡泡"));
        app.enter("发消息", "大家好");
        app.tap("原版表情");
        View cell = app.waitFor("得意 /dy");
        GridView grid = (GridView) cell.getParent();
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        app.tap("发送消息");
        app.waitFor("糖糖　大家好");
        assertTrue(app.text("糖糖　大家好").contains("/dy"));
        other.action("say", new JSONObject().put("text", "欢迎"));
        app.waitFor("泡泡　欢迎");
    }
}
