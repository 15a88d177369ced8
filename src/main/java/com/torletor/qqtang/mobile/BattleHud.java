/*
 * Shows a row of seven item slots for the local player, plus the end-of-battle result dialog.
 * update reads the player's slots array, hides the row when it is absent, and rebinds each Slot
 * with its action kind and count; a slot redraws only when those change. Slots draw their icons
 * from a shared pickup atlas loaded once by images, and update notices when it becomes available.
 * Tapping a slot with a positive count reports its index and kind through Use.
 */
package com.torletor.qqtang.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class BattleHud extends LinearLayout {

    /** Called when a non-empty slot is tapped. */
    interface Use { void slot(int index, int kind); }

    /**
     * Maps an item kind to its sprite index in the pickup atlas.
     */
    private static int pickupFor(int kind) {
        // Kinds not listed keep their own value as the index; sprite returns null outside 1..127,
        // so such kinds draw no icon.
        return switch (kind) {
            case 41 -> 21;
            case 42 -> 23;
            case 43 -> 25;
            case 44 -> 27;
            case 63 -> 24;
            case 64 -> 28;
            default -> kind;
        };
    }

    /**
     * update and onDraw read this without locking, while images writes it under the class lock;
     * volatile makes that write visible to the readers.
     */
    private static volatile Bitmap atlas;
    /**
     * Forces one redraw of every slot when the atlas first appears, because bind skips invalidate
     * when kind and count are unchanged.
     */
    private boolean iconsReady;
    private final Slot[] slots = new Slot[7];

    static Rect sprite(int index) {
        if (index <= 0 || index >= 128) return null;
        // The atlas has 16 columns of 40-pixel cells, so index 21 maps to left 200, top 40.
        int left = index % 16 * 40, top = index / 16 * 40;
        return new Rect(left, top, left + 40, top + 40);
    }

    static synchronized Bitmap images(AssetManager assets) throws IOException {
        if (atlas == null) atlas = BattleMaps.bitmap(assets, "pickups.webp");
        return atlas;
    }

    BattleHud(Context context, Use use) {
        super(context);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        // The 39 dp height is converted to pixels, and width 0 with weight 1 splits the row
        // evenly.
        int size = Math.round(39 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < slots.length; i++) {
            Slot slot = new Slot(context);
            int index = i;
            // The count is checked at tap time, because a later bind may have emptied the slot.
            slot.setOnClickListener(v -> { if (slot.count > 0) use.slot(index, slot.kind); });
            slot.setEnabled(false);
            addView(slot, new LayoutParams(0, size, 1));
            slots[i] = slot;
        }
    }

    void update(JSONObject player) {
        JSONArray items = player == null ? null : player.optJSONArray("slots");
        // A missing slots array, or a null player, hides the whole row.
        setVisibility(items == null ? GONE : VISIBLE);
        if (!iconsReady && atlas != null) {
            iconsReady = true;
            for (Slot slot : slots) slot.invalidate();
        }
        for (int i = 0; i < slots.length; i++) {
            // A missing entry binds as kind 0 and count 0, which is an empty slot.
            JSONObject item = items == null ? null : items.optJSONObject(i);
            slots[i].bind(item == null ? 0 : item.optInt("action"),
                    item == null ? 0 : item.optInt("count"), i);
        }
    }

    static void showResult(Activity activity, JSONObject result) {
        // Outcomes 2, 1 and 0 each have their own title; any other value, including a missing one
        // read as -1, gets the generic one.
        int outcome = result.optInt("outcome", -1);
        String title = outcome == 2 ? "对局胜利" : outcome == 1 ? "本局平局"
                : outcome == 0 ? "对局惜败" : "对局结束";
        // Points and money appear only when rewards_saved is true; otherwise a pending notice is
        // shown instead.
        String detail = result.optBoolean("rewards_saved")
                ? "本局积分　+" + result.optLong("points")
                        + "\n本局糖币　+" + result.optLong("money")
                : "本局奖励待服务器确认";
        new AlertDialog.Builder(activity).setTitle(title).setMessage(detail)
                .setPositiveButton("回到房间", null).show();
        TestLog.event("battle.settlement_shown");
    }

    static final class Slot extends View {
        final Paint ink = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        final RectF area = new RectF();
        Rect source;
        /**
         * Starting kind and count at -1 means no real bind can match them, so the first bind
         * always runs.
         */
        int index, kind = -1, count = -1;

        Slot(Context context) { super(context); setFocusable(true); }

        void bind(int newKind, int newCount, int slotIndex) {
            if (kind == newKind && count == newCount) return;
            index = slotIndex; kind = newKind; count = newCount;
            source = BattleHud.sprite(pickupFor(kind));
            setEnabled(count > 0);
            setContentDescription("第" + (slotIndex + 1) + "格"
                    + (count > 0 ? "，道具数量 " + count : "，空"));
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The icon is a centred square with the smaller side less 5 pixels; a slot too small
            // for it draws nothing.
            float width = getWidth(), height = getHeight(), size = Math.min(width - 5, height - 5);
            if (size <= 0) return;
            ink.setColor(count > 0 ? 0xFF335B68 : 0xFF34464C);
            area.set(1, 1, width - 1, height - 1);
            canvas.drawRoundRect(area, 6, 6, ink);
            if (count > 0 && atlas != null && source != null) {
                area.set((width - size) / 2F, (height - size) / 2F,
                        (width + size) / 2F, (height + size) / 2F);
                ink.setColor(0xFFFFFFFF); canvas.drawBitmap(atlas, source, area, ink);
            }
            ink.setTypeface(Typeface.DEFAULT_BOLD);
            ink.setTextSize(height * 0.34F);
            ink.setColor(count > 0 ? 0xFFFFFFFF : 0xFFA2B7BC);
            ink.setTextAlign(count > 0 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            // Only the count label gets a shadow, and it is cleared after drawing because the
            // paint is reused for the background.
            if (count > 0) ink.setShadowLayer(2, 1, 1, 0xFF000000);
            // An empty slot shows its 1-based position centred; a filled one shows its count at
            // the bottom right.
            String label = count > 0 ? String.valueOf(count) : String.valueOf(index + 1);
            canvas.drawText(label, count > 0 ? width - 4 : width / 2F,
                    count > 0 ? height - 4 : height * 0.63F, ink);
            ink.clearShadowLayer();
        }
    }
}
