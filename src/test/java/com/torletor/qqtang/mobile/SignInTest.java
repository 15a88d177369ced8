/*
 * Job 2 against the stand-in gateway: an account of the settings file signs in to the channel
 * list, and a wrong password is refused with the gateway's own error text.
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
        app.signIn("tester", "tang123");
        assertNotNull(app.find("默认游戏区"));
        assertNotNull(app.find("月露剧情区"));
    }
}
