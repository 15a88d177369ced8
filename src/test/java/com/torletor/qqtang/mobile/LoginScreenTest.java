/*
 * The login screen: the splash giving way to the login form over the poster wall, sign-in's
 * empty-field notice, the saved-account picker, the registration page, the terms, and the
 * settings' theme and colours saved and applied to the channel screen.
 */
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test runs under Robolectric with its own gateway from GatewayDriver, and each decides for
 * itself whether to open the activity on its splash or launch it past the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private GatewayDriver app;

    /**
     * Starting the driver does not open MainActivity, so the splash test can watch the splash
     * before anything taps it away.
     */
    @Before public void start() throws Exception { app = GatewayDriver.start(); }

    @After public void stop() { app.stop(); }

    /**
     * Looks only in the activity's own window, not in dialogs, so it reads the login form's fields
     * even while the saved-account picker is open.
     */
    private EditText field(String hint) {
        return GatewayDriver.field(app.activity.getWindow().getDecorView(), hint);
    }

    /** The field that follows the label showing the given text. */
    private EditText fieldAfter(String label) {
        // The label must be the first shown match for its text, and its field must be the very
        // next child of the same parent; any other layout fails the cast.
        View shown = app.find(label);
        ViewGroup parent = (ViewGroup) shown.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(shown) + 1);
    }

    /** Sampled pixels of the poster wall that it drew over its transparent layer. */
    private static int posterPixels(LoginWall.Host host) {
        // Covers the top third of the host, e.g. a 1080x1920 host gives a 1080x640 bitmap, sampled
        // every fourth pixel both ways for 270 x 160 = 43200 samples. Only the wall is drawn, so
        // the host's own background cannot count; a pixel counts if it is not fully transparent
        // black (ARGB 0).
        Bitmap shot = Bitmap.createBitmap(host.getWidth(), host.getHeight() / 3, Bitmap.Config.ARGB_8888);
        host.wall.draw(new Canvas(shot));
        int drawn = 0;
        for (int y = 0; y < shot.getHeight(); y += 4)
            for (int x = 0; x < shot.getWidth(); x += 4) if (shot.getPixel(x, y) != 0) drawn++;
        return drawn;
    }

    /**
     * Native graphics mode makes drawing into a Bitmap produce real pixels, which posterPixels
     * needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void splashGivesWayToTheLoginFormOverThePosterWall() {
        app.open();
        assertNotNull(app.find("V2.0.5-A"));
        // Looper time is advanced by hand here: at 2300 ms the login form has not appeared yet,
        // and by 2500 ms it has. This bounds when the splash hands over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertNull(app.find("登　录"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(app.find("登　录"));
        LoginWall.Host host = (LoginWall.Host) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        // The cards may appear only after later work, so this polls instead of checking once.
        app.waitUntil("the poster wall's cards", () -> posterPixels(host) > 0);
    }

    @Test public void signInWithAnEmptyFieldShowsItsNotice() {
        app.launch();
        // Only the account is filled in. The notice must show and no sign-in may start.
        app.enter("输入游戏账号", "tester");
        app.tap("登　录");
        assertNotNull(app.find("请填写游戏账号和密码"));
        assertNull(app.find("正在登录"));
    }

    @Test public void savedAccountIsFilledInAndRemovedThroughThePicker() {
        Context context = RuntimeEnvironment.getApplication();
        // The shelf is written before launch so that the login screen reads it as it opens. The
        // assertions below expect tester, saved second, to be filled in.
        new AccountShelf(context).set("player2", "pao456", true);
        new AccountShelf(context).set("tester", "tang123", true);
        app.launch();
        assertEquals("tester", field("输入游戏账号").getText().toString());
        assertEquals("tang123", field("输入密码").getText().toString());

        app.tap("选择已保存账号");
        app.choose("player2");
        assertEquals("player2", field("输入游戏账号").getText().toString());
        assertEquals("pao456", field("输入密码").getText().toString());

        app.tap("选择已保存账号");
        // After the neutral button, choosing an entry removes it instead of filling it in. The
        // password is cleared, the save box is unticked, a notice shows and only tester stays on
        // the shelf.
        app.press(AlertDialog.BUTTON_NEUTRAL);
        app.choose("player2");
        assertEquals("", field("输入密码").getText().toString());
        assertFalse(((CheckBox) app.find("在此设备保存账号和密码")).isChecked());
        assertNotNull(app.find("已从此设备移除"));
        assertEquals("tester", String.join(",", new AccountShelf(context).names()));
    }

    @Test public void registrationPageOpensAndBackReturnsToLogin() {
        app.launch();
        app.tap("注册账号");
        ViewGroup page = (ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        // The registration page's second child is taken as its WebView.
        assertEquals(WireClient.REGISTRATION_URL, shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
        assertNull(app.find("登　录"));
        app.activity.onBackPressed();
        assertNotNull(app.find("登　录"));
    }

    @Test public void termsDialogOpens() {
        app.launch();
        app.tap("游玩须知");
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals("游玩须知", shadowOf(terms).getTitle().toString());
        assertTrue(shadowOf(terms).getMessage().toString().contains("月露剧情区"));
    }

    @Test(timeout = 120_000) public void settingsThemeAndColoursAreSavedAndApplied() {
        app.launch();
        app.signIn("tester", "tang123");
        app.menu("游戏设置");
        app.tap("配色");
        app.tap("黑金夜色");
        // Entry 1 of PALETTES belongs to the theme chosen above: index 0 is the chat background
        // and index 1 is the chat ink, as the asserts below compare.
        int[] palette = PlayPreferences.PALETTES[1];
        assertEquals(AppearanceScheme.rgb(palette[0]), fieldAfter("聊天背景").getText().toString());
        fieldAfter("按钮背景").setText("#123456");
        EditText ink = fieldAfter("聊天文字");
        // A five-digit colour is rejected with a field error. The save below still keeps the
        // palette's ink for it, while the valid button colour is saved.
        ink.setText("#12345");
        assertNotNull(ink.getError());
        app.press(AlertDialog.BUTTON_POSITIVE);

        PlayPreferences saved = new PlayPreferences(app.activity);
        assertEquals(1, saved.theme);
        assertEquals(PlayPreferences.THEME_FONT[1], saved.font);
        assertEquals(PlayPreferences.THEME_SP[1], saved.fontSp);
        assertEquals(palette[1], saved.chatInk);
        // The six-digit "#123456" is stored opaque, as 0xFF123456.
        assertEquals(0xFF123456, saved.buttonBg);
        // The heading is the parent of the channel-screen title, and the heading's parent carries
        // the chat background colour.
        View heading = (View) app.find("选择频道").getParent();
        assertEquals(0xFF123456, ((ColorDrawable) heading.getBackground()).getColor());
        assertEquals(palette[0], ((ColorDrawable) ((View) heading.getParent()).getBackground()).getColor());
    }

    /** Taps a settings button and answers the document picker it opens with uri. */
    private void pick(String button, Uri uri) {
        app.tap(button);
        // Answers the activity's next document request with RESULT_OK and the uri. The content
        // resolver streams registered in the test then receive what the app writes or reads.
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
    }

    @Test(timeout = 120_000) public void settingsExportAndImportASchemeAndExportTheTestLog() {
        app.launch();
        app.signIn("tester", "tang123");
        ByteArrayOutputStream scheme = new ByteArrayOutputStream(), log = new ByteArrayOutputStream();
        Uri exported = Uri.parse("content://documents/scheme.json"), logged = Uri.parse("content://documents/log.txt");
        shadowOf(app.activity.getContentResolver()).registerOutputStream(exported, scheme);
        shadowOf(app.activity.getContentResolver()).registerOutputStream(logged, log);
        app.menu("游戏设置");
        pick("导出外观方案", exported);
        // Polls, because the file is checked for its text only after the app has written it.
        app.waitUntil("the scheme written", () -> scheme.toString(StandardCharsets.UTF_8).contains("\"theme\": 0"));
        pick("导出测试日志", logged);
        app.waitUntil("the log written", () -> log.toString(StandardCharsets.UTF_8).contains("net.login.requests = "));
        // The login and channel screens' music started, as the log counts it.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("audio.bgm.das = "));

        // The regex matches "#" followed by word characters, so for example "#FF123456" becomes
        // "#0A0B0C". The assert below expects that to be stored opaque as 0xFF0A0B0C.
        String edited = scheme.toString(StandardCharsets.UTF_8).replace("\"theme\": 0", "\"theme\": 2")
            .replaceAll("\"buttonBg\": \"#\\w+\"", "\"buttonBg\": \"#0A0B0C\"");
        Uri chosen = Uri.parse("content://documents/edited.json");
        shadowOf(app.activity.getContentResolver()).registerInputStream(chosen,
            new ByteArrayInputStream(edited.getBytes(StandardCharsets.UTF_8)));
        pick("导入外观方案", chosen);
        app.waitUntil("the scheme applied", () -> new PlayPreferences(app.activity).theme == 2);
        assertEquals(0xFF0A0B0C, new PlayPreferences(app.activity).buttonBg);
        View heading = (View) app.find("选择频道").getParent();
        assertEquals(0xFF0A0B0C, ((ColorDrawable) heading.getBackground()).getColor());
    }
}
