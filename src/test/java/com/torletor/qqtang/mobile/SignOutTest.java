/*
 * Signing out against the stand-in gateway: back on the channel list asks, then signs out to the
 * login form; a session the gateway has ended (the account signed in elsewhere) returns the
 * lobby to the login form at its next call.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    @Test(timeout = 180_000) public void signsOutAndLeavesAnExpiredSession() throws Exception {
        app.signIn("tester", "tang123");
        app.activity.onBackPressed();
        app.waitFor("退出当前账号？");
        app.press(AlertDialog.BUTTON_POSITIVE);
        app.waitFor("登　录");
        assertNull(app.find("退出账号"));

        app.signIn("tester", "tang123");
        app.tap("默认游戏区");
        app.waitFor("房间列表");
        WireClient elsewhere = app.visitor("tester", "tang123");
        elsewhere.action("channel", new JSONObject().put("channel", 1));
        app.waitFor("会话已结束，请重新登录");
        app.waitFor("登　录");
    }
}
