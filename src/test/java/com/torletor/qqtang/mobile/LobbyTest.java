/*
 * Jobs 6 and 7 against the stand-in gateway: a channel's lobby lists the players online and the
 * rooms, and a chat line sent from the lobby shows in the chat list.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertTrue;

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
        app.enter("发消息", "大家好 /wx");
        app.tap("发送消息");
        app.waitFor("糖糖　大家好");
        other.action("say", new JSONObject().put("text", "欢迎"));
        app.waitFor("泡泡　欢迎");
    }
}
