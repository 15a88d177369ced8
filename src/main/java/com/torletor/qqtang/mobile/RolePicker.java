/*
 * Opens a dialog that lists a room's roles fetched over the network and switches to the tapped
 * one. load(0) fetches the list and populate() fills a three-column grid. load(role) asks for the
 * change, then closes the dialog and runs refresh. Requests run on the given executor and results
 * return through runOnUiThread. The pending flag lets only one request run at a time.
 */
package com.torletor.qqtang.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Displays selectable in-game roles and applies the selected role. */
final class RolePicker {
    private final Activity activity;
    private final WireClient wire;
    private final Executor network;
    private final GameArt art;
    private final int room;
    private final String epoch;
    private final Runnable refresh;
    private final TextView status;
    private final GridLayout choices;
    private final AlertDialog dialog;
    /**
     * True while a request is out; load() ignores new calls until a reply or an error clears it.
     */
    private boolean pending;

    /**
     * Construction shows the dialog and starts the list request; the caller gets the dialog so it
     * can close it.
     */
    static AlertDialog open(Activity activity, WireClient wire, Executor network,
                            GameArt art, int room, String epoch, Runnable refresh) {
        return new RolePicker(activity, wire, network, art, room, epoch, refresh).dialog;
    }

    private RolePicker(Activity activity, WireClient wire, Executor network,
                       GameArt art, int room, String epoch, Runnable refresh) {
        this.activity = activity;
        this.wire = wire;
        this.network = network;
        this.art = art;
        this.room = room;
        this.epoch = epoch;
        this.refresh = refresh;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(activity);
        status.setPadding(dp(12), dp(4), dp(12), dp(4));
        content.addView(status);
        ScrollView scroller = new ScrollView(activity);
        choices = new GridLayout(activity);
        choices.setColumnCount(3);
        scroller.addView(choices);
        content.addView(scroller);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("选择角色")
                .setView(content)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        // Runs after show(), so the isShowing checks in the reply handlers see an open dialog.
        load(0);
    }

    private int dp(int value) { return Aero.dp(activity, value); }

    /**
     * Role 0 means "fetch the list" and any other value means "switch to this id", so an id of 0
     * cannot be chosen through this method.
     */
    private void load(int role) {
        if (pending) return;
        pending = true;
        status.setText(role == 0 ? "正在读取可选角色…" : "正在更换角色…");
        network.execute(() -> {
            try {
                JSONObject request = new JSONObject()
                        .put("room", room).put("epoch", epoch);
                // Room and epoch go with every request; role is sent only for a switch.
                if (role != 0) request.put("role", role);
                JSONObject result = wire.action(role == 0 ? "roles" : "role", request);
                activity.runOnUiThread(() -> {
                    // A reply that arrives after the activity is destroyed or the dialog is closed
                    // is dropped without clearing pending.
                    if (activity.isDestroyed() || !dialog.isShowing()) return;
                    pending = false;
                    if (role != 0) {
                        dialog.dismiss();
                        refresh.run();
                        return;
                    }
                    status.setText("点击角色更换");
                    // A missing "roles" array gives null, which populate() treats as an empty
                    // grid; a missing "current" gives 0.
                    populate(result.optJSONArray("roles"), result.optInt("current"));
                });
            } catch (JSONException | IOException e) {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing()) return;
                    pending = false;
                    status.setText(e.getMessage());
                });
            }
        });
    }

    /**
     * Clears and rebuilds the grid. The current role is tinted and ticked, and its description
     * says so for accessibility.
     */
    private void populate(JSONArray roles, int current) {
        choices.removeAllViews();
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject source = roles.optJSONObject(i);
            if (source == null) continue;
            int role = source.optInt("id");
            String name = source.optString("name");
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundColor(role == current
                    ? 0xFFD4E9E7 : 0xFFF6F9F8);
            View portrait = new View(activity) {
                @Override protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // Fits a 96×84 design box into the view: 192 × 98 px gives min(1.167, 2.0) =
                    // 1.167.
                    float scale = Math.min(getHeight() / 84f, getWidth() / 96f);
                    // Centred horizontally and placed 2 scaled units above the bottom edge.
                    art.drawActor(canvas, getWidth() / 2f, getHeight() - scale * 2f,
                            scale, role, null, 3, 0, false);
                }
            };
            cell.addView(portrait, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(49)));
            TextView label = new TextView(activity);
            label.setSingleLine();
            label.setTextColor(0xFF172A33);
            label.setTextSize(13);
            label.setText(role == current ? name + " ✓" : name);
            cell.addView(label);
            cell.setContentDescription(role == current ? name + "，当前角色" : name);
            cell.setFocusable(true);
            // Tapping the current role only closes the picker; any other role starts a switch
            // request.
            cell.setOnClickListener(v -> {
                if (role == current) dialog.dismiss();
                else load(role);
            });
            // The cell position comes from i, so i = 4 lands in row 1, column 1. Width 0 with
            // weight 1 splits each row evenly across the three columns.
            GridLayout.LayoutParams layout = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 3), GridLayout.spec(i % 3, 1f));
            layout.width = 0;
            layout.height = dp(78);
            layout.setMargins(dp(2), dp(2), dp(2), dp(2));
            choices.addView(cell, layout);
        }
    }
}
