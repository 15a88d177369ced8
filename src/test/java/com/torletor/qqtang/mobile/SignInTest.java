/*
 * Signing in against the stand-in gateway: a wrong password is refused with the gateway's own error
 * text; an account of the settings file, saved on the device, signs in to the channel list, and
 * after the app was closed without signing out the saved account signs in again and resumes the
 * channel's lobby.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private GatewayDriver app;

    @Before public void start() throws Exception { app = GatewayDriver.start(); app.launch(); }

    @After public void stop() { app.stop(); }

    @Test(timeout = 120_000) public void signsInAndRefusesAWrongPassword() {
        app.enter("输入游戏账号", "tester");
        app.enter("输入密码", "wrong");
        app.tap("登　录");
        app.waitFor("账号或密码不正确");
        assertNull(app.find("退出账号"));
        app.enter("输入密码", "tang123");
        app.tap("在此设备保存账号和密码");
        app.tap("登　录");
        app.waitFor("退出账号");
        assertNotNull(app.find("月露剧情区"));
        app.tap("默认游戏区");
        app.waitFor("房间列表");

        // Closed without signing out: the saved account fills the form and the lobby resumes.
        app.controller.pause().stop().destroy();
        app.launch();
        app.tap("登　录");
        app.waitFor("房间列表");
        assertNotNull(app.find("在线玩家"));
    }
}
