/*
 * Reads every preference from one private SharedPreferences file when constructed, clamping each
 * integer into its range, and writes them back in one editor batch. The theme index chooses
 * default chat and button colours unless colours were stored. Positions are converted once when
 * rightHandMoves has never been stored.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;

// Persisted reading and control preferences.
final class PlayPreferences {
    /**
     * Parallel tables indexed by theme; each palette is ordered chat background, chat ink, button
     * background, button ink, as the constructor reads it.
     */
    static final String[] THEMES = {"青绿恋心", "黑金夜色", "樱花校园"};
    static final String[] FONTS = {"系统默认", "衬线", "等宽"};
    static final int[] THEME_FONT = {0, 1, 0};
    static final int[] THEME_SP = {16, 17, 18};
    static final int[][] PALETTES = {
            {0xFFE8F5EF, 0xFF193E35, 0xFF246457, 0xFFFFFFFF},
            {0xFF19191F, 0xFFEEE2C4, 0xFF57462B, 0xFFFFEDBD},
            {0xFFFFF1F4, 0xFF512C40, 0xFF954563, 0xFFFFFFFF}
    };

    /**
     * Values 0 to 2, mapped by requestedOrientation; other fields keep the ranges passed to read.
     */
    int orientation;
    int theme;
    int font;
    int fontSp;
    int music;
    boolean fixed;
    /**
     * Stick and bubble positions are percentages from 0 to 100.
     */
    int stickSize;
    int stickX;
    int stickY;
    int bubbleSize;
    int bubbleX;
    int bubbleY;
    boolean rightHandMoves;
    int bubbleIcon;
    int bubbleColor;

    int chatBg;
    int chatInk;
    int buttonBg;
    int buttonInk;

    PlayPreferences(Context context) {
        SharedPreferences values =
                context.getSharedPreferences("play-preferences", Context.MODE_PRIVATE);
        // Out-of-range stored values are pulled into range; for example, a stored fontSp of 40
        // becomes 32.
        orientation = read(values, "orientation", 0, 0, 2);
        theme = read(values, "theme", 0, 0, THEMES.length - 1);
        font = read(values, "font", 0, 0, FONTS.length - 1);
        fontSp = read(values, "fontSp", 16, 12, 32);
        music = read(values, "music", 45, 0, 100);
        fixed = values.getBoolean("fixed", false);
        stickSize = read(values, "stickSize", 100, 64, 144);
        stickX = read(values, "stickX", 84, 0, 100);
        stickY = read(values, "stickY", 80, 0, 100);
        bubbleSize = read(values, "bubbleSize", 52, 40, 96);
        bubbleX = read(values, "bubbleX", 4, 0, 100);
        bubbleY = read(values, "bubbleY", 94, 0, 100);
        rightHandMoves = values.getBoolean("rightHandMoves", false);
        // Runs whenever the key is absent, even with no stored values: the default stickX 84
        // becomes (100-84)*2 = 32 and bubbleX 4 becomes 8. Any save writes the key, so it runs
        // only once.
        if (!values.contains("rightHandMoves")) importLegacyPositions();
        bubbleIcon = read(values, "bubbleIcon", 0, 0, BubbleKey.ICONS.length - 1);
        bubbleColor = read(values, "bubbleColor", 0, 0, BubbleKey.COLORS.length - 1);

        // theme is already clamped, so the palette index is valid.
        int[] palette = PALETTES[theme];
        chatBg = values.getInt("chatBg", palette[0]);
        chatInk = values.getInt("chatInk", palette[1]);
        buttonBg = values.getInt("buttonBg", palette[2]);
        buttonInk = values.getInt("buttonInk", palette[3]);
    }

    void importLegacyPositions() {
        rightHandMoves = false;
        stickX = Math.min(100, (100 - stickX) * 2);
        bubbleX = Math.min(100, bubbleX * 2);
    }

    private static int read(SharedPreferences values, String key, int fallback, int minimum,
            int maximum) {
        return Math.min(maximum, Math.max(minimum, values.getInt(key, fallback)));
    }

    int requestedOrientation() {
        if (orientation == 1) return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if (orientation == 2) return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    Typeface typeface() {
        if (font == 1) return Typeface.SERIF;
        if (font == 2) return Typeface.MONOSPACE;
        return Typeface.DEFAULT;
    }

    void save(Context context) {
        write(context, true);
    }

    void saveAppearance(Context context) {
        write(context, false);
    }

    /**
     * apply() writes in the background; when includeMusic is false the stored music value is left
     * as it was.
     */
    private void write(Context context, boolean includeMusic) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("play-preferences", Context.MODE_PRIVATE).edit()
                .putInt("orientation", orientation).putInt("theme", theme)
                .putInt("font", font).putInt("fontSp", fontSp)
                .putBoolean("fixed", fixed)
                .putBoolean("rightHandMoves", rightHandMoves)
                .putInt("stickSize", stickSize).putInt("stickX", stickX)
                .putInt("stickY", stickY).putInt("bubbleSize", bubbleSize)
                .putInt("bubbleX", bubbleX).putInt("bubbleY", bubbleY)
                .putInt("chatBg", chatBg).putInt("bubbleIcon", bubbleIcon)
                .putInt("bubbleColor", bubbleColor)
                .putInt("chatInk", chatInk)
                .putInt("buttonBg", buttonBg).putInt("buttonInk", buttonInk);
        if (includeMusic) editor.putInt("music", music);
        editor.apply();
    }
}
