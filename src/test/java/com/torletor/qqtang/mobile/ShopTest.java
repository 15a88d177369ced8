/*
 * Job 13 against the stand-in gateway: an item is bought in the shop (a quote, then the
 * confirmation), the balance drops by its price, and in the wardrobe it is worn and taken off.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    @Test(timeout = 180_000) public void buysAnItemThenWearsAndTakesItOff() {
        app.signIn("tester", "tang123");
        app.tap("默认游戏区");
        app.waitFor("房间列表");
        app.menu("商城");
        app.waitFor("糖币  2000     Q币  30");
        app.tapBeside("小花脚印", "选购");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("购买 小花脚印 × 1，共 500 糖币。");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("糖币  1500     Q币  30");
        app.tap("看衣柜");
        app.waitFor("我的衣柜");
        app.tapBeside("小花脚印", "穿戴");
        app.waitUntil("the footprints worn", () -> app.row("小花脚印").contains("已穿戴  ·  持有 1|卸下|"));
        assertTrue(app.row("小圆帽").contains("已穿戴"));
        app.tapBeside("小花脚印", "卸下");
        app.waitUntil("the footprints taken off", () -> app.row("小花脚印").contains("|可穿戴  ·  持有 1") && app.row("小花脚印").endsWith("|穿戴|"));
    }
}
