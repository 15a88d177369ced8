/*
 * Shows one chat line as a speech bubble above a point on the canvas and queues later lines.
 * update keeps only messages with a higher id than the last one seen, then either lays the text
 * out at once or queues it. draw starts the expiry clock on the first frame it paints, and swaps
 * in the next queued line once that time has passed.
 */
package com.torletor.qqtang.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayDeque;

import org.json.JSONObject;

final class RoomSpeech {
  private static final int MAX_WIDTH = 152;
  private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path tail = new Path();
  private final RectF box = new RectF();
  private final ArrayDeque<String> pending = new ArrayDeque<>();
  private ChatEmotes faces;
  private StaticLayout layout;
  private long lastMessageId, expires, readingMs;
  private boolean shown;

  RoomSpeech() { text.setTextSize(13f); text.setColor(0xff17263a); fill.setColor(0xf5fffdf4); }

  void update(JSONObject object, ChatEmotes emotes, long now) {
    if (object == null) return;
    // The id is a high-water mark. Repeated or older ids are dropped, and lastMessageId still
    // advances when the text is rejected just below.
    long id = object.optLong("id"); if (id <= lastMessageId) return; lastMessageId = id;
    String value = object.optString("text");
    if (object.optLong("remaining_ms") <= 0 || value.isEmpty()) return;
    // When nothing is showing, or the current bubble has expired, the new line replaces it at
    // once. Otherwise it waits in a queue of at most two, and the oldest entry is dropped first.
    if (layout == null || (shown && now >= expires)) { pending.clear(); prepare(value, emotes); }
    else { if (pending.size() == 2) pending.removeFirst(); pending.addLast(value); }
  }
  private void prepare(String value, ChatEmotes emotes) {
    faces = emotes; shown = false;
    // Reading time is 8 s plus 160 ms per code point, capped at 20 s. A 30-character line gets
    // 8000 + 4800 = 12800 ms.
    readingMs = Math.min(20_000, 8_000 + value.codePointCount(0, value.length()) * 160L);
    CharSequence styled = emotes.styled(value);
    // The width is the single-line text width clamped to 16..152 px. Long lines wrap to at most
    // three lines, ending in an ellipsis.
    int width = Math.max(16, Math.min(MAX_WIDTH, (int) Math.ceil(Layout.getDesiredWidth(styled, text))));
    layout = StaticLayout.Builder.obtain(styled, 0, styled.length(), text, width)
        .setIncludePad(false).setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
  }
  boolean draw(Canvas canvas, float centerX, float head, int width, int height, long now) {
    if (layout == null) return false;
    if (shown && now >= expires) {
      if (pending.isEmpty()) { layout = null; return false; }
      prepare(pending.removeFirst(), faces);
    }
    // Display time counts from the first frame actually drawn, not from when the message arrived.
    if (!shown) expires = now + readingMs;
    int boxWidth = layout.getWidth() + 14, boxHeight = layout.getHeight() + 8;
    // The box is centred on centerX but kept 2 px inside both edges. Its bottom sits 65 px above
    // head, at most height-10, and at least boxHeight+2 so the top stays on screen.
    float left = Math.max(2, Math.min(width - boxWidth - 2, centerX - boxWidth / 2f));
    float bottom = Math.max(boxHeight + 2, Math.min(height - 10, head - 65f));
    box.set(left, bottom - boxHeight, left + boxWidth, bottom);
    // The tail tip follows centerX but stays 8 px inside the box ends, clear of the rounded
    // corners.
    float tip = Math.max(left + 8, Math.min(left + boxWidth - 8, centerX));
    tail.rewind(); tail.moveTo(tip - 5, bottom - 1f); tail.lineTo(tip + 5, bottom - 1f); tail.lineTo(tip, bottom + 5f); tail.close();
    canvas.drawPath(tail, fill); canvas.drawRoundRect(box, 7f, 7f, fill);
    canvas.save(); canvas.translate(box.left + 7f, box.top + 4f); layout.draw(canvas); canvas.restore();
    if (!shown) { shown = true; TestLog.metric("chat.overhead.shown", 1); }
    return true;
  }
}
