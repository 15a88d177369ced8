/*
 * Loads the emote codes and their atlas image once and turns codes in chat text into image spans.
 * styled and apply pass the code set to ChatEmoteTokens.scan and attach a Picture span to each
 * reported code. Each Picture draws the frame chosen from uptime and asks its host view to redraw
 * when the frame next changes. pick lists the codes in a grid dialog, shows each cell as its image
 * through the same spans, and inserts the chosen code into an EditText.
 */
package com.torletor.qqtang.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 从图集加载原版聊天表情，并按帧播放动画。 */
final class ChatEmotes {
    /**
     * In the same order as NAMES; these codes come first in the picker.
     */
    private static final String[] COMMON = {"/wx", "/dy", "/tx", "/hx", "/jy",
            "/baiy", "/hanx", "/qiang", "/mg", "/aiq", "/wen", "/yiw"};
    private static final String[] NAMES = {"微笑", "得意", "偷笑", "害羞", "惊讶",
            "白眼", "憨笑", "赞", "玫瑰", "喜爱", "吻", "疑问"};
    private static ChatEmotes shared;

    /**
     * Keeps the order of codes.json, which sets the picker order after the common codes.
     */
    private final LinkedHashMap<String, Icon> icons = new LinkedHashMap<>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap sheet;

