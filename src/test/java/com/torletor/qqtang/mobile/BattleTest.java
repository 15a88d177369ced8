/*
 * Battles against the stand-in gateway: the owner picks a trial map and starts a battle,
 * uses an item from a slot, puts a bubble and walks onto a pickup; when the battle ends the settlement dialog shows the
 * result of what was done, once.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    @Test(timeout = 180_000) public void battleUsesAnItemAndSettlesOnce() {
        app.signIn("tester", "tang123");
        app.tap("默认游戏区");
        app.waitFor("新手练习");
        app.tap("新手练习");
        app.waitFor("房间 1 · 草地 · 4人");
        // A tap made while the app still awaits its previous reply is dropped, so each is repeated.
        app.repeat("the map chosen", () -> { app.menu("选择试玩地图"); app.choose("沙地"); },
            () -> app.find("房间 1 · 沙地 · 8人") != null);
        app.repeat("the battle started", () -> app.tap("开始"), () -> app.find("第1格，道具数量 2") != null);
        app.tap("第1格，道具数量 2");
        app.waitFor("第1格，道具数量 1");
        app.tap("在脚边放糖泡");
        // The gateway lays a pickup two cells to the right of the first seat's start cell.
        app.stroke(0.9f, 0, 800);
        app.waitFor("第2格，道具数量 1");
        app.waitFor("对局胜利");
        assertNotNull(app.find("本局积分　+50"));
        assertNotNull(app.find("本局糖币　+25"));
        app.run(2500);
        assertEquals(1, app.count("本局积分"));
    }
}
