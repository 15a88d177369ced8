/*
 * Shared by the gateway tests: starts the stand-in gateway (stubs/) in-process on a free port,
 * launches MainActivity pointed at it through the "gateway" extra, signs in with an account of
 * stubs/gateway-settings.json, and finds and taps views by their text or content description in
 * the activity and its open dialogs. Waits are bounded: each idles the paused main looper in short
 * steps while the network threads run, and fails with what it waited for once its time is up.
 */
package com.torletor.qqtang.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import gateway.StandInGateway;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

final class GatewayDriver {
    /** Generous for a slow shared 2-core machine; every wait still ends. */
    static final long LIMIT_MS = 30_000;

    final StandInGateway gateway;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    private GatewayDriver(StandInGateway gateway) { this.gateway = gateway; }

    /** Starts the stand-in on a free loopback port; stop() ends it and the activity. */
    static GatewayDriver start() throws IOException {
        // Robolectric's media player plays a source only once it is told the source's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return new GatewayDriver(StandInGateway.start(0));
    }

    void stop() {
        if (controller != null) controller.pause().stop().destroy();
        gateway.stop();
    }

    /** Launches MainActivity as the program does, pointed at the stand-in; it opens on its splash. */
    MainActivity open() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("gateway", gateway.base());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches MainActivity, taps past the splash and waits for the login form. */
    MainActivity launch() {
        open();
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        waitFor("登　录");
        return activity;
    }

    /** Signs in with an account of the settings file and waits for the channel list. */
    void signIn(String account, String password) {
        enter("输入游戏账号", account);
        enter("输入密码", password);
        tap("登　录");
        waitFor("退出账号");
    }

    /** Idles the main looper in short steps until the condition holds; fails after LIMIT_MS. */
    void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Does the action, then gives it two seconds to show, as often as LIMIT_MS allows: for a tap
     * that the app may drop while its previous request is still being answered.
     */
    void repeat(String what, Runnable action, BooleanSupplier done) {
        waitUntil(what, () -> {
            action.run();
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                if (done.getAsBoolean()) return true;
                run(100);
            }
            return false;
        });
    }

    /** Lets the app run for a while of real time, idling the main looper as it goes. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** Holds the room's stick from its centre by (dx, dy) radii for millis of app time, then lets go. */
    void stroke(float dx, float dy, long millis) {
        Runnable release = hold(dx, dy);
        long down = SystemClock.uptimeMillis();
        waitUntil("the stroke to be held", () -> SystemClock.uptimeMillis() - down >= millis);
        release.run();
    }

    /** Presses the room's stick from its centre by (dx, dy) radii; the Runnable returned lets go. */
    Runnable hold(float dx, float dy) {
        View stick = waitFor("移动摇杆");
        waitUntil("the stick to be laid out", () -> stick.getWidth() > 0 && stick.isShown());
        float r = Math.min(stick.getWidth(), stick.getHeight()) / 2f;
        long down = SystemClock.uptimeMillis();
        stick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r, r, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, r + dx * r, r + dy * r, 0));
        return () -> stick.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, r + dx * r, r + dy * r, 0));
    }

    View waitFor(String text) {
        waitUntil("\"" + text + "\"", () -> find(text) != null);
        return find(text);
    }

    /** The activity's views and those of every dialog still showing, newest dialog first. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first shown view whose text or content description contains the given text, or null. */
    View find(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)
            || description != null && description.toString().contains(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    void tap(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\"");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint contains the given text, leaving the cursor at its end. */
    void enter(String hint, String value) {
        for (View root : roots()) {
            EditText field = field(root, hint);
            if (field != null) { field.setText(value); field.setSelection(value.length()); return; }
        }
        throw new AssertionError("no field hints \"" + hint + "\"");
    }

    static EditText field(View view, String hint) {
        if (view instanceof EditText && view.isShown() && String.valueOf(((EditText) view).getHint()).contains(hint))
            return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the heading's menu and picks the entry with the given label. */
    void menu(String label) {
        tap("菜单 ▾");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(label)) {
                ((MenuItemImpl) popup.getMenu().getItem(i)).invoke();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry \"" + label + "\"");
    }

    /** Picks the entry containing the given text in the list of the newest dialog that has one. */
    void choose(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int d = dialogs.size() - 1; d >= 0; d--) {
            if (!(dialogs.get(d) instanceof AlertDialog) || !dialogs.get(d).isShowing()) continue;
            ListView list = ((AlertDialog) dialogs.get(d)).getListView();
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i).toString().contains(text)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no dialog lists \"" + text + "\"");
    }

    /** The button of the newest showing alert dialog: AlertDialog.BUTTON_POSITIVE and so on. */
    void press(int which) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int d = dialogs.size() - 1; d >= 0; d--) {
            if (dialogs.get(d) instanceof AlertDialog && dialogs.get(d).isShowing()) {
                ((AlertDialog) dialogs.get(d)).getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no dialog is showing");
    }

    /** Taps the button labelled exactly so in the nearest row around the view showing anchor. */
    void tapBeside(String anchor, String label) {
        Predicate<TextView> button = view -> view instanceof Button && view.getText().toString().equals(label);
        List<TextView> views = nearestRow(anchor, button);
        if (views == null) throw new AssertionError("no \"" + label + "\" beside \"" + anchor + "\"");
        views.stream().filter(button).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the nearest row around the view showing anchor that holds a button, joined by "|". */
    String row(String anchor) {
        List<TextView> views = nearestRow(anchor, view -> view instanceof Button);
        StringBuilder joined = new StringBuilder();
        if (views != null) for (TextView view : views) joined.append(view.getText()).append('|');
        return joined.toString();
    }

    /** The shown texts of the nearest view around the one showing anchor that holds a wanted one, or null. */
    private List<TextView> nearestRow(String anchor, Predicate<TextView> wanted) {
        for (View row = find(anchor); row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            List<TextView> views = new ArrayList<>();
            texts(row, views);
            if (views.stream().anyMatch(wanted)) return views;
        }
        return null;
    }

    private static void texts(View view, List<TextView> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }

    /** How many shown views, across the activity and its dialogs, show the given text. */
    int count(String text) {
        int count = 0;
        for (View root : roots()) count += count(root, text);
        return count;
    }

    private static int count(View view, String text) {
        int count = view.getVisibility() == View.VISIBLE && view instanceof TextView
            && ((TextView) view).getText().toString().contains(text) ? 1 : 0;
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += count(((ViewGroup) view).getChildAt(i), text);
        return count;
    }

    /** A second player signed in over the app's own WireClient, for what others see and do. */
    WireClient visitor(String account, String password) throws IOException {
        WireClient other = new WireClient(gateway.base());
        other.login(account, password);
        return other;
    }

    /** The text of the view that shows the given text, for assertions on whole lines. */
    String text(String part) {
        View view = find(part);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
