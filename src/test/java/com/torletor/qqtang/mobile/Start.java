/*
 * The README's start command: starts the stand-in gateway in-process on a free port, launches
 * MainActivity on Robolectric pointed at it, lets the 2.4 s splash pass and saves the login screen
 * as target/start-login.png. Not part of the test run (its name does not end in Test).
 */
package com.torletor.qqtang.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        GatewayDriver app = GatewayDriver.start();
        try {
            MainActivity activity = app.open();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start-login.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Login screen (gateway " + app.gateway.base() + "): target/start-login.png");
        } finally {
            app.stop();
        }
    }
}
