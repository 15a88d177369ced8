/*
 * The shop and wardrobe against the stand-in gateway: the shop is searched and filtered by
 * category, an item is tried on, then bought (a quote, then the confirmation), the balance drops by
 * its price, and in the wardrobe it is worn and taken off.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        assertTrue(app.find("1 / 1") != null && app.find("红衣") != null);
        app.enter("搜索名称", "脚印");
        app.tap("搜索");
        app.waitUntil("the search to leave one item", () -> app.find("小圆帽") == null && app.find("小花脚印") != null);
        app.enter("搜索名称", "");
        app.tap("搜索");
        app.waitFor("小圆帽");
        app.tap("全部类目");
        app.choose("糖泡");
        app.waitUntil("the category to leave one item", () -> app.find("小花脚印") == null && app.find("星星糖泡") != null);
        app.tap("糖泡");
        app.choose("全部类目");
        app.waitFor("小花脚印");
        app.tapBeside("小花脚印", "试穿");
        app.waitFor("撤销试穿");
        app.tapBeside("小花脚印", "选购");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("购买 小花脚印 × 1，共 500 糖币。");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("糖币  1500     Q币  30");
        app.tap("看衣柜");
        app.waitUntil("the wardrobe", () -> app.row("小花脚印").contains("持有 1"));
        app.tapBeside("小花脚印", "穿戴");
        app.waitUntil("the footprints worn", () -> app.row("小花脚印").contains("已穿戴  ·  持有 1|卸下|"));
        assertTrue(app.row("小圆帽").contains("已穿戴"));
        app.tapBeside("小花脚印", "卸下");
        app.waitUntil("the footprints taken off", () -> app.row("小花脚印").contains("|可穿戴  ·  持有 1") && app.row("小花脚印").endsWith("|穿戴|"));
    }
}
