/*
 * Draws a tilted wall of poster cards in three rows that scroll sideways behind the login form,
 * loaded from a JSON manifest and bitmap atlases under assets. Host layers a background view and
 * the wall, sizes the wall's stage to the space above the form, and takes over a touch that lands
 * on a card outside the form. Each attach loads the Book on one shared background thread and posts
 * it back. stage() then derives card sizes from the stage, and onDraw advances each row, eases
 * per-slot colour weights and requests the next frame. The held row and column are shared by hold,
 * stillOnHeld, release and onDraw, so a touched card freezes its row and fades to colour.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Animated wall of poster cards in three tilted rows behind the login form.
final class LoginWall extends View {
    /**
     * Holds the form reference given by setForm, keeps the wall's stage matched to it and decides
     * which touches the wall claims.
     */
    static final class Host extends FrameLayout {
        final LoginWall wall;
        private View form;
        /**
         * Id of the pointer whose gesture the wall claimed, or -1; while it is set, every event of
         * that gesture is consumed here.
         */
        private int pointer = -1;
        /**
         * Reused buffers for window coordinates, so layout and touch handling allocate nothing.
         */
        private final int[] origin = new int[2];
        private final int[] panel = new int[2];

        Host(Context context) {
            super(context);
            addView(new Aero.Paper(context));
            wall = new LoginWall(context);
            addView(wall);
        }

        void setForm(View value) {
            form = value;
            // Posted rather than run inline, so sizing reads the form's position after the current
            // layout pass has settled.
            form.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                    -> post(this::sizeStage));
        }

        // In portrait the stage ends at the form's top edge once that leaves enough room.
        private void sizeStage() {
            // An unmeasured or absent form leaves the stage at its previous size.
            if (form == null || form.getWidth() == 0) return;
            getLocationInWindow(origin);
            form.getLocationInWindow(panel);
            int visible = panel[1] - origin[1];
            int screen = getHeight();
            // Example: a portrait host of 1080x2000 with the form top 900 px down gives 900 > 360,
            // so the stage is 900 tall; a form top at 300 px fails the 18% test and the full 2000
            // is used. In landscape the full height is always used.
            int length = screen >= getWidth() && visible > screen * 0.18 ? visible : screen;
            wall.stage(getWidth(), length);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            sizeStage();
        }

        /**
         * Shifts host-local coordinates by the difference of the two window origins to get
         * form-local coordinates.
         */
        private boolean onForm(float x, float y) {
            getLocationInWindow(origin);
            form.getLocationInWindow(panel);
            x += origin[0] - panel[0];
            y += origin[1] - panel[1];
            return x >= 0 && y >= 0 && x < form.getWidth() && y < form.getHeight();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Every new gesture starts by dropping any hold left from the last one.
                release();
                // The gesture is claimed only when the touch misses the form and hits a card;
                // otherwise normal dispatch lets the form and other children receive it.
                if (form != null
                        && !onForm(event.getX(), event.getY())
                        && wall.hold(event.getX(), event.getY())) {
                    pointer = event.getPointerId(0);
                    return true;
                }
            } else if (pointer >= 0) {
                int index = event.findPointerIndex(pointer);
                // The claim ends on up or cancel, when the tracked pointer is absent from the
                // event, or when that exact pointer lifts while others stay down.
                boolean lifted = action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP
                        || index < 0 || action == MotionEvent.ACTION_POINTER_UP
                        && event.getPointerId(event.getActionIndex()) == pointer;
                if (lifted) {
                    release();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Sliding onto the form or off the held card unfreezes the row, but pointer
                    // stays set, so the rest of the gesture is still swallowed and cannot start a
                    // new hold.
                    if (onForm(event.getX(index), event.getY(index))
                            || !wall.stillOnHeld(event.getX(index), event.getY(index))) {
                        wall.release();
                    }
                }
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        private void release() {
            pointer = -1;
            if (wall != null) wall.release();
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // Losing window focus drops the claim so a row is never left frozen.
            if (!hasWindowFocus) release();
        }
    }

    /**
     * One daemon thread serves every instance, so loads run one at a time and cannot keep the
     * process alive.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "login-poster-art");
        thread.setDaemon(true);
        return thread;
    });
    private static final String PATH = "interactive-wall/";
    /**
     * Board tilt in degrees; COS and SIN serve both card sizing and mapping touches into the
     * tilted board.
     */
    private static final double ANGLE = -10;
    private static final double COS = Math.cos(Math.toRadians(ANGLE));
    private static final double SIN = Math.sin(Math.toRadians(ANGLE));

    /**
     * One poster: still holds a monochrome and a coloured cover at mono and base, each the book's
     * card size; motion holds animation frames of the patch size, played once per period seconds.
     */
    private static final class Card {
        final Bitmap still;
        final Bitmap motion;
        final Rect mono;
        final Rect base;
        final Rect patch;
        final Rect[] frames;
        final double period;

        Card(AssetManager assets, JSONObject json, int width, int height)
                throws IOException, JSONException {
            still = image(assets, json.getString("name") + ".jpg");
            motion = image(assets, json.getString("motion"));
            mono = rect(json.getJSONArray("mono"), width, height);
            base = rect(json.getJSONArray("base"), width, height);
            JSONArray patchValue = json.getJSONArray("patch");
            // The patch entry carries its own size at indices 2 and 3, and its offset is in card
            // pixels; every frame rectangle reuses that size.
            patch = rect(patchValue, patchValue.getInt(2), patchValue.getInt(3));
            JSONArray frameValue = json.getJSONArray("frames");
            frames = new Rect[frameValue.length()];
            for (int index = 0; index < frames.length; index++) {
                frames[index] = rect(frameValue.getJSONArray(index), patch.width(), patch.height());
            }
            period = json.getDouble("period");
        }
    }

    /**
     * Parsed manifest for three rows: orders maps each row slot to a card index, seconds is
     * seconds per card, travel is the live scroll offset in cards seeded from phases and advanced
     * by onDraw, and color holds each slot's 0..1 colour weight.
     */
    private static final class Book {
        final int[][] orders = new int[3][];
        final double[] seconds = new double[3];
        final double[] travel = new double[3];
        final double[][] color = new double[3][];
        final int width;
        final int height;
        final Card[] cards;

        Book(AssetManager assets) throws IOException, JSONException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = assets.open(PATH + "wall.json")) {
                byte[] buffer = new byte[4096];
                // The whole manifest is buffered first because JSONObject parses from a string.
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(output.toString("UTF-8"));
            width = json.getInt("width");
            height = json.getInt("height");
            JSONArray cardValue = json.getJSONArray("cards");
            cards = new Card[cardValue.length()];
            for (int index = 0; index < cards.length; index++) {
                cards[index] = new Card(assets, cardValue.getJSONObject(index), width, height);
            }
            for (int row = 0; row < 3; row++) {
                // orders, phases and secondsPerCard each need at least three entries, or the
                // JSONException fails the whole load.
                JSONArray order = json.getJSONArray("orders").getJSONArray(row);
                orders[row] = new int[order.length()];
                for (int slot = 0; slot < order.length(); slot++) orders[row][slot] = order.getInt(slot);
                color[row] = new double[order.length()];
                travel[row] = json.getJSONArray("phases").getDouble(row);
                seconds[row] = json.getJSONArray("secondsPerCard").getDouble(row);
            }
        }
    }

    private static Bitmap image(AssetManager assets, String name) throws IOException {
        try (InputStream input = assets.open(PATH + name)) {
            // decodeStream yields null for undecodable data; turning that into IOException makes
            // the whole Book load fail.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Invalid poster atlas");
            return bitmap;
        }
    }

    /**
     * Position comes from the first two entries, size from the caller.
     */
    private static Rect rect(JSONArray values, int width, int height) throws JSONException {
        int left = values.getInt(0);
        int top = values.getInt(1);
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Paint and rectangles are reused for every card to avoid per-frame allocation.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();
    private final RectF part = new RectF();
    private Book book;
    /**
     * Stage-pixel sizes set by stage(): step is the spacing between card centres along a row,
     * pitch the spacing between row centres.
     */
    private double cardW;
    private double cardH;
    private double step;
    private double pitch;
    private int stageW;
    private int stageH;
    /**
     * Bumped on every attach and detach; a finished load applies only if the value it captured is
     * still current.
     */
    private int generation;
    /**
     * Total animated seconds, driving the row highlight cycle and patch frames; previous is the
     * last frame time, and 0 makes the next frame advance by zero.
     */
    private double elapsed;
    private long previous;
    private int held = -1;
    /**
     * Unwrapped column index of the held card, which may be negative or beyond the row length.
     */
    private int heldColumn;

    LoginWall(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        int current = ++generation;
        AssetManager assets = getContext().getApplicationContext().getAssets();
        LOADER.execute(() -> {
            try {
                Book loaded = new Book(assets);
                post(() -> {
                    // A load that finishes after a detach or re-attach is discarded. Otherwise
                    // stage() is replayed with the saved size, because it returned early while
                    // book was null.
                    if (current != generation || !isAttachedToWindow()) return;
                    book = loaded;
                    stage(stageW, stageH);
                    previous = 0;
                    invalidate();
                });
            } catch (IOException | JSONException e) {
                // On failure book stays null, so onDraw draws nothing.
                TestLog.event("login.wall_atlas_error");
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Invalidates any load still in flight so its posted result is ignored.
        generation++;
        book = null;
        previous = 0;
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Resetting previous keeps hidden time from being counted as one jump.
        previous = 0;
        if (visibility == VISIBLE) invalidate(); else release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        previous = 0;
        if (hasWindowFocus) invalidate(); else release();
    }

    void stage(int width, int height) {
        // A size change moves every card, so a hold is dropped.
        if (stageW != width || stageH != height) release();
        stageW = width;
        stageH = height;
        // The size is stored before this check so a later load can apply it.
        if (book == null || width <= 0 || height <= 0) return;
        // The gap is 10 px per 600 px of height; three rows and two gaps fill the rotated stage's
        // vertical extent. Example: 1080x900 gives band 15 and cardH = (0.1736*1080 + 0.9848*900 -
        // 30) / 3 ≈ 348, and cardW follows the book's aspect.
        double band = height * 10 / 600.0;
        cardH = (Math.abs(SIN) * width + COS * height - band * 2) / 3;
        cardW = cardH * book.width / book.height;
        step = cardW + band;
        pitch = cardH + band;
        invalidate();
    }

    // Map the pointer into the rotated board.
    private int row(float x, float y) {
        // Rotates the point by the board angle about the stage centre; v measures distance across
        // rows, whose centres sit at (row-1)*pitch. With pitch 363 and cardH 348, v=200 rounds to
        // row 2 and passes (|200-363|=163 ≤ 174), while v=185 also rounds to row 2 but fails (178
        // > 174), landing in a gap.
        if (book == null || step <= 0 || x < 0 || y < 0 || x >= stageW || y >= stageH) return -1;
        double cy = y - stageH * 0.5;
        double v = -SIN * (x - stageW * 0.5) + COS * cy;
        int row = (int) Math.floor(v / pitch + 0.5) + 1;
        return row >= 0 && row < 3 && Math.abs(v - (row - 1) * pitch) <= cardH * 0.5 ? row : -1;
    }

    private int column(int row, float x, float y) {
        // u runs along the row; the card at column c is centred at (c - travel)*step, so adding
        // travel recovers the unwrapped column, and points in the gap between cards return
        // MIN_VALUE.
        double u = COS * (x - stageW * 0.5) + SIN * (y - stageH * 0.5);
        int column = (int) Math.floor(u / step + book.travel[row] + 0.5);
        return Math.abs(u - (column - book.travel[row]) * step) <= cardW * 0.5 ? column : Integer.MIN_VALUE;
    }

    boolean hold(float x, float y) {
        int row = row(x, y);
        if (row < 0) return false;
        int column = column(row, x, y);
        if (column == Integer.MIN_VALUE) return false;
        held = row;
        heldColumn = column;
        invalidate();
        return true;
    }

    boolean stillOnHeld(float x, float y) {
        // The held row does not advance, so its column stays stable while the finger stays on the
        // same card.
        return held >= 0 && row(x, y) == held && column(held, x, y) == heldColumn;
    }

    void release() {
        held = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a book or stage this returns before reposting, so the loop pauses until
        // something invalidates again.
        if (book == null || step <= 0 || !isShown()) return;
        long now = SystemClock.elapsedRealtimeNanos();
        // Frame time is capped at 0.12 s so a stall cannot jump the rows far ahead.
        double seconds = previous == 0 ? 0 : Math.min(0.12, (now - previous) * 1.0e-9);
        previous = now;
        elapsed += seconds;
        // When the stage is shorter than the view, the whole view is filled first; the area below
        // the stage keeps that fill because later drawing is clipped.
        if (stageH < getHeight()) canvas.drawColor(0xFFC5D6D8);
        canvas.save();
        canvas.clipRect(0, 0, stageW, stageH);
        canvas.drawColor(0xFF172A2E);
        canvas.translate(stageW * 0.5f, stageH * 0.5f);
        canvas.rotate((float) ANGLE);
        // Columns needed on each side of centre to cover the rotated stage, plus one spare. With a
        // 1080x900 stage and step 300: (1063.6 + 156.3) / 600 = 2.03, ceil 3, plus 1 = 4, so 9
        // cards per row.
        int visible = (int) Math.ceil((stageW * COS + stageH * Math.abs(SIN)) / (step * 2)) + 1;
        for (int row = 0; row < 3; row++) {
            int length = book.orders[row].length;
            // Free rows move seconds/secondsPerCard cards per frame; adding length keeps the
            // modulo positive. The held row is frozen.
            if (row != held) book.travel[row] = (book.travel[row] + seconds / book.seconds[row] + length) % length;
            int center = (int) Math.floor(book.travel[row] + 0.5);
            // The held card is the target; with nothing held, one row at a time lights its centre
            // card, and the lit row changes every 4.8 s.
            int active = row == held ? Math.floorMod(heldColumn, length)
                    : held < 0 && (int) (elapsed / 4.8) % 3 == row ? Math.floorMod(center, length) : -1;
            // Exponential easing independent of frame rate: at 0.016 s the rate is about 0.106 for
            // the held row and 0.041 otherwise.
            double rate = 1 - Math.exp(-seconds * (row == held ? 7 : 2.6));
            for (int slot = 0; slot < length; slot++) {
                book.color[row][slot] += ((slot == active ? 1 : 0) - book.color[row][slot]) * rate;
            }
            for (int column = center - visible; column <= center + visible; column++) {
                // Columns are unwrapped, and floorMod folds them onto slots so each row repeats
                // endlessly.
                int slot = Math.floorMod(column, length);
                float x = (float) ((column - book.travel[row]) * step - cardW * 0.5);
                float y = (float) ((row - 1) * pitch - cardH * 0.5);
                drawCard(canvas, book.cards[book.orders[row][slot]], x, y, book.color[row][slot]);
            }
        }
        canvas.restore();
        // The loop continues only while focused and visible; the focus and visibility handlers
        // restart it with invalidate().
        if (hasWindowFocus() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
    }

    // Blends the monochrome cover into the coloured cover with its animated patch.
    private void drawCard(Canvas canvas, Card card, float x, float y, double color) {
        dst.set(x, y, x + (float) cardW, y + (float) cardH);
        // A 1-pixel frame is drawn around the card.
        paint.setColor(0xFF998C6F);
        canvas.drawRect(dst.left - 1, dst.top - 1, dst.right + 1, dst.bottom + 1, paint);
        // setColor restores full alpha after the previous card's mono pass.
        paint.setColor(0xFFFFFFFF);
        // Layers below 0.4% or above 99.6% weight are skipped.
        if (color > 0.004) {
            canvas.drawBitmap(card.still, card.base, dst, paint);
            float scale = (float) (cardW / book.width);
            part.set(card.patch.left * scale + x, card.patch.top * scale + y,
                    x + card.patch.right * scale, y + card.patch.bottom * scale);
            // Fraction of the period elapsed times the frame count, so the index stays below the
            // length. Example: period 2, 8 frames, elapsed 5.3 gives 1.3 / 2 * 8 = 5.2, frame 5.
            int frame = (int) ((elapsed % card.period) / card.period * card.frames.length);
            canvas.drawBitmap(card.motion, card.frames[frame], part, paint);
        }
        if (color < 0.996) {
            // The mono cover goes over the colour layer at alpha 1 - color, and fully opaque when
            // the colour layer was skipped.
            paint.setAlpha(color <= 0.004 ? 255 : (int) Math.round((1 - color) * 255));
            canvas.drawBitmap(card.still, card.mono, dst, paint);
        }
    }
}
