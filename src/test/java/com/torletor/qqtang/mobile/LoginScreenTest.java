package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs before sign-in: splash, login form, saved accounts, registration, terms. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first view below root whose text, hint or content description is label. */
    static View find(View root, String label) {
        if (root instanceof TextView && (label.contentEquals(((TextView) root).getText())
                || label.contentEquals(String.valueOf(((TextView) root).getHint())))
            || label.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Pixels of the poster wall that differ from the plain backdrop under it. */
    private static int posterPixels(LoginWall.Host host) {
        Bitmap shot = Bitmap.createBitmap(host.getWidth(), host.getHeight() / 3, Bitmap.Config.ARGB_8888);
        host.wall.draw(new Canvas(shot));
        int drawn = 0;
        for (int y = 0; y < shot.getHeight(); y += 4)
            for (int x = 0; x < shot.getWidth(); x += 4) if (shot.getPixel(x, y) != 0) drawn++;
        return drawn;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void splashGivesWayToTheLoginFormAfterTheDelayOrATap() throws InterruptedException {
        MainActivity activity = launch();
        assertTrue(activity.findViewById(android.R.id.content) instanceof ViewGroup);
        assertNotNull(find(screen(activity), "月露 QQ堂"));
        assertNull(find(screen(activity), "登　录"));
        idle(2300);
        assertNull(find(screen(activity), "登　录"));
        idle(200);
        assertNotNull(find(screen(activity), "登　录"));
        assertNotNull(find(screen(activity), "Death Note"));
        LoginWall.Host host = (LoginWall.Host) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int tries = 0; tries < 100 && posterPixels(host) == 0; tries++) { Thread.sleep(50); idle(20); }
        assertTrue(posterPixels(host) > 0);

        MainActivity tapped = launch();
        ((ViewGroup) tapped.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertNotNull(find(screen(tapped), "登　录"));
    }

    @Test public void signInWithAnEmptyFieldShowsItsNotice() {
        MainActivity activity = launch();
        idle(2500);
        find(screen(activity), "登　录").performClick();
        assertNotNull(find(screen(activity), "请填写游戏账号和密码"));
    }

    @Test public void savedAccountIsFilledInAndRemovedThroughThePicker() {
        Context context = RuntimeEnvironment.getApplication();
        new AccountShelf(context).set("older", "one", true);
        new AccountShelf(context).set("tester", "tang123", true);
        MainActivity activity = launch();
        idle(2500);
        EditText account = (EditText) find(screen(activity), "输入游戏账号");
        EditText password = (EditText) find(screen(activity), "输入密码");
        assertEquals("tester", account.getText().toString());
        assertEquals("tang123", password.getText().toString());

        find(screen(activity), "选择已保存账号").performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(1);
        assertEquals("older", account.getText().toString());
        assertEquals("one", password.getText().toString());

        find(screen(activity), "选择已保存账号").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("", password.getText().toString());
        assertFalse(((CheckBox) find(screen(activity), "在此设备保存账号和密码")).isChecked());
        assertNotNull(find(screen(activity), "已从此设备移除"));
        String[] left = new AccountShelf(context).names();
        assertEquals(1, left.length);
        assertEquals("tester", left[0]);
    }

    @Test public void registrationPageOpensAndBackReturnsToLogin() {
        MainActivity activity = launch();
        idle(2500);
        find(screen(activity), "注册账号").performClick();
        View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) ((ViewGroup) page).getChildAt(1);
        assertEquals(WireClient.REGISTRATION_URL, shadowOf(web).getLastLoadedUrl());
        assertNull(find(screen(activity), "登　录"));
        activity.onBackPressed();
        assertNotNull(find(screen(activity), "登　录"));
    }

    @Test public void termsDialogOpens() {
        MainActivity activity = launch();
        idle(2500);
        find(screen(activity), "游玩须知").performClick();
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals("游玩须知", shadowOf(terms).getTitle().toString());
        assertTrue(shadowOf(terms).getMessage().toString().contains("月露剧情区"));
    }
}
