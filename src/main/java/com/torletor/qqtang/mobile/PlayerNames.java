/*
 * Turns JSON player records into roster text and canvas labels. The two badge bitmaps are decoded
 * once in the constructor and chosen by role string. append() builds one player's spans in a fixed
 * order: diamond, badge, then name. roster() joins players into either a short one-line list or a
 * full list with clickable AI entries. draw() paints one label directly, using fixed pixel sizes
 * of its own.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders player names with their AI badges and purple-diamond marks, both as
 * roster text and drawn directly onto a canvas.
 */
final class PlayerNames {
    /**
     * ARGB color shared by the diamond span in text and the diamond drawn on canvas.
     */
    private static final int PURPLE = 0xFFB84DE0;

    /** Invoked when a roster line naming an AI player is tapped. */
    interface ActorClick { void open(String role, String name); }

    private final Context context;
    private final Bitmap cat;
    private final Bitmap fox;
    /**
     * The filter flag smooths the badge bitmaps when draw() scales them into their box.
     */
    private final Paint sprite = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by every draw() call for the badge rectangle.
     */
    private final RectF bounds = new RectF();

    PlayerNames(Context context) {
        this.context = context;
        cat = BitmapFactory.decodeResource(context.getResources(), R.drawable.ai_l_cat);
        fox = BitmapFactory.decodeResource(context.getResources(), R.drawable.ai_light_fox);
    }

    /** The art a server role badge maps to, or null for ordinary players. */
    Bitmap badge(String role) {
        // Only the exact strings "l" and "light" have art; an empty or unknown role gives null.
        if ("l".equals(role)) return cat;
        if ("light".equals(role)) return fox;
        return null;
    }

    private void append(SpannableStringBuilder text, JSONObject player) {
        String role = player.optString("ai_badge");
        Bitmap icon = badge(role);
        if (player.optBoolean("purple_diamond")) {
            int start = text.length();
            text.append("◆");
            text.setSpan(new ForegroundColorSpan(PURPLE), start,
                    text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(" ");
        }
        if (icon != null) {
            int start = text.length();
            // The bracketed words remain the underlying characters, while the ImageSpan below
            // shows the badge in their place.
            text.append("l".equals(role) ? "[黑猫AI]" : "[狐狸AI]");
            BitmapDrawable sprite = new BitmapDrawable(context.getResources(), icon);
            // Fixed at 20×16 dp whatever the bitmap's own size is.
            sprite.setBounds(0, 0, Aero.dp(context, 20f), Aero.dp(context, 16f));
            text.setSpan(new ImageSpan(sprite, ImageSpan.ALIGN_BOTTOM), start,
                    text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(" ");
        }
        text.append(player.optString("name"));
    }

    /** Roster text; without the full list the line is prefixed with the given word. */
    CharSequence roster(JSONArray players, String word, boolean full) {
        return roster(players, word, full, null);
    }

    /** As {@link #roster}, but tapping an AI line reports it to the click handler. */
    CharSequence roster(JSONArray players, String word, boolean full, ActorClick click) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The short form starts with the caller's word and a full-width space; the full form has
        // no prefix.
        if (!full) text.append(word).append("　");
        // A missing list and an empty list get different messages.
        if (players == null) return text.append("服务器暂未提供名单");
        if (players.length() == 0) return text.append("暂无成员");
        // The full list shows every player; the short form stops at eight.
        int shown = full ? players.length() : Math.min(8, players.length());
        for (int i = 0; i < shown; i++) {
            if (i > 0) text.append(full ? "\n\n" : " · ");
            JSONObject player = players.optJSONObject(i);
            if (player == null) continue;
            int start = text.length();
            append(text, player);
            String role = player.optString("ai_badge");
            // Only the full form with a handler gets clickable spans, and only for the two badge
            // roles. The span covers the diamond, badge and name together.
            if (full && click != null && ("l".equals(role) || "light".equals(role))) {
                String name = player.optString("name");
                if (start != text.length()) {
                    text.setSpan(new ClickableSpan() {
                        @Override public void onClick(View v) { click.open(role, name); }
                    }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (shown < players.length()) text.append(" …");
        return text;
    }

    /** Draw outlined, centred name text with its marks, clamped inside the given width. */
    void draw(Canvas canvas, Paint paint, String text, Bitmap icon,
              boolean vip, float centre, float baseline, boolean self, float right) {
        // Overwrites the caller's paint typeface, size, alignment, style, color and stroke width.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(12);
        paint.setTextAlign(Paint.Align.LEFT);
        // The extra widths match the advances below: 19 for a badge and 12 for a diamond. For
        // example, 60 px of text with both marks measures 91.
        float width = paint.measureText(text)
                + (icon == null ? 0 : 19) + (vip ? 12 : 0);
        // Centres the label but keeps a 2 px margin on both sides, and the left margin wins when
        // the label is too wide. Centre 10 with width 40 and right 200 gives min(-10, 158) = -10,
        // which is clamped to 2.
        float left = Math.max(2, Math.min(centre - width / 2, right - width - 2));
        if (vip) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PURPLE);
            canvas.drawText("◆", left, baseline, paint);
            left += 12;
        }
        if (icon != null) {
            // A 17.5-wide box from 11 above the baseline to 3 below; the 19 advance leaves a 1.5
            // gap before the name.
            bounds.set(left, baseline - 11, left + 17.5f, baseline + 3);
            canvas.drawBitmap(icon, null, bounds, sprite);
            left += 19;
        }
        // The dark stroke is drawn first and the fill over it, leaving an outline around the
        // glyphs.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(0xFF263439);
        canvas.drawText(text, left, baseline, paint);
        paint.setStyle(Paint.Style.FILL);
        // The player's own name is pale yellow; everyone else is white.
        paint.setColor(self ? 0xFFFFDE87 : Color.WHITE);
        canvas.drawText(text, left, baseline, paint);
    }
}
