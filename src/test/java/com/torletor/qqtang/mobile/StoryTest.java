/*
 * The story channel and the roster against the stand-in gateway: the story channel asks for the
 * profile and saves it; in a room there L and 月 are invited, and tapping L in the roster opens L's
 * actor card with what the gateway made of the saved relation and the lines said while L was in the
 * room.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    @Test(timeout = 180_000) public void savesTheProfileInvitesAndOpensTheActorCard() {
        app.signIn("tester", "tang123");
        app.tap("月露剧情区");
        app.waitFor("我的剧情人设");
        app.enter("例如：经常组排的网友", "经常组排的网友");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the profile form to close", () -> app.find("我的剧情人设") == null);
        app.waitFor("月下茶会");
        app.tap("月下茶会");
        app.waitFor("房间 4 · 月下茶会");
        app.menu("邀请 L");
        app.waitUntil("L in the room", () -> String.valueOf(app.text("房间成员")).contains("L"));
        app.menu("邀请月");
        app.waitUntil("月 in the room", () -> String.valueOf(app.text("房间成员")).contains("月"));
        app.enter("发消息", "晚上好");
        app.tap("发送消息");
        app.waitFor("糖糖　晚上好");
        app.menu("房间成员");
        TextView roster = (TextView) app.waitFor("[黑猫AI]");
        Spanned names = (Spanned) roster.getText();
        int at = names.toString().indexOf("[黑猫AI]");
        names.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(roster);
        app.waitFor("关系阶段　经常组排的网友");
        String card = app.text("关系阶段");
        assertTrue(card, card.contains("L → 月　2") && card.contains("月 → L　2") && card.contains("L → 你　13"));
        assertNotNull(app.find("关闭"));
    }
}
