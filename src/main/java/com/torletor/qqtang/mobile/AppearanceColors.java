/*
 * The 配色 section of the settings dialog. It edits the pending PlayPreferences in place: a theme
 * choice over PlayPreferences.THEMES loads that theme's palette, and four fields take the chat and
 * button colours as #RRGGBB. Nothing is stored here; the settings dialog saves pending.
 */
package com.torletor.qqtang.mobile;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.IntConsumer;

/** Theme and colour fields for the settings dialog. */
final class AppearanceColors {
    /**
     * In palette order: chat background, chat ink, button background, button ink.
     */
    private static final String[] NAMES = {"聊天背景", "聊天文字", "按钮背景", "按钮文字"};
    private final MainActivity activity;
    private final PlayPreferences pending;
    private final EditText[] fields = new EditText[NAMES.length];

    AppearanceColors(MainActivity activity, PlayPreferences pending) {
        this.activity = activity;
        this.pending = pending;
    }

    private int color(int index) {
        return index == 0 ? pending.chatBg : index == 1 ? pending.chatInk
                : index == 2 ? pending.buttonBg : pending.buttonInk;
    }

    private void color(int index, int value) {
        if (index == 0) pending.chatBg = value;
        else if (index == 1) pending.chatInk = value;
        else if (index == 2) pending.buttonBg = value;
        else pending.buttonInk = value;
    }

    /**
     * A new theme runs theme with its index, then colours; a valid colour entry runs colours.
     */
    void addTo(LinearLayout parent, IntConsumer theme, Runnable colours) {
        TextView heading = new TextView(activity);
        heading.setText("主题");
        parent.addView(heading);
        RadioGroup themes = new RadioGroup(activity);
        parent.addView(themes);
        for (int i = 0; i < PlayPreferences.THEMES.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(android.view.View.generateViewId());
            button.setText(PlayPreferences.THEMES[i]);
            themes.addView(button);
            button.setChecked(i == pending.theme);
            int index = i;
            button.setOnCheckedChangeListener((ignored, checked) -> {
                // The theme already chosen changes nothing, so stored colours survive.
                if (!checked || index == pending.theme) return;
                pending.theme = index;
                int[] palette = PlayPreferences.PALETTES[index];
                for (int c = 0; c < fields.length; c++) {
                    color(c, palette[c]);
                    fields[c].setText(AppearanceScheme.rgb(palette[c]));
                }
                theme.accept(index);
                colours.run();
            });
        }
        for (int i = 0; i < fields.length; i++) {
            TextView label = new TextView(activity);
            label.setText(NAMES[i]);
            parent.addView(label);
            EditText field = new EditText(activity);
            field.setSingleLine(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            field.setText(AppearanceScheme.rgb(color(i)));
            field.setContentDescription(NAMES[i]);
            fields[i] = field;
            parent.addView(field);
            int index = i;
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    int next;
                    try {
                        next = AppearanceScheme.rgb(text.toString().trim());
                    } catch (IOException notRgb) {
                        field.setError("请填写 #RRGGBB 色值");
                        return;
                    }
                    if (next == color(index)) return;
                    color(index, next);
                    colours.run();
                }
            });
        }
    }
}
