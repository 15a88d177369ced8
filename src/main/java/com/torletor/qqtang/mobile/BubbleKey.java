/*
 * Draws a round, themed button. appearance builds a layered oval background and a tinted glyph
 * from either a preset or a caller-supplied base color. The press state drives a
 * shrink-and-release scale: setPressed, draw and onDetachedFromWindow share faceScale and
 * releaseAnimation. onSizeChanged keeps the glyph padded in proportion to the button's size.
 */
package com.torletor.qqtang.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

/** 带按压缩放效果的泡泡按钮。 */
final class BubbleKey extends ImageButton {
    /**
     * In the same order as GLYPHS, so an index into these labels is the icon argument to
     * appearance.
     */
    static final String[] ICONS = {"经典糖泡", "狐狸", "黑猫"};
    /** 首项对应 0，表示跟随按钮配色。 */
    static final String[] COLORS = {"跟随按钮配色", "海盐蓝", "琥珀金", "莓果粉"};
    private static final int[] GLYPHS = {R.drawable.key_sugar_bomb,
            R.drawable.key_fox, R.drawable.key_black_cat};
    /**
     * In the same order as COLORS. The leading 0 is never used as a color, because appearance
     * substitutes selectedColor for index 0.
     */
    private static final int[] ACCENTS = {0, 0xFF407F9B, 0xFF9A6534,
            0xFF9C516D};
    /**
     * ColorStateList takes the first state set that matches. The pressed set must therefore come
     * before the empty set, which matches every state.
     */
    private static final int[][] PRESS_STATES =
            {{android.R.attr.state_pressed}, {}};

    private ValueAnimator releaseAnimation;
    private float faceScale = 1f;

    BubbleKey(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setMinimumWidth(0);
        setMinimumHeight(0);
        setStateListAnimator(null);
        setBackgroundTintList(null);
        setImageTintList(null);
        setSoundEffectsEnabled(false);
    }

    /** @param color 0 表示沿用 selectedColor，其余取对应的预设配色。 */
    void appearance(int icon, int color, int selectedColor) {
        int baseColor = color == 0 ? selectedColor : ACCENTS[color];
        // On a light base the inner ring and the glyph turn dark; on a dark base they turn white.
        boolean bright = Color.luminance(baseColor) > .5;
        int centerColor = blend(baseColor, bright ? 0xFF10202B : 0xFFFFFFFF,
                bright ? .85f : .92f, 255);
        int highlight = blend(baseColor, 0xFFFFFFFF, .24f, 180);
        int shadow = blend(baseColor, 0xFF111B26, .26f, 179);
        // Masking with 0xFFFFFF keeps the base RGB and the OR replaces its alpha; this works
        // because & binds before |.
        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{highlight, 0x94000000 | baseColor & 0xFFFFFF,
                        shadow});
        face.setShape(GradientDrawable.OVAL);
        int stroke = Math.max(1, Aero.dp(getContext(), 1));
        face.setStroke(stroke, 0xCF000000 | centerColor & 0xFFFFFF);

        GradientDrawable crisp = new GradientDrawable();
        crisp.setShape(GradientDrawable.OVAL);
        crisp.setColor(Color.TRANSPARENT);
        crisp.setStroke(stroke, 0x52000000 | centerColor & 0xFFFFFF);

        GradientDrawable reflection = new GradientDrawable();
        reflection.setShape(GradientDrawable.OVAL);
        reflection.setColor(new ColorStateList(PRESS_STATES, new int[]{
                blend(baseColor, bright ? 0xFFFFFFFF : 0xFF14222D, .50f,
                        125), Color.TRANSPARENT}));

        LayerDrawable layers = new LayerDrawable(
                new Drawable[]{face, reflection, crisp});
        int inset = Aero.dp(getContext(), 3);
        // Only the crisp ring at index 2 is inset, which draws a thinner outline 3 dp inside the
        // face's own stroke.
        layers.setLayerInset(2, inset, inset, inset, inset);
        setBackground(new RippleDrawable(ColorStateList.valueOf(
                0x32000000 | centerColor & 0xFFFFFF), layers, null));
        // icon must index GLYPHS and a nonzero color must index ACCENTS, or the array access
        // throws.
        setImageResource(GLYPHS[icon]);
        int glyphColor = bright ? 0xFF10141C : 0xFFFFFFFF;
        setImageTintList(new ColorStateList(PRESS_STATES,
                new int[]{glyphColor, centerColor}));
    }

    @Override public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        // A repeated call with the same state does nothing, so a release animation already running
        // is not restarted.
        if (!changed) return;
        if (releaseAnimation != null) releaseAnimation.cancel();
        if (pressed) {
            faceScale = .91f;
            invalidate();
        } else if (isShown() && ValueAnimator.areAnimatorsEnabled()) {
            // Runs from .91 back to 1 over 100 ms. When the button is hidden or animations are
            // off, the scale snaps to 1 instead.
            releaseAnimation = ValueAnimator.ofFloat(faceScale, 1f);
            releaseAnimation.setDuration(100);
            releaseAnimation.addUpdateListener(motion -> {
                faceScale = (float) motion.getAnimatedValue();
                invalidate();
            });
            releaseAnimation.start();
        } else {
            faceScale = 1f;
            invalidate();
        }
    }

    @Override public void draw(Canvas canvas) {
        if (faceScale == 1f) {
            super.draw(canvas);
            return;
        }
        int saved = canvas.save();
        // Scaling about the centre shrinks the background and glyph together without moving them.
        // At exactly 1 the save and scale are skipped.
        canvas.scale(faceScale, faceScale, getWidth() * .5f,
                getHeight() * .5f);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The reset keeps a view that left mid-animation from being stuck shrunk when it is
        // attached again.
        if (releaseAnimation != null) releaseAnimation.cancel();
        faceScale = 1f;
    }

    /**
     * Mixes each channel linearly, then replaces the alpha. For example, red 0x40 mixed with 0xFF
     * by .24 gives round(64 × .76 + 255 × .24) = 110.
     */
    private static int blend(int from, int toward, float amount, int alpha) {
        float keep = 1 - amount;
        return Color.argb(alpha,
                Math.round(Color.red(from) * keep
                        + Color.red(toward) * amount),
                Math.round(Color.green(from) * keep
                        + Color.green(toward) * amount),
                Math.round(Color.blue(from) * keep
                        + Color.blue(toward) * amount));
    }

    @Override protected void onSizeChanged(int width, int height,
            int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The glyph inset is 13% of the shorter side, e.g. 100 × 80 gives round(10.4) = 10 px on
        // every edge.
        int glyphInset = Math.round(Math.min(width, height) * .13f);
        setPadding(glyphInset, glyphInset, glyphInset, glyphInset);
    }
}
