/*
 * The app's shared look: dp converts density-independent sizes to whole pixels, glass builds the
 * glossy rounded panel behind buttons, fields and cards, Opening is the splash shown before the
 * login form, and Paper is the plain backdrop under the login poster wall.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Glossy panels, the opening splash and the login backdrop. */
final class Aero {
    private Aero() {}

    /**
     * Rounded to the nearest pixel, so 1 dp at density 2.625 gives 3 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A top-to-bottom gradient from top to bottom colour, a 1 dp edge line and corners of
     * radiusDp; a radius of 0 gives square corners.
     */
    static Drawable glass(Context context, int top, int bottom, int edge, int radiusDp) {
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        panel.setCornerRadius(dp(context, radiusDp));
        panel.setStroke(Math.max(1, dp(context, 1)), edge);
        return panel;
    }

    /** The splash: the login card's title and version, centred on a plain backdrop. */
    static final class Opening extends LinearLayout {
        Opening(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setBackgroundColor(-15259085);
            TextView title = new TextView(context);
            title.setText("月露 QQ堂");
            title.setTextSize(30);
            title.setTextColor(0xFFFFFFFF);
            title.setGravity(Gravity.CENTER);
            addView(title);
            TextView version = new TextView(context);
            version.setText("V" + BuildConfig.VERSION_NAME);
            version.setTextSize(14);
            version.setTextColor(-2693400);
            version.setGravity(Gravity.CENTER);
            addView(version);
        }
    }

    /** The plain backdrop that fills the login screen under the poster wall. */
    static final class Paper extends View {
        Paper(Context context) {
            super(context);
            setBackgroundColor(0xFFDCE9EE);
        }
    }
}
