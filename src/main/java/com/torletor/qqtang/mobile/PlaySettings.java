/*
 * Builds and shows a scrollable settings dialog that edits a fresh PlayPreferences copy and writes
 * it to storage only when the user taps save. Sliders and the bubble-key radio buttons write into
 * pending as soon as they change. Spinners and the switch are copied in by capture() just before
 * save or export. show() must run before capture(), because show() creates the widgets that
 * capture() reads. refreshBubbleIcons is a no-op until bubbleStyles() replaces it, so the
 * appearance-colors callback can call it at any time.
 */
package com.torletor.qqtang.mobile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class PlaySettings {
    private final MainActivity activity;
    private final Runnable saved;
    /**
     * Working copy loaded in the constructor; edits collect here and reach storage only through
     * the save button.
     */
    private final PlayPreferences pending;
    /**
     * Each section() call appends a header button and then its content, so the call order in
     * show() is the on-screen order.
     */
    private final LinearLayout root;

    private AlertDialog dialog;
    private Spinner orientation;
    private Spinner font;
    private Switch fixed;
    private Spinner handLayout;
    private Runnable refreshBubbleIcons = () -> {};

    PlaySettings(MainActivity activity, Runnable saved) {
        this.activity = activity;
        this.saved = saved;
        pending = new PlayPreferences(activity);
        root = column();
    }

    private int dp(int value) { return Aero.dp(activity, value); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(15);
        view.setPadding(0, dp(4), 0, dp(2));
        return view;
    }

    /**
     * The header arrow reflects the content's visibility. Collapsed content uses GONE, so it takes
     * no space in the column.
     */
    private void section(String title, LinearLayout content, boolean open) {
        Button header = new Button(activity);
        header.setAllCaps(false);
        root.addView(header);
        root.addView(content);
        // Rereads the visibility each time it runs, so it must run after every visibility change
        // to keep the arrow correct.
        Runnable refresh = () -> header.setText((content.getVisibility() == View.VISIBLE ? "▾  " : "▸  ") + title);
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        refresh.run();
        header.setOnClickListener(v -> {
            // Flips between GONE and VISIBLE, then relabels the header.
            content.setVisibility(content.isShown() ? View.GONE : View.VISIBLE);
            refresh.run();
        });
    }

    /**
     * selected must be a valid index into values. The chosen position is read later through
     * getSelectedItemPosition rather than through a listener.
     */
    private Spinner choices(LinearLayout parent, String name, String[] values, int selected) {
        parent.addView(label(name));
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(selected);
        parent.addView(spinner);
        return spinner;
    }

    /**
     * A SeekBar always starts at zero, so the range is shifted by min: min 12, max 32 and current
     * 16 give max 20 and progress 4, and progress 4 reports back as 16.
     */
    private SeekBar slider(LinearLayout parent, String name, int min, int max,
                           int current, String unit, IntConsumer use) {
        TextView text = label(name + "　" + current + unit);
        parent.addView(text);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max - min);
        bar.setProgress(current - min);
        bar.setContentDescription(name);
        parent.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Also fires for programmatic setProgress calls, such as theme presets, so the
                // label and the pending value follow those calls too.
                int value = progress + min;
                text.setText(name + "　" + value + unit);
                use.accept(value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        return bar;
    }

    /**
     * Builds a row of tappable key previews above a row of radio buttons; index i in both rows
     * refers to the same icon.
     */
    private void bubbleStyles(LinearLayout parent) {
        parent.addView(label("放泡键图案"));
        LinearLayout swatches = new LinearLayout(activity);
        RadioGroup icons = new RadioGroup(activity);
        icons.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(swatches);
        parent.addView(icons);
        // Kept so that refreshBubbleIcons can repaint every preview later.
        BubbleKey[] keys = new BubbleKey[BubbleKey.ICONS.length];
        for (int i = 0; i < BubbleKey.ICONS.length; i++) {
            FrameLayout cell = new FrameLayout(activity);
            swatches.addView(cell, new LinearLayout.LayoutParams(0, dp(60), 1));
            BubbleKey key = new BubbleKey(activity);
            keys[i] = key;
            key.setContentDescription("选择" + BubbleKey.ICONS[i] + "放泡键");
            cell.addView(key, new FrameLayout.LayoutParams(
                    dp(52), dp(52), android.view.Gravity.CENTER));
            RadioButton button = new RadioButton(activity);
            // RadioGroup.check works by id, so each button needs a unique id before a preview tap
            // can select it.
            button.setId(View.generateViewId());
            button.setText(BubbleKey.ICONS[i]);
            button.setTextSize(13);
            icons.addView(button, new RadioGroup.LayoutParams(
                    0, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
            // Checked before the listener is attached, so the initial state does not pass through
            // the listener.
            button.setChecked(i == pending.bubbleIcon);
            int index = i;
            button.setOnCheckedChangeListener((ignored, checked) -> {
                // The previously checked button also reports, with checked false, and that call is
                // ignored.
                if (checked) pending.bubbleIcon = index;
            });
            key.setOnClickListener(v -> icons.check(button.getId()));
        }
        Spinner colors = choices(parent, "放泡键配色", BubbleKey.COLORS, pending.bubbleColor);
        // Repaints each preview with its own icon index, the current color and the button
        // background. It runs on a color change, once at build, and from the appearance-colors
        // callback.
        refreshBubbleIcons = () -> {
            for (int i = 0; i < keys.length; i++)
                keys[i].appearance(i, pending.bubbleColor, pending.buttonBg);
        };
        colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View child,
                                                 int position, long id) {
                pending.bubbleColor = position;
                refreshBubbleIcons.run();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        refreshBubbleIcons.run();
    }

    /**
     * Builds the sections in order, sets the widget fields that capture() needs, and opens the
     * dialog. Cancel simply drops the pending copy.
     */
    void show() {
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(root);
        root.setPadding(dp(17), dp(5), dp(17), dp(8));
        root.setFocusableInTouchMode(true);
        LinearLayout basic = column();
        section("屏幕与聊天", basic, true);
        orientation = choices(basic, "屏幕方向",
                new String[] {"跟随系统", "竖屏 · 聊天", "横屏 · 游玩"}, pending.orientation);
        font = choices(basic, "聊天字体", PlayPreferences.FONTS, pending.font);
        SeekBar fontSize = slider(basic, "聊天字号", 12, 32, pending.fontSp, " sp",
                value -> pending.fontSp = value);
        LinearLayout styling = column();
        section("配色", styling, false);
        // A theme choice moves the font spinner and the size slider to that theme's presets. The
        // slider offset is its min of 12, so a preset of 18 sp becomes progress 6, and the slider
        // listener then writes 18 back into pending.fontSp.
        new AppearanceColors(activity, pending).addTo(styling, theme -> {
            font.setSelection(PlayPreferences.THEME_FONT[theme]);
            fontSize.setProgress(PlayPreferences.THEME_SP[theme] - 12);
        }, () -> refreshBubbleIcons.run());
        LinearLayout controls = column();
        section("摇杆与放泡键", controls, false);
        // Position 1 means the right hand moves; capture() converts the position back to the
        // boolean.
        handLayout = choices(controls, "操作手位（横屏与竖屏）",
                new String[] {"左手移动 · 右手放泡", "右手移动 · 左手放泡"},
                pending.rightHandMoves ? 1 : 0);
        fixed = new Switch(activity);
        fixed.setText("固定摇杆位置");
        fixed.setChecked(pending.fixed);
        controls.addView(fixed);
        slider(controls, "摇杆直径", 64, 144, pending.stickSize, " dp",
                value -> pending.stickSize = value);
        LinearLayout stick = column();
        controls.addView(stick);
        slider(stick, "摇杆 · 从外侧向内", 0, 100, pending.stickX, "%",
                value -> pending.stickX = value);
        slider(stick, "摇杆 · 从上向下", 0, 100, pending.stickY, "%",
                value -> pending.stickY = value);
        bubbleStyles(controls);
        slider(controls, "放泡键直径", 40, 96, pending.bubbleSize, " dp",
                value -> pending.bubbleSize = value);
        slider(controls, "放泡键 · 从外侧向内", 0, 100, pending.bubbleX, "%",
                value -> pending.bubbleX = value);
        slider(controls, "放泡键 · 从上向下", 0, 100, pending.bubbleY, "%",
                value -> pending.bubbleY = value);
        LinearLayout sound = column();
        section("声音", sound, false);
        slider(sound, "背景音乐音量", 0, 100, pending.music, "%",
                value -> pending.music = value);
        LinearLayout appearance = new LinearLayout(activity);
        root.addView(appearance);
        Button export = new Button(activity);
        export.setText("导出外观方案");
        Button imported = new Button(activity);
        imported.setText("导入外观方案");
        appearance.addView(export, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        appearance.addView(imported, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Captures first so that the export includes the spinner and switch values, which are not
        // copied live.
        export.setOnClickListener(view -> {
            capture();
            activity.exportAppearance(pending);
        });
        imported.setOnClickListener(view -> activity.importAppearance());
        Button exportLog = new Button(activity);
        exportLog.setText("导出测试日志");
        root.addView(exportLog);
        exportLog.setOnClickListener(v -> activity.exportTestLog());
        dialog = new AlertDialog.Builder(activity)
                .setTitle("游戏设置")
                .setView(scroller)
                .setPositiveButton("保存", (d, which) -> {
                    // Must come before save, or the spinner and switch choices would never reach
                    // storage.
                    capture();
                    pending.save(activity);
                    TestLog.event("settings.changed");
                    saved.run();
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
    }

    /**
     * Copies the widgets that are read only on demand. The fields are null until show() has run.
     */
    private void capture() {
        pending.orientation = orientation.getSelectedItemPosition();
        pending.font = font.getSelectedItemPosition();
        pending.fixed = fixed.isChecked();
        pending.rightHandMoves = handLayout.getSelectedItemPosition() == 1;
    }

    /**
     * Does nothing if the dialog was never created or is already closed.
     */
    void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