    private ChatEmotes(AssetManager assets) {
        try (BufferedReader codes = new BufferedReader(new InputStreamReader(
                assets.open("chat-emotes/codes.json"), "UTF-8"));
                InputStream faces = assets.open("chat-emotes/faces.webp")) {
            sheet = BitmapFactory.decodeStream(faces);
            if (sheet == null) throw new IOException("Invalid emote atlas");
            sheet.setDensity(Bitmap.DENSITY_NONE);
            // The whole list is read from the first line of codes.json, so it must be a
            // single-line JSON array.
            JSONArray rows = new JSONArray(codes.readLine());
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // The index is the code's position in codes.json; it serves as the grid item ID
                // and the fallback label number.
                icons.put(row.getString("code"), new Icon(i, row));
            }
        } catch (IOException | JSONException ignore) {
            // After a failure no codes are known, so scan matches nothing and no Picture is ever
            // created to draw from a missing atlas.
            icons.clear();
            TestLog.event("chat.emotes_load_failed");
        }
    }

    static ChatEmotes get(Context context) {
        if (shared == null) shared = new ChatEmotes(context.getAssets());
        return shared;
    }

    CharSequence styled(String text) {
        return styled(text, null);
    }

    CharSequence styled(String text, View animationView) {
        // Text without a slash cannot hold a code, so it is returned unchanged as the same String.
        if (text.indexOf('/') < 0) return text;
        SpannableString result = new SpannableString(text);
        apply(result, 0, animationView);
        return result;
    }

    void apply(SpannableString target, int offset, View animationView) {
        // Scanning starts at offset, so text before it gets no new spans. animationView may be
        // null, which gives still images.
        ChatEmoteTokens.scan(target.toString(), offset, icons.keySet(),
                (start, end, code) -> target.setSpan(
                        new Picture(icons.get(code), animationView),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
    }

    void pick(Activity activity, EditText field) {
        List<String> codes = new ArrayList<>();
        for (String code : COMMON) if (icons.containsKey(code)) codes.add(code);
        // Common codes found in the atlas come first, then every other code in file order, without
        // duplicates.
        for (String code : icons.keySet()) if (!codes.contains(code)) codes.add(code);

        GridView grid = new GridView(activity);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Aero.dp(activity, 50));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return codes.size(); }
            @Override public String getItem(int position) { return codes.get(position); }
            @Override public long getItemId(int position) {
                return icons.get(getItem(position)).index;
            }
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView cell = reused == null ? new TextView(activity)
                        : (TextView) reused;
                String code = getItem(position);
                int number = icons.get(code).index;
                // Positions below COMMON.length are announced by name and later ones as a numbered
                // emote; the code follows in both cases.
                cell.setContentDescription(
                        (position < COMMON.length ? NAMES[position]
                                : "表情 " + number) + " " + code);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                cell.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, Aero.dp(activity, 48)));
                // 以表情图片而非代码文字显示每一项。
                cell.setText(styled(code));
                return cell;
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("原版表情")
                .setView(grid)
                .setNegativeButton("取消", null)
                .create();
        grid.setOnItemClickListener((parent, view, position, id) -> {
            int selectionStart = field.getSelectionStart();
            int selectionEnd = field.getSelectionEnd();
            // A negative selection means there is no cursor, so the code is appended at the end.
            if (selectionStart < 0 || selectionEnd < 0) {
                selectionStart = selectionEnd = field.length();
            }
            int start = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);
            String inserted = ChatEmoteTokens.insertion(field.getText(), start, end,
                    codes.get(position));
            // Counts the text as it would be after the replace. With 218 characters, no selection
            // and "/wx" needing no padding, 218 + 3 = 221 exceeds 220, so nothing is inserted.
            if (field.length() - (end - start) + inserted.length() <= 220) {
                field.getText().replace(start, end, inserted);
            } else {
                Toast.makeText(activity, "消息最多 220 字，请先缩短后再插入表情。",
                        Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
            field.requestFocus();
        });
        dialog.show();
    }

    private static final class Icon {
        final int index;
        final int width;
        final int height;
        final Rect[] frames;

        Icon(int index, JSONObject row) throws JSONException {
            this.index = index;
            width = row.getInt("w");
            height = row.getInt("h");
            JSONArray offsets = row.getJSONArray("frames");
            frames = new Rect[offsets.length()];
            for (int i = 0; i < frames.length; i++) {
                JSONArray point = offsets.getJSONArray(i);
                int x = point.getInt(0);
                int y = point.getInt(1);
                // Every frame is a rectangle of the same size in the atlas, placed at the given
                // top-left offset.
                frames[i] = new Rect(x, y, x + width, y + height);
            }
        }
    }

    private final class Picture extends ReplacementSpan {
        private final Icon icon;
        private final View view;
        private final RectF dest = new RectF();

        Picture(Icon icon, View view) {
            this.icon = icon;
            this.view = view;
        }

        /**
         * Icon height is 1.23 times the text size and at least 1 px; e.g. text size 40 gives
         * round(49.2) = 49. Width keeps the icon's aspect ratio, so a 24 × 24 icon is 49 wide.
         */
        private int height(Paint paint) {
            return Math.max(1, Math.round(paint.getTextSize() * 1.23f));
        }

        private int width(int height) {
            return Math.max(1, Math.round((float) (height * icon.width) / icon.height));
        }

        @Override public int getSize(Paint paint, CharSequence source,
                int start, int end, Paint.FontMetricsInt metrics) {
            int targetHeight = height(paint);
            if (metrics != null) {
                paint.getFontMetricsInt(metrics);
                // Gives the icon's top relative to the baseline, centred on the text's vertical
                // midpoint. With ascent -37, descent 10 and height 49, overflow is -38, so ascent
                // becomes -38 and descent 11. The line widens only where the icon sticks out.
                int overflow = (metrics.ascent + metrics.descent - targetHeight) / 2;
                metrics.ascent = Math.min(metrics.ascent, overflow);
                metrics.top = Math.min(metrics.top, metrics.ascent);
                metrics.descent = Math.max(metrics.descent, overflow + targetHeight);
                metrics.bottom = Math.max(metrics.bottom, metrics.descent);
            }
            return width(targetHeight);
        }

        @Override public void draw(Canvas canvas, CharSequence source, int start,
                int end, float x, int top, int y, int bottom, Paint paint) {
            int displayHeight = height(paint);
            // Uses the same centring as getSize, in float, so the drawn icon fills the space it
            // reserved.
            float origin = y + (paint.ascent() + paint.descent() - displayHeight) / 2f;
            dest.set(x, origin, x + width(displayHeight), origin + displayHeight);
            long now = SystemClock.uptimeMillis();
            // Each frame lasts 140 ms and the cycle repeats. Spans of the same icon show the same
            // frame because the frame comes from the shared clock.
            int frame = (int) ((now / 140) % icon.frames.length);
            // Copies the text's alpha, so faded text fades the icon with it.
            bitmapPaint.setAlpha(paint.getAlpha());
            canvas.drawBitmap(sheet, icon.frames[frame], dest, bitmapPaint);
            // Schedules the redraw for the next frame boundary, e.g. 110 ms later when 30 ms of
            // the current frame have passed. Without a view, or with a single frame, nothing
            // schedules the next frame.
            if (view != null && icon.frames.length > 1) {
                view.postInvalidateDelayed(140 - now % 140);
            }
        }
    }
}
