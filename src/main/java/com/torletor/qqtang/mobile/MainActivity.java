/*
 * Runs the whole game client on one activity: an opening splash, a login form with saved accounts,
 * an in-app registration page, the channel list, and the lobby or room screen with chat, roster,
 * stage and battle controls. Every server call goes through send(), which runs it on a
 * single-thread executor and hands the result back on the main thread, where a session counter
 * drops replies that belong to an earlier login. While the lobby screen is in the foreground, a
 * polling loop asks for state from a cursor. update() merges each reply into the route, roster,
 * room list, chat map and profile fields. Live room scenes arrive separately through the
 * RoomMotion listener, which drives the ready button, battle HUD, settlement dialog, music and
 * title. The screen string decides whether polling runs and which controls exist.
 */
package com.torletor.qqtang.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Runs on the network executor; a thrown exception becomes the failure that send() reports.
     */
    private interface Request { JSONObject run() throws Exception; }
    /**
     * Called on the main thread with the successful result, after the busy or waiting flag has
     * already been cleared, so it may start another send().
     */
    private interface Reply { void done(JSONObject data); }
    /**
     * Receives the trimmed text that ask() collected when the user confirms.
     */
    private interface Entered { void accept(String value); }

    /**
     * The position in this array is the background index: the scene picker checks the entry at the
     * current background, passes the chosen position to changeBackground, and index 7 is the one
     * that switches chat rooms to the western-wedding song.
     */
    private static final String[] SCENES = {"街角咖啡店", "云间庭园", "武馆", "海滨沙滩", "动物园", "中式婚礼",
        "庆典球场", "西式婚礼", "童话卧室", "游乐园", "月的卧室", "搜查设施走廊", "搜查总部", "东大庭院",
        "拘留所牢房", "甜品店"};

    /**
     * Main-thread handler that carries network results, polling and delayed steps back to the UI;
     * onDestroy clears everything queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single worker, so lobby requests issued through send() run strictly one after another.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * A separate single worker for RoomMotion and its room traffic, so room requests never queue
     * behind a lobby request on the other executor.
     */
    private final ExecutorService roomNetwork = Executors.newSingleThreadExecutor();
    private WireClient wire;
    private AccountShelf shelf;
    private GameArt art;
    private PlayerNames playerNames;
    private GameSounds sounds;
    private RoomMotion motion;
    private SceneMusic music;
    private RoomSceneView stage;
    private TextView members;
    private EditText message;

    private AlertDialog wardrobe;
    private AlertDialog rolePicker;
    /**
     * Generation counter; resetLogin and onDestroy bump it so replies already in flight are
     * dropped when they reach the main thread.
     */
    private int session;
    /**
     * Highest cursor seen in state replies, sent back on the next poll; update() resets it to 0
     * when the channel or room changes.
     */
    private long cursor;
    /**
     * screen is one of "opening", "login", "register", "channels" or "lobby". shownSettlement
     * holds the channel/room/game key of the last result dialog and survives recreation through
     * the saved instance state.
     */
    private String screen = "", shownSettlement = "", nickname = "";
    /**
     * Turns battle and settlement snapshots into sound cues; it is paused when the activity leaves
     * the foreground.
     */
    private final BattleAudioCursor battleAudio = new BattleAudioCursor();
    /**
     * JSON text of the last rendered room list, so the list is rebuilt only when the server sends
     * something different.
     */
    private String roomsKey = "";
    private JSONArray channels = new JSONArray();
    /**
     * busy marks a user-started request and waiting marks a poll; schedule() and poll() do nothing
     * while either is set. needsProfile remembers the last profile_required flag, so the profile
     * form opens once rather than on every poll.
     */
    private boolean busy, waiting, needsProfile;
    /**
     * background is the scene's background index, matching a position in SCENES.
     */
    private int channel, room, background;
    /**
     * These four flags come from the latest scene and decide the ready button's label and the
     * entries of the room menu.
     */
    private boolean standard, owner, selfReady, canSelectRole;
    private boolean canChangeScene;
    private int selfTeam, selectedBattleMap;
    /**
     * Loaded once from the assets in onCreate; their ids are also announced to the server through
     * wire.battleMaps.
     */
    private List<BattleMaps.Choice> trialMaps;

    private LinearLayout body, headingBar, compose, roomList, chatLines, side, roomContent;
    private AlertDialog rosterDialog, profileDialog;
    /**
     * rosterKey holds the JSON text of the last roster, so identical rosters are not rendered
     * again.
     */
    private String rosterKey;
    private JSONArray rosterRows;
    private FrameLayout chatControls, stageControls;
    private BubbleKey bubbleButton;
    private BattleHud battleHud;
    private View thumb;
    private ChatHistory history;
    private Typeface gothic;
    private AppearanceDocuments appearanceDocuments;
    private WebView registerPage;

    private TextView status, title;
    private EditText account, password;
    private CheckBox remember;
    private Button submit, menu;
    private Button roomReady;

    /**
     * Kept as one instance so that removeCallbacks(polling) can cancel exactly the pending poll.
     */
    private final Runnable polling = this::poll;
    private final TreeMap<Long, String> chat = new TreeMap<>();

    /**
     * Last known story profile: relation, notes, and what each of the two actors calls the player.
     * The profile form is prefilled from these.
     */
    private String relationText = "", notes = "", lAddressText = "", lightAddressText = "";
    /**
     * True between onResume and onPause; it gates polling, sounds, battle audio and the settlement
     * dialog.
     */
    private boolean foreground;
    private PlayPreferences preferences;
    private PlaySettings settingsEditor;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restoring the key stops a settlement that was already shown from popping up again after
        // the activity is recreated.
        if (saved != null) shownSettlement = saved.getString("shownSettlement", "");
        // When an appearance file is imported, any open settings editor is closed first, then the
        // imported profile is saved and applied to the current screen.
        appearanceDocuments = new AppearanceDocuments(this, saved, profile -> {
            if (settingsEditor != null) settingsEditor.dismiss();
            profile.saveAppearance(this);
            applyPlayPreferences();
        });
        preferences = new PlayPreferences(this);
        music = new SceneMusic(this);
        music.volume(preferences.music);
        setRequestedOrientation(preferences.requestedOrientation());
        TestLog.start(this);
        getWindow().setStatusBarColor(-15259085);
        getWindow().setNavigationBarColor(-15259085);
        wire = getIntent().hasExtra("gateway") ? new WireClient(getIntent().getStringExtra("gateway")) : new WireClient();
        // The ids are joined with commas; for example, maps with ids 3 and 5 give "3,5".
        trialMaps = BattleMaps.available(getAssets());
        StringJoiner battleMaps = new StringJoiner(",");
        for (BattleMaps.Choice choice : trialMaps) battleMaps.add(Integer.toString(choice.id));
        wire.battleMaps = battleMaps.toString();
        // Every request adds one to a per-operation request counter and its elapsed milliseconds;
        // a status outside 200–299 is also logged as its own event, such as
        // "net.<operation>.http_500".
        wire.observe((operation, status, milliseconds) -> {
            TestLog.metric("net." + operation + ".requests", 1L);
            TestLog.metric("net." + operation + ".elapsed_ms", milliseconds);
            if (status < 200 || status >= 300) TestLog.event("net." + operation + ".http_" + status);
        });
        art = new GameArt(this);
        playerNames = new PlayerNames(this);
        sounds = new GameSounds(getAssets());
        motion = new RoomMotion(wire, roomNetwork, ui, new RoomMotion.Listener() {
            @Override public void scene(JSONObject scene) {
                // Scenes are ignored outside a room, where no stage exists.
                if (stage == null) return;
                standard = scene.optBoolean("standard");
                selectedBattleMap = scene.optInt("map_id");
                // The player owns the room when its own seat number equals owner_seat.
                owner = scene.optInt("self") == scene.optInt("owner_seat");
                // Ready and team are reset before the actor scan, so a scene without the player's
                // own actor shows not-ready and team 0.
                selfReady = false; selfTeam = 0;
                JSONArray actors = scene.optJSONArray("actors");
                for (int i = 0; actors != null && i < actors.length(); i++) {
                    JSONObject actor = actors.optJSONObject(i);
                    if (actor != null && actor.optInt("seat") == scene.optInt("self")) {
                        selfReady = actor.optBoolean("ready");
                        selfTeam = actor.optInt("team");
                    }
                }
                roomReady.setVisibility(standard ? View.VISIBLE : View.GONE);
                // The owner always sees "start"; everyone else sees a toggle between readying and
                // cancelling. The label is only set when it changes, because a scene arrives for
                // every update.
                String readyText = owner ? "开始" : (selfReady ? "取消准备" : "准备");
                if (!TextUtils.equals(roomReady.getText(), readyText)) roomReady.setText(readyText);
                stage.showScene(scene);
                JSONObject battle = scene.optJSONObject("battle");
                if (battleHud != null) battleHud.update(battle);
                // Battle sound cues play only while the activity is in the foreground.
                if (foreground && battle != null) battleAudio.frame(
                    battle, SystemClock.elapsedRealtime(), MainActivity.this::playBattleCue);
                JSONObject result = scene.optJSONObject("settlement");
                // A settlement counts only for the current room and a positive game id. Its key
                // joins channel, room and game, so channel 1, room 4, game 12 gives "1/4/12". Each
                // key is shown once, with its settlement sound.
                if (result != null && result.optInt("room") == room && result.optLong("game") > 0) {
                    String key = channel + "/" + room + "/" + result.optLong("game");
                    if (foreground && !key.equals(shownSettlement)) {
                        battleAudio.settlement(result, SystemClock.elapsedRealtime(),
                            MainActivity.this::playBattleCue);
                        shownSettlement = key; BattleHud.showResult(MainActivity.this, result);
                    }
                }
                thumb.setVisibility(scene.optBoolean("movable") ? View.VISIBLE : View.INVISIBLE);
                background = scene.optInt("background");
                canChangeScene = scene.optBoolean("can_change");
                canSelectRole = scene.optBoolean("can_select_role");
                // A chat room whose background is 7 plays the western-wedding track; everything
                // else starts with M10, and the battle map's own music replaces it once a battle
                // is running.
                String song = scene.optBoolean("chat") && background == 7 ? "weddingWest" : "M10";
                bubbleButton.setVisibility(scene.optBoolean("can_bubble") ? View.VISIBLE : View.GONE);
                String sceneName = scene.optString("name");
                // In a standard room or during a battle, the title uses the label of the trial
                // map: the selected map before the battle, the battle's map during it.
                if (standard || battle != null) {
                    int mapId = battle == null ? selectedBattleMap : battle.optInt("map");
                    for (BattleMaps.Choice choice : trialMaps) {
                        if (choice.id == mapId) {
                            sceneName = choice.label;
                            if (battle != null) song = choice.music;
                            break;
                        }
                    }
                }
                music.scene(song);
                // For example, room 4 with a scene name gives "房间 4 · <name>"; an empty name
                // leaves just "房间 4".
                String roomTitle = "房间 " + room + (sceneName.isEmpty() ? "" : " · " + sceneName);
                if (!TextUtils.equals(title.getText(), roomTitle)) title.setText(roomTitle);
            }
            @Override public void error(String text) {
                // Room errors are shown only in the foreground and only inside a room.
                if (!foreground) return;
                if (room != 0) notice(text);
            }
            @Override public void previewBubble(
                String bubbleId,
                long seat, int cellX, int cellY, long targetEpoch
            ) {
                if (stage != null) stage.previewBubble(bubbleId, seat, cellX, cellY, targetEpoch);
            }
            @Override public void cancelBubblePreview(String bubbleId, long epoch) {
                if (stage != null) stage.cancelBubblePreview(bubbleId, epoch);
            }
        });
        shelf = new AccountShelf(this);
        // If the title font cannot be loaded from the assets, the system serif face is used.
        try { gothic = Typeface.createFromAsset(getAssets(), "title.ttf"); }
        catch (RuntimeException ignored) { gothic = Typeface.SERIF; }
        screen = "opening";
        View opening = new Aero.Opening(this);
        setContentView(opening);
        opening.setOnClickListener(v -> loginScreen());
        // The splash advances by itself after 2.4 seconds unless a tap already moved on; the
        // screen check stops loginScreen from running twice.
        ui.postDelayed(() -> { if (screen.equals("opening")) loginScreen(); }, 2400);
    }
    /**
     * schedule(0) polls at once if the lobby is showing, picking up whatever changed while the
     * activity was paused.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; motion.visible(true); music.visible(true); schedule(0); }
    @Override protected void onPause() {
        // Pausing stops the battle audio, frees the stage artwork, hides motion and music, and
        // cancels the pending poll, so nothing runs in the background.
        foreground = false; battleAudio.pause();
        if (stage != null) stage.release();
        motion.visible(false); music.visible(false); ui.removeCallbacks(polling); super.onPause();
    }
    @Override protected void onDestroy() {
        // Bumping the session makes any reply still queued on the main thread drop itself, and
        // clearing the handler cancels polls and delayed steps before the executors are shut down.
        session++; ui.removeCallbacksAndMessages(null);
        if (registerPage != null) registerPage.destroy();
        motion.enter(0); wire.close();
        network.shutdownNow(); roomNetwork.shutdownNow(); art.roomLoader.shutdownNow(); sounds.close(); music.close();
        super.onDestroy();
    }
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Previews and stage artwork are trimmed only at RUNNING_LOW or stronger levels; UI_HIDDEN
        // alone leaves them alone.
        if (level < TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_UI_HIDDEN) return;
        if (art != null) art.trimPreviews();
        if (stage != null) stage.trimArtwork();
    }

    void exportTestLog() { TestLog.choose(this); }
    void exportAppearance(PlayPreferences preferences) { appearanceDocuments.export(preferences); }
    void importAppearance() { appearanceDocuments.open(); }

    /**
     * The settlement key is stored with the appearance documents' state, so a recreated activity
     * knows which result it has already shown.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); appearanceDocuments.saveState(state);
        state.putString("shownSettlement", shownSettlement);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A result goes to the appearance documents first; only one they do not claim is passed on
        // to the test log.
        if (!appearanceDocuments.selected(request, result, data)) TestLog.selected(request, result, data);
    }

    private int dp(float value) { return Aero.dp(this, value); }
    private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout h = new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); return h; }
    private void pad(View view, int x, int y) { view.setPadding(dp(x), dp(y), dp(x), dp(y)); }
    private TextView text(String value, float size, int colour) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(colour); return t; }
    private void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    private void weight(LinearLayout parent, View child) { parent.addView(child, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }

    /**
     * Primary buttons get the glass background and white text; others use the theme's ripple. On
     * the channel and lobby screens the button is tagged so that repaint() can recolour it later
     * with the play colours.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(label);
        b.setTextSize(15);
        b.setTextColor(primary
            ? Color.WHITE
            : -15441557);
        b.setMinHeight(dp(44));
        b.setMinimumHeight(dp(44));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        pad(b, 11, 4);
        b.setStateListAnimator(null);
        if (primary) {
            b.setBackground(Aero.glass(this, -12951447, -15257799, -13084317, 5));
        } else {
            TypedValue ripple = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            b.setBackgroundResource(ripple.resourceId);
        }
        // The system click sound is off; the click listener plays its own tap sound.
        b.setSoundEffectsEnabled(false);
        if (online()) { b.setTag("play_button"); paintPlayButton(b); }
        b.setOnClickListener(view -> { playTap(); action.run(); });
        return b;
    }

    /**
     * The tap sound follows the system sound-effects setting, which counts as on when it is
     * missing.
     */
    private void playTap() {
        if (Settings.System.getInt(getContentResolver(),
            Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0) sounds.play("tap");
    }

    private void playRoomBurst() {
        if (foreground && sounds.play("room_burst")) TestLog.metric("room_fx.sound", 1L);
    }

    private void playBattleCue(String key) {
        if (foreground && sounds.play(key)) TestLog.metric("battle_sfx." + key, 1L);
    }

    /**
     * Builds a single-line input limited to max characters. Password variations are masked and
     * left out of saved view state.
     */
    private EditText field(String hint, int type, int max) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true); edit.setInputType(type); edit.setTextSize(16); edit.setTextColor(-15259085);
        if ((type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            // Keep password values out of Android's field-level state restoration.
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            edit.setSaveEnabled(false);
        }
        edit.setHint(hint); edit.setHintTextColor(-10389632);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        edit.setMinHeight(dp(44)); pad(edit, 12, 6);
        edit.setBackground(Aero.glass(this, -393988, -1905171, -7099728, 5));
        return edit;
    }

    private void divider(LinearLayout parent) {
        View v = new View(this); v.setBackgroundColor(-4798003); parent.addView(v,
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
    }

    private void keyboardOff() {
        View focus = getCurrentFocus();
        if (focus != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Does nothing before a status view exists or when the text would not change.
     */
    private void notice(String value) {
        if (status != null && !TextUtils.equals(status.getText(), value)) status.setText(value);
    }

    /**
     * Rebuilds the login form from scratch. It clears menu and replaces status, so later notices
     * show on this form.
     */
    private void loginScreen() {
        music.scene("M09");
        menu = null;
        screen = "login";
        LoginWall.Host host = new LoginWall.Host(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        host.addView(scroll);
        LinearLayout page = col();
        // The starting gravity comes from the configuration; the layout listener below corrects it
        // from the real size once the view has been measured.
        page.setGravity(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pad(page, 16, 16); page.setFocusableInTouchMode(true); scroll.addView(page);
        LinearLayout card = col();
        card.setBackground(Aero.glass(this, -1379598, -3351328, -8677986, 12));
        card.setClipToOutline(true); card.setElevation(dp(7));
        page.addView(card, new LinearLayout.LayoutParams(Math.min(dp(412),
            getResources().getDisplayMetrics().widthPixels - dp(32)),
            ViewGroup.LayoutParams.WRAP_CONTENT));
        host.setForm(card);
        // Posted, so that the gravity and width changes happen after the current layout pass
        // rather than inside it.
        host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, ore, ob) -> host.post(() -> {
            // Landscape here means wider than tall and wider than 540dp. In landscape the card
            // takes at most half the width, otherwise the full width less 32dp, and never more
            // than 412dp. For example, at a width of 1000px in landscape the card is min(412dp,
            // 500px) wide.
            boolean landscape = r - l > b - t && r - l > dp(540);
            int gravity = landscape ? Gravity.END | Gravity.CENTER_VERTICAL
                : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            if (page.getGravity() != gravity) page.setGravity(gravity);
            int width = Math.min(dp(412), landscape ? (r - l) / 2 : r - l - dp(32));
            if (width > 0 && card.getLayoutParams().width != width) {
                ViewGroup.LayoutParams p = card.getLayoutParams();
                p.width = width;
                card.setLayoutParams(p);
            }
        }));

        LinearLayout title = row();
        title.setBackground(Aero.glass(this, -11703952, -14402491, -10388351, 0));
        pad(title, 14, 6);
        weight(title, text("月露 QQ堂", 14, 0xFFFFFFFF));
        title.addView(text("V" + BuildConfig.VERSION_NAME, 12, -2693400));
        card.addView(title);

        LinearLayout body = col();
        pad(body, 22, 16);
        card.addView(body);
        TextView logo = text("Death Note", 44, -15259085); logo.setTypeface(gothic);
        logo.setGravity(Gravity.CENTER); logo.setIncludeFontPadding(false); body.addView(logo);
        TextView subtitle = text("玩家登录", 16, -12492691);
        subtitle.setGravity(Gravity.CENTER); body.addView(subtitle);
        gap(body, 12); divider(body); gap(body, 12);
        body.addView(text("游戏账号", 14, -15259085)); gap(body, 4);
        LinearLayout accountRow = row();
        weight(accountRow, account = field("输入游戏账号", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 40));
        Button accounts = button("▾", false, this::pickAccount);
        accounts.setContentDescription("选择已保存账号");
        accountRow.addView(accounts, dp(46), dp(44)); body.addView(accountRow);
        gap(body, 8); body.addView(text("密码", 14, -15259085)); gap(body, 4);
        password = field("输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128);
        password.setImeOptions(EditorInfo.IME_ACTION_GO); body.addView(password);
        password.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_GO) { signIn(); return true; }
            return false;
        });
        remember = new CheckBox(this); remember.setText("在此设备保存账号和密码");
        remember.setTextColor(-12492691); remember.setTextSize(13);
        remember.setButtonTintList(ColorStateList.valueOf(-15441557)); body.addView(remember);
        // Editing the account clears the filled-in password and the remember choice.
        account.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                password.setText(""); remember.setChecked(false);
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        // The first saved account is filled in when the form opens.
        String[] saved = shelf.names();
        if (saved.length > 0) fillAccount(saved[0]);

        submit = button("登　录", true, this::signIn);
        body.addView(submit, ViewGroup.LayoutParams.MATCH_PARENT, dp(45));
        LinearLayout links = row();
        weight(links, button("注册账号", false, this::registration));
        weight(links, button("游玩须知", false, this::terms));
        weight(links, button("设置", false, this::openSettings));
        body.addView(links);
        status = text("", 13, -8241594); status.setGravity(Gravity.CENTER); body.addView(status);
        setContentView(host);
    }

    private void fillAccount(String value) {
        // The account text goes in first: its watcher clears the password and the checkbox, and
        // the lines after it then fill them back in for the chosen account.
        account.setText(value); password.setText(shelf.password(value));
        remember.setChecked(true);
    }

    private void pickAccount() {
        String[] names = shelf.names();
        // With no saved accounts the picker is skipped and a hint is shown instead.
        if (names.length == 0) { notice("还没有保存的账号。登录前可以勾选保存。"); return; }
        new AlertDialog.Builder(this).setTitle("已保存账号")
            .setItems(names, (choice, which) -> fillAccount(names[which]))
            .setNeutralButton("移除账号", (choice, which) -> new AlertDialog.Builder(this)
                .setTitle("从此设备移除")
                .setItems(names, (inner, index) -> {
                    // Removing an account saves it with an empty password and remember off. If the
                    // form currently shows that account, its password and checkbox are cleared
                    // too.
                    try { shelf.set(names[index], "", false);
                        if (account.getText().toString().equals(names[index])) {
                            password.setText(""); remember.setChecked(false);
                        }
                        notice("已从此设备移除"); }
                    catch (Exception ignored) { notice("本机未能移除保存信息"); }
                }).show())
            .setNegativeButton("返回", null).show();
    }

    private void terms() {
        new AlertDialog.Builder(this).setTitle("游玩须知")
            .setMessage("欢迎来到月露 QQ堂。这里是为经典网游技术学习、同人创作和同好交流搭建的非商业项目。\n\n" +
                "请使用本服游戏账号，妥善保管密码。默认游戏区可与玩家交流。月露剧情区有由本地模型扮演的月和 L，进入后可设置自己的人设，邀他们同房聊天。\n\n" +
                "公开频道和房间的发言可被其他玩家看见。请尊重同好，勿发布真实隐私。共享设备可在账号下拉菜单移除保存的登录信息。")
            .setPositiveButton("知道了", null).show();
    }

    /**
     * Ignored while a request is running. The page is kept in registerPage so that
     * closeRegistration and onDestroy can destroy it.
     */
    private void registration() { if (!busy) {
        screen = "register";
        LinearLayout page = col();
        LinearLayout top = row(); top.setBackgroundColor(-1181962);
        top.addView(button("‹ 返回登录", false, this::closeRegistration));
        weight(top, text("账号注册", 18, -15259085)); page.addView(top);
        WebView web = new WebView(this);
        registerPage = web;
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning true blocks navigation, so the page can only move to https addresses
                // on the one registration host.
                return !"https".equals(uri.getScheme())
                    || !Uri.parse(WireClient.REGISTRATION_URL).getHost().equals(uri.getHost());
            }
        });
        page.addView(web, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT); setContentView(page);
        web.loadUrl(WireClient.REGISTRATION_URL);
    } }

    /**
     * The field is cleared before the login screen replaces the page, and the WebView is stopped
     * and destroyed only after it has left the screen.
     */
    private void closeRegistration() {
        WebView page = registerPage;
        registerPage = null;
        loginScreen();
        if (page != null) {
            page.stopLoading();
            page.destroy();
        }
    }

    /**
     * Sets busy, or waiting for a poll, and runs the request on the network executor. The outcome
     * is posted back to the main thread, where it is dropped if the activity has died or the
     * session has moved on since the call.
     */
    private void send(Request request, Reply reply, boolean polling) {
        int generation = session;
        if (polling) waiting = true;
        else busy = true;
        network.execute(() -> {
            JSONObject data = null;
            Exception error = null;
            try { data = request.run(); } catch (Exception e) { error = e; }
            final JSONObject result = data;
            final Exception failure = error;
            ui.post(() -> {
                if (isDestroyed() || generation != session) return;
                // The flag is cleared before reply.done, so a reply may start the next request
                // itself, as signIn does for a resumed session.
                if (polling) waiting = false; else busy = false;
                // A poll that returns after the user left the lobby is thrown away; its flag is
                // still cleared above.
                if (polling && !screen.equals("lobby")) return;
                if (failure == null) reply.done(result);
                else if (failure instanceof WireClient.Failure
                    && ((WireClient.Failure) failure).status == 401 && online()) {
                    resetLogin(); notice("会话已结束，请重新登录");
                } else {
                    // Re-enables the login button that signIn disabled, so the user can try again
                    // after an error.
                    if (screen.equals("login")) submit.setEnabled(true);
                    String message = failure.getMessage();
                    notice(message == null || message.isEmpty() ? "请求未完成，请重试" : message);
                    // While the profile dialog is open it hides the status line, so errors from
                    // user requests are repeated in a toast.
                    if (!polling && profileDialog != null && profileDialog.isShowing())
                        Toast.makeText(this, status.getText(), Toast.LENGTH_LONG).show();
                }
                // Polling resumes after 1050 ms on success or 3200 ms on failure; schedule()
                // itself skips this outside the foreground lobby.
                schedule(failure == null ? 1050 : 3200);
            });
        });
    }

    /**
     * The remember choice is read before the request goes out, so the account is stored as it was
     * when login was pressed.
     */
    private void signIn() {
        if (busy) return;
        String user = account.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) { notice("请填写游戏账号和密码"); return; }
        boolean save = remember.isChecked();
        keyboardOff(); notice("正在登录…"); submit.setEnabled(false);
        send(() -> wire.login(user, pass), data -> {
            // A failure to store the login only shows a toast; the login itself has already
            // succeeded.
            try { shelf.set(user, pass, save); }
            catch (Exception ignored) {
                Toast.makeText(this, "账号已登录，本机未能保存账号设置", Toast.LENGTH_LONG).show();
            }
            nickname = data.optString("nickname", user);
            channels = data.optJSONArray("channels");
            if (channels == null) channels = new JSONArray();
            channelsScreen();
            // For a resumed session the full state is fetched from cursor 0, and the lobby opens
            // only if the server places the player in a channel.
            if (data.optBoolean("resumed")) send(() -> wire.state(0L),
                state -> { if (state.optInt("channel") > 0) update(state); }, false);
        }, false);
    }

    private boolean online() { return screen.equals("channels") || screen.equals("lobby"); }

    /**
     * Always removes the pending poll first, so at most one poll is queued. A new one is posted
     * only in the foreground lobby with no request running.
     */
    private void schedule(long delay) {
        ui.removeCallbacks(polling);
        if (foreground && screen.equals("lobby") && !busy && !waiting) ui.postDelayed(polling, delay);
    }

    /**
     * The conditions are checked again because the runnable may fire after the state changed. The
     * cursor is copied first so the request uses the value from this moment.
     */
    private void poll() {
        if (foreground && screen.equals("lobby") && !busy && !waiting) {
            long from = cursor;
            send(() -> wire.state(from), this::update, true);
        }
    }

    /**
     * Builds the shared frame: a heading bar with the title and menu button, plus a new status
     * view that the caller must add where it belongs.
     */
    private void layout(String heading) {
        body = col(); body.setBackgroundColor(preferences.chatBg);
        setContentView(body);
        headingBar = row();
        pad(headingBar, 9, 2); headingBar.setBackgroundColor(preferences.buttonBg);
        title = text(heading, 18, preferences.buttonInk);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        weight(headingBar, title);
        menu = button("菜单 ▾", false, this::openMenu);
        menu.setContentDescription("房间功能与设置");
        headingBar.addView(menu); body.addView(headingBar,
            ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        status = text("", 13, -7781814); pad(status, 12, 1); }

    /**
     * Falls back to the generic "频道" when the id is not in the channel list.
     */
    private String channelName(int id) {
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null && id == channel.optInt("id")) return channel.optString("name");
        }
        return "频道";
    }

    private void channelsScreen() {
        // The roster cache is cleared and polling stops, because the channel list is not refreshed
        // by polling.
        closeRoster();
        screen = "channels"; music.scene("das");
        ui.removeCallbacks(polling); layout("选择频道");
        LinearLayout list = col(); pad(list, 18, 18);
        ScrollView scroll = new ScrollView(this); scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i); if (channel == null) continue;
            int id = channel.optInt("id");
            list.addView(button(channel.optString("name") + "   ›", true,
                () -> command("channel", args("channel", id))),
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
            gap(list, 12);
        }
        body.addView(status);
        body.addView(button("退出账号", false, this::logout));
    }

    /**
     * Takes alternating String keys and values; for example args("room", 4, "epoch", e) gives
     * {"room":4,"epoch":e}. A JSONException is rethrown as IllegalArgumentException.
     */
    private static JSONObject args(Object... pairs) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return object;
    }

    private void command(String action, JSONObject arguments) {
        command(action, arguments, null);
    }

    private void command(String action, JSONObject arguments, Runnable success) {
        // Only one user action at a time: a second one while busy just shows a notice.
        if (busy) { notice("正在完成上一项操作"); return; }
        ui.removeCallbacks(polling);
        // The pending poll is cancelled because this reply carries fresh state for update(). The
        // success callback runs before update(), while the current views still exist.
        send(() -> wire.action(action, arguments), data -> { if (success != null) success.run(); update(data); }, false);
    }

    /**
     * Rebuilds the lobby or room screen for the current channel and room. It releases the old
     * stage, resets the room-only flags, and tells motion which room to follow; room 0 stops room
     * motion.
     */
    private void lobbyScreen() {
        closeRoster();
        if (rolePicker != null) rolePicker.dismiss();
        if (stage != null) stage.release();
        stage = null; roomContent = null; standard = canSelectRole = canChangeScene = false;
        motion.enter(room);
        screen = "lobby"; roomsKey = ""; music.scene(room > 0 ? "M10" : "das");
        layout(room > 0 ? "房间 " + room : channelName(channel));
        members = text("", 14, preferences.chatInk); members.setSingleLine(true);
        members.setEllipsize(TextUtils.TruncateAt.END); pad(members, 12, 3);
        members.setMinHeight(dp(38)); members.setGravity(Gravity.CENTER_VERTICAL);
        members.setOnClickListener(v -> openRoster());
        body.addView(members);
        roomList = col();
        // Only the channel lobby has a room list; inside a room the stage takes its place.
        if (room == 0) {
            TextView rooms = text("房间列表", 14, preferences.chatInk); pad(rooms, 12, 2);
            body.addView(rooms);
            ScrollView roomScroll = new ScrollView(this); roomScroll.addView(roomList);
            body.addView(roomScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(110)));
        }
        divider(body);
        history = new ChatHistory(this);
        history.setBackgroundColor(preferences.chatBg);
        chatLines = col(); pad(chatLines, 12, 6); history.addView(chatLines);
        if (room > 0) {
            // The command is chosen when the button is pressed, from the latest scene: start for
            // the owner, otherwise ready or unready, always with the current motion epoch.
            roomReady = button("准备", true, () -> command(
                owner ? "start" : (selfReady ? "unready" : "ready"), args("room", room, "epoch", motion.epoch())));
            roomReady.setVisibility(View.GONE);
            // Index 1 places the ready button straight after the title and before the menu button.
            headingBar.addView(roomReady, 1);
        }
        if (room == 0) body.addView(history.panel, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        else {
            roomContent = new LinearLayout(this);
            stage = new RoomSceneView(this, art, motion, playerNames, this::playRoomBurst);
            stageControls = new FrameLayout(this);
            stageControls.setMotionEventSplittingEnabled(true);
            stageControls.addView(stage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bubbleButton = new BubbleKey(this);
            bubbleButton.setContentDescription("在脚边放糖泡");
            bubbleButton.setOnClickListener(v -> { playTap(); motion.putBubble(); });
            bubbleButton.setVisibility(View.GONE);
            // Controls are placed again only when the container's size really changes, not on
            // every layout.
            stageControls.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, ore, ob) -> {
                if (r - l != ore - ol || b - t != ob - ot) placeControls();
            });
            side = col();
            chatControls = new FrameLayout(this);
            chatControls.setMotionEventSplittingEnabled(true);
            chatControls.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, ore, ob) -> {
                if (r - l != ore - ol || b - t != ob - ot) placeControls();
            });
            thumb = stage.dockedStick();
            thumb.setVisibility(View.INVISIBLE);
            battleHud = new BattleHud(this, motion::useItem);
            configureTouch();
            body.addView(roomContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        body.addView(status);
        compose = row(); pad(compose, 8, 5);
        message = field("发消息", InputType.TYPE_CLASS_TEXT, 220);
        message.setImeOptions(EditorInfo.IME_ACTION_SEND);
        TextView emoji = new TextView(this);
        emoji.setTextSize(22); emoji.setGravity(Gravity.CENTER);
        ChatEmotes emotes = ChatEmotes.get(this);
        emoji.setText(emotes.styled("/wx")); emoji.setContentDescription("原版表情");
        emoji.setFocusable(true); emoji.setOnClickListener(v -> emotes.pick(this, message));
        compose.addView(emoji, dp(44), dp(44)); weight(compose, message);
        ImageButton sendButton = new ImageButton(this);
        sendButton.setImageResource(R.drawable.send_plane);
        sendButton.setContentDescription("发送消息"); sendButton.setColorFilter(preferences.buttonInk);
        sendButton.setBackgroundColor(preferences.buttonBg); sendButton.setOnClickListener(v -> speak());
        compose.addView(sendButton, dp(48), dp(44));
        message.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_SEND) { speak(); return true; }
            return false;
        });
        body.addView(compose);
        // Inside a room fitRoom reorganises these views for the current orientation.
        if (room > 0) fitRoom();
    }

    /**
     * Rebuilds the room layout for the current orientation. Each view is first detached from
     * whatever parent holds it, since a view that still has a parent cannot be added to another
     * one.
     */
    private void fitRoom() {
        if (roomContent == null) return;
        boolean landscape = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        stage.release();
        View[] movable = {headingBar, members, history.panel, status, compose, thumb,
            bubbleButton, battleHud, stageControls, side, chatControls, roomContent};
        for (View view : movable) {
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        body.removeAllViews();
        // In landscape, stage and side panel sit next to each other in a 1.65 to 1 ratio. In
        // portrait, heading and members go on top, then stage and side stacked 1.2 to 1.
        roomContent.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        roomContent.setPadding(landscape ? dp(8) : 0, 0, 0, 0);
        body.addView(roomContent,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (landscape) {
            roomContent.addView(stageControls, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.65f));
            roomContent.addView(side, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        } else {
            roomContent.addView(headingBar, ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            roomContent.addView(members,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            roomContent.addView(stageControls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.2f));
            roomContent.addView(side, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        if (landscape) side.addView(headingBar, ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        if (landscape) side.addView(members,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (landscape) {
            side.addView(chatControls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            chatControls.addView(history.panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            side.addView(history.panel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // In portrait the control strip is as tall as the larger of stick and bubble key plus
            // 8dp; sizes of 96 and 80 give 104dp.
            side.addView(chatControls, ViewGroup.LayoutParams.MATCH_PARENT,
                dp(Math.max(preferences.stickSize, preferences.bubbleSize) + 8));
        }
        side.addView(battleHud,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In landscape the stick sits over the stage for left-hand movement, the bubble key for right-hand.
        FrameLayout thumbPad = landscape && !preferences.rightHandMoves
            ? stageControls : chatControls;
        FrameLayout bubblePad = landscape && preferences.rightHandMoves
            ? stageControls : chatControls;
        thumbPad.addView(thumb);
        bubblePad.addView(bubbleButton);
        side.addView(status,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        side.addView(compose,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placing may be a no-op here while the parents still have zero size; the layout listeners
        // run it again once they are measured.
        placeControls();
    }

    private void addMenu(PopupMenu menu, String label, Runnable action) {
        menu.getMenu().add(label).setOnMenuItemClickListener(item -> { action.run(); return true; });
    }

    private void chooseTeam() {
        String[] names = {"红", "蓝", "黄", "绿", "粉", "橙", "紫", "灰"};
        int[] colors = {-2149332, -14591559, -13288, -11757015,
            -1881960, -814552, -7064144, -9144455};
        CharSequence[] items = new CharSequence[names.length];
        for (int i = 0; i < names.length; i++) {
            SpannableString item = new SpannableString("■　" + (char) ('A' + i) + "　" + names[i] + "队");
            item.setSpan(new ForegroundColorSpan(colors[i]), 0, 1, 0);
            items[i] = item;
        }
        new AlertDialog.Builder(this).setTitle("队伍颜色")
            .setSingleChoiceItems(items, selfTeam - 1, (dialog, which) -> {
                dialog.dismiss();
                command("team", args("room", room, "team", which + 1,
                    "epoch", motion.epoch()));
            }).show();
    }

    /**
     * The menu is built fresh each time from the current screen, room and scene flags; only the
     * settings entry appears on every screen.
     */
    private void openMenu() {
        PopupMenu popup = new PopupMenu(this, menu);
        if (screen.equals("lobby")) {
            addMenu(popup, "商城", () -> openWardrobe(false));
            addMenu(popup, "衣柜", () -> openWardrobe(true));
            if (room == 0) addMenu(popup, "创建房间", () -> new AlertDialog.Builder(this)
                .setTitle("选择房间类型").setItems(new String[]{"普通游戏房", "聊天室"},
                    (dialog, kind) -> ask("房间名称", "新房间", name -> command("create",
                        args("text", name, "chat", kind == 1)))).show());
            if (room > 0 && standard) {
                // Only the owner of a standard room can pick a trial map; the current map is
                // checked when its id is in the list.
                if (owner) addMenu(popup, "选择试玩地图", () -> {
                    String[] names = new String[trialMaps.size()]; int current = -1;
                    for (int i = 0; i < names.length; i++) {
                        BattleMaps.Choice map = trialMaps.get(i); names[i] = map.label;
                        if (map.id == selectedBattleMap) current = i;
                    }
                    new AlertDialog.Builder(this).setTitle("无道具试玩地图")
                        .setSingleChoiceItems(names, current, (dialog, choice) -> {
                            dialog.dismiss();
                            command("map", args("room", room, "epoch",
                                motion.epoch(), "map_id", trialMaps.get(choice).id));
                        }).show();
                });
                addMenu(popup, "队伍颜色", this::chooseTeam);
            }
            if (canSelectRole && room > 0) addMenu(popup, "换角色", () -> {
                // A picker that is already showing is not opened a second time. Closing it
                // schedules a poll at once.
                if (rolePicker == null || !rolePicker.isShowing())
                    rolePicker = RolePicker.open(this, wire, network, art, room,
                        motion.epoch(), () -> schedule(0));
            });
            if (canChangeScene && room > 0)
                addMenu(popup, "更换场景", () -> new AlertDialog.Builder(this)
                    .setTitle("选择聊天室场景")
                    .setSingleChoiceItems(SCENES, background, (dialog, which) -> {
                        dialog.dismiss();
                        // Picking the background that is already shown sends nothing.
                        if (which != background) motion.changeBackground(which);
                    }).setNegativeButton("取消", null).show());
            // In channel 2 the menu adds the story profile and, inside a room, invitations for the
            // two actors.
            if (channel == 2) {
                addMenu(popup, "我的人设", this::profile);
                if (room > 0) {
                    addMenu(popup, "邀请 L", () -> command("invite", args("actor", "l")));
                    addMenu(popup, "邀请月", () -> command("invite", args("actor", "light")));
                }
            }
            addMenu(popup, rosterTitle(), this::openRoster);
            addMenu(popup, room > 0 ? "离开房间" : "换频道",
                () -> { if (room > 0) command("leave", args()); else channelsScreen(); });
        }
        addMenu(popup, "游戏设置", this::openSettings);
        popup.show();
    }

    /**
     * Recolours a tagged button with the player's chosen button colours.
     */
    private void paintPlayButton(Button button) {
        button.setTextColor(preferences.buttonInk);
        button.setBackground(Aero.glass(this, preferences.buttonBg,
            preferences.buttonBg, preferences.buttonBg, 8));
    }

    /**
     * Walks the view tree and recolours only the buttons tagged as play buttons.
     */
    private void repaint(View view) {
        if (view instanceof Button && "play_button".equals(view.getTag())) paintPlayButton((Button) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) repaint(group.getChildAt(i));
        }
    }

    private void openSettings() {
        // The stage artwork is released before the settings editor opens; saving calls
        // applyPlayPreferences.
        if (stage != null) stage.release();
        settingsEditor = new PlaySettings(this, this::applyPlayPreferences);
        settingsEditor.show();
    }

    /**
     * Reloads the preferences and applies music volume and orientation right away. The colour,
     * chat and touch changes touch views that exist only on the channel and lobby screens, so
     * other screens stop after the first three steps.
     */
    private void applyPlayPreferences() {
        preferences = new PlayPreferences(this);
        music.volume(preferences.music);
        setRequestedOrientation(preferences.requestedOrientation());
        if (!online()) return;
        body.setBackgroundColor(preferences.chatBg);
        headingBar.setBackgroundColor(preferences.buttonBg);
        title.setTextColor(preferences.buttonInk);
        repaint(body);
        if (screen.equals("lobby")) {
            members.setTextColor(preferences.chatInk);
            history.setBackgroundColor(preferences.chatBg);
            for (int i = 0; i < chatLines.getChildCount(); i++) {
                TextView line = (TextView) chatLines.getChildAt(i);
                line.setTextSize(preferences.fontSp);
                // Each line is styled again from its plain text, so the sender colour is chosen
                // against the new background.
                line.setText(styledChat(line.getText().toString(), line));
                line.setTextColor(preferences.chatInk);
                line.setTypeface(preferences.typeface());
            }
            configureTouch();
            if (room > 0) fitRoom();
        }
    }

    /**
     * Does nothing outside a room, where there is no stage or bubble key.
     */
    private void configureTouch() {
        if (stage == null) return;
        stage.configureStick(preferences.fixed, preferences.stickSize, preferences.buttonBg);
        bubbleButton.appearance(preferences.bubbleIcon, preferences.bubbleColor,
            preferences.buttonBg);
        placeControls();
    }

    /**
     * The stick goes on the side named by rightHandMoves and the bubble key on the opposite side.
     */
    private void placeControls() {
        if (stage == null || thumb == null || bubbleButton == null) return;
        placeControl(thumb, preferences.rightHandMoves, preferences.stickSize,
            preferences.stickX, preferences.stickY);
        placeControl(bubbleButton, !preferences.rightHandMoves, preferences.bubbleSize,
            preferences.bubbleX, preferences.bubbleY);
    }

    /**
     * Positions a control inside its FrameLayout from a percentage pair. It returns while the
     * parent has no size yet. A right-side control is mirrored from the right edge.
     */
    private void placeControl(View view, boolean rightSide, int diameterDp, int horizontalPercent,
        int verticalPercent) {
        if (!(view.getParent() instanceof FrameLayout)) return;
        FrameLayout parent = (FrameLayout) view.getParent();
        int width = parent.getWidth(), height = parent.getHeight();
        if (width == 0 || height == 0) return;
        boolean landscape = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        // A right-side control in landscape may use the whole parent width; otherwise half of it.
        int region = landscape && rightSide ? width : width / 2;
        // The margin is 4dp, or a quarter of the smaller side when that is less, and the size
        // shrinks to fit between the margins.
        int margin = Math.min(dp(4), Math.min(region, height) / 4);
        int size = dp(diameterDp);
        size = Math.min(size, Math.min(region, height) - margin * 2);
        // Worked example at density 2: parent 400×200px, left side, so region 200 and margin 8. A
        // 60dp diameter gives 120px. At 50% across, left = 8 + round(64 × 0.5) = 40. dockedTop =
        // 80. At 100% vertical, neutralTop = 8 and topMargin = 72; at 0%, neutralTop = 8 + min(64,
        // 88) = 72 and topMargin = 8. A right-side copy would sit at 400 − 40 − 120 = 240.
        int left = margin + Math.round((region - margin * 2 - size) * horizontalPercent / 100f);
        int dockedTop = height - size;
        int neutralTop = margin + Math.round(Math.min(dockedTop - margin * 2, dp(44))
            * (100 - verticalPercent) / 100f);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size,
            Gravity.TOP | Gravity.LEFT);
        p.leftMargin = rightSide ? width - left - size : left;
        p.topMargin = dockedTop - neutralTop;
        view.setLayoutParams(p);
    }

    @Override public void onConfigurationChanged(Configuration config) {
        // fitRoom returns at once outside a room, so only the room screen reacts to rotation here.
        super.onConfigurationChanged(config); fitRoom();
    }

    private void openWardrobe(boolean owned) {
        // The wardrobe opens only once at a time. Closing it schedules an immediate poll so
        // purchases show up.
        if (wardrobe != null && wardrobe.isShowing()) return;
        wardrobe = WardrobeView.open(this, wire, network, owned, () -> schedule(0), art);
    }

    private String rosterTitle() { return room > 0 ? "房间成员" : "在线玩家"; }

    /**
     * Fetches an actor's profile card from inside the roster dialog. It does nothing while busy or
     * with no roster open.
     */
    private void openActorCard(String actor, String title) {
        if (busy) return;
        AlertDialog activeRoster = rosterDialog;
        if (activeRoster == null) return;
        int observedChannel = channel, observedRoom = room;
        send(() -> wire.action("actor_profile", args("actor", actor)), data -> {
            // Show the card only while the same roster is open in the same room.
            if (rosterDialog != activeRoster || !activeRoster.isShowing()
                || channel != observedChannel || room != observedRoom) return;
            // For the "light" actor the card's subject is L and its own side is 月; for any other
            // actor the two are swapped.
            String subject = "light".equals(actor) ? "L" : "月";
            String self = "light".equals(actor) ? "月" : "L";
            String relationStage = data.optString("stage", "");
            JSONObject scores = data.optJSONObject("scores");
            String message = (relationStage.isEmpty() ? "关系阶段待确认" : "关系阶段　" + relationStage)
                + (scores == null ? "\n\n本频道尚未启用定向好感记录。"
                    : "\n\n" + self + " → " + subject + "　" + scores.optInt("to_partner")
                        + "\n" + subject + " → " + self + "　" + scores.optInt("from_partner")
                        + "\n" + self + " → 你　" + scores.optInt("to_viewer"));
            ImageView image = new ImageView(this);
            image.setImageResource("light".equals(actor)
                ? R.drawable.profile_light : R.drawable.profile_l);
            image.setAdjustViewBounds(true);
            image.setMaxHeight((int) (getResources().getDisplayMetrics().density * 190f));
            new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setView(image).setPositiveButton("关闭", null).show();
        }, false);
    }

    /**
     * Names in the roster are links that open actor cards, so the message view gets a link
     * movement method after show() has created it.
     */
    private void openRoster() {
        if (rosterDialog != null && rosterDialog.isShowing()) return;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(rosterTitle())
            .setMessage(playerNames.roster(rosterRows, rosterTitle(), true, this::openActorCard))
            .setPositiveButton("关闭", null).create();
        // The field is cleared only if it still points at this dialog, so a newer roster is not
        // lost when an older one closes.
        dialog.setOnDismissListener(closed -> { if (rosterDialog == dialog) rosterDialog = null; });
        rosterDialog = dialog; dialog.show();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Dropping rows and key makes the next update() render the roster again, even when its content
     * is unchanged.
     */
    private void closeRoster() {
        if (rosterDialog != null) rosterDialog.dismiss();
        rosterRows = null;
        rosterKey = null;
    }

    private void updateRoster(JSONObject data) {
        // Inside a room the roster lists room members; in the channel lobby it lists online
        // players.
        JSONArray players = data.optJSONArray(room > 0 ? "members" : "online_players");
        // The JSON text is the cache key; a missing array uses "missing", so a change between
        // absent and present is still noticed.
        String key = players == null ? "missing" : players.toString();
        if (key.equals(rosterKey)) return;
        rosterKey = key;
        rosterRows = players;
        String label = rosterTitle();
        members.setText(playerNames.roster(players, label, false));
        if (rosterDialog != null) {
            rosterDialog.setMessage(playerNames.roster(players, label, true, this::openActorCard));
        }
    }

    /**
     * Applies one state reply. A change of channel or room resets cursor and chat and rebuilds the
     * lobby; then come the scene seed, profile notice, roster, room list, new chat lines, cursor
     * and profile fields, in that order.
     */
    private void update(JSONObject data) {
        int nextChannel = data.optInt("channel"), nextRoom = data.optInt("room");
        boolean route = nextChannel != channel || nextRoom != room;
        if (route) { cursor = 0; chat.clear(); }
        channel = nextChannel; room = nextRoom;
        boolean rebuilt = !screen.equals("lobby") || route;
        if (rebuilt) lobbyScreen();
        motion.seed(data.optJSONObject("scene"));
        boolean requiredProfile = data.optBoolean("profile_required", false);
        // The profile form opens when a profile becomes required, or again after moving to another
        // channel or room while it is still required.
        boolean promptProfile = requiredProfile && (!needsProfile || route);
        needsProfile = requiredProfile;
        notice(requiredProfile ? "进入剧情频道前，请先保存人设" : "");
        updateRoster(data);
        JSONArray rooms = data.optJSONArray("rooms"); String roomsJson = rooms == null
            ? "[]" : rooms.toString();
        // The room list is redrawn only in the channel lobby and only when the rooms' JSON text
        // has changed.
        if (room == 0 && !roomsJson.equals(roomsKey)) {
            roomsKey = roomsJson; roomList.removeAllViews();
            if (rooms == null || rooms.length() == 0) {
                TextView empty = text("暂无房间，可以创建一个。", 14, preferences.chatInk); pad(empty, 14, 6);
                roomList.addView(empty);
            }
            for (int i = 0; rooms != null && i < rooms.length(); i++) {
                JSONObject item = rooms.optJSONObject(i); if (item == null) continue;
                final int id = item.optInt("id");
                roomList.addView(button(item.optString("name") + "  ·  " + id
                    + (item.optBoolean("locked") ? "　🔒" : ""), false, () -> {
                        // A locked room asks for a password first and joins with it.
                        if (item.optBoolean("locked")) ask("房间密码", "", pass ->
                            command("join", args("room", id, "password", pass)));
                        else command("join", args("room", id));
                    }));
            }
        }
        JSONArray lines = data.optJSONArray("messages"); boolean changed = false;
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject item = lines.optJSONObject(i); if (item == null) continue;
            long id = item.optLong("id");
            String line = item.optString("from") + "　" + item.optString("text");
            // put returns the previous text, so a line counts as changed when its id is new or its
            // text differs; ids of 0 or less are skipped.
            if (id > 0 && !line.equals(chat.put(id, line))) changed = true;
        }
        while (chat.size() > 120) chat.pollFirstEntry();
        // Redrawn when lines changed, or when the screen was just rebuilt with an empty chat
        // container.
        if (changed || rebuilt) refreshChatLines();
        // The cursor never goes backwards: a reply without one, read as 0, leaves a cursor of 50
        // at 50.
        cursor = Math.max(cursor, data.optLong("cursor", 0));
        JSONObject profile = data.optJSONObject("profile");
        if (profile != null) {
            relationText = profile.optString("relation"); notes = profile.optString("notes");
            lAddressText = profile.optString("l_address"); lightAddressText = profile.optString("light_address");
        }
        // The form opens last, after the profile fields above have been filled from this reply.
        if (promptProfile) profile();
    }

    /**
     * Brings the chat views in line with the chat map. Views whose id has been trimmed away are
     * removed first; then, walking the map in id order, a new view is inserted wherever the tag at
     * that position does not match.
     */
    private void refreshChatLines() {
        // The visible line is noted before any views change, so the history can keep the reader's
        // place.
        history.rememberVisibleLine(chatLines);
        for (int i = chatLines.getChildCount() - 1; i >= 0; i--) {
            if (!chat.containsKey(chatLines.getChildAt(i).getTag())) chatLines.removeViewAt(i);
        }
        int index = 0;
        for (Map.Entry<Long, String> line : chat.entrySet()) {
            TextView view = (TextView) chatLines.getChildAt(index);
            if (view == null || !line.getKey().equals(view.getTag())) {
                view = text("", preferences.fontSp, preferences.chatInk);
                view.setTag(line.getKey()); view.setTypeface(preferences.typeface());
                view.setTextIsSelectable(true); pad(view, 1, 3);
                chatLines.addView(view, index);
            }
            // Only lines whose text changed are styled again.
            if (!TextUtils.equals(view.getText(), line.getValue()))
                view.setText(styledChat(line.getValue(), view));
            index++;
        }
        history.requestLayout();
    }

    /**
     * The ideographic space separates sender from text. Without one, or with nothing before it,
     * the whole line is styled only for emotes.
     */
    private CharSequence styledChat(String value, TextView view) {
        int separator = value.indexOf('　');
        if (separator <= 0) return ChatEmotes.get(this).styled(value, view);
        SpannableString result = new SpannableString(value);
        ChatEmotes.get(this).apply(result, separator + 1, view);
        // The sender name takes the first candidate colour with enough contrast against the chat background.
        int[] colours = {preferences.buttonBg, -14134900, -8175521, -5777153,
            -12318, Color.BLACK, Color.WHITE};
        double bg = Color.luminance(preferences.chatBg);
        for (int colour : colours) {
            double fg = Color.luminance(colour);
            // A colour is taken when the contrast ratio (lighter + 0.05) / (darker + 0.05) is at
            // least 4.5 and it differs from the body ink. For example, luminances of 0.9 and 0.1
            // give 0.95 / 0.15 ≈ 6.3, which passes. If no candidate passes, the name keeps the ink
            // colour and is only bolded.
            if (colour != preferences.chatInk && (Math.max(bg, fg) + .05) / (Math.min(bg, fg) + .05) >= 4.5) {
                result.setSpan(new ForegroundColorSpan(colour), 0, separator, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
        }
        result.setSpan(new StyleSpan(Typeface.BOLD), 0, separator, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    private void speak() {
        String value = message.getText().toString().trim();
        if (value.isEmpty()) return;
        // The field is captured now, and it is cleared only if it still holds the sent text, so
        // anything typed while sending is kept.
        EditText target = message;
        command("say", args("text", value), () -> {
            if (target.getText().toString().trim().equals(value)) target.setText("");
        });
    }

    /**
     * The hint argument becomes the field's hint, so the field starts empty. The trimmed text is
     * passed on only when the user confirms.
     */
    private void ask(String prompt, String hint, Entered callback) {
        EditText edit = field(hint, InputType.TYPE_CLASS_TEXT, 48);
        new AlertDialog.Builder(this).setTitle(prompt).setView(edit)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", (dialog, which) -> callback.accept(edit.getText().toString().trim())).show();
    }

    /**
     * Opens the story profile form, filled from the last known profile; only one can be open at a
     * time.
     */
    private void profile() {
        if (profileDialog != null && profileDialog.isShowing()) return;
        LinearLayout form = col(); pad(form, 16, 6);
        EditText relation = field("例如：经常组排的网友", InputType.TYPE_CLASS_TEXT, 40);
        EditText noteField = field("补充说明（选填）", InputType.TYPE_CLASS_TEXT, 100);
        EditText lAddress = field("L 对你的称呼（选填）", InputType.TYPE_CLASS_TEXT, 20);
        EditText lightAddress = field("月对你的称呼（选填）", InputType.TYPE_CLASS_TEXT, 20);
        relation.setText(relationText); noteField.setText(notes);
        lAddress.setText(lAddressText); lightAddress.setText(lightAddressText);
        Runnable pick = () -> {
            String[] templates = {"初次见面的网友", "经常组排的网友", "过去的同事", "现实中的好友", "华米之家的家人"};
            new AlertDialog.Builder(this).setTitle("选择关系模板")
                .setItems(templates, (dialog, which) -> relation.setText(templates[which])).show();
        };
        form.addView(button("选一个关系模板", false, pick));
        for (EditText edit : new EditText[]{relation, noteField, lAddress, lightAddress}) { form.addView(edit); gap(form, 6); }
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("我的剧情人设")
            .setView(scroll).setNegativeButton("稍后", null).setPositiveButton("保存", null).create();
        profileDialog = dialog;
        dialog.setOnDismissListener(closed -> { if (profileDialog == dialog) profileDialog = null; });
        dialog.show();
        // The save button's listener is replaced after show(), so a failed check keeps the dialog
        // open. It closes only once the profile command succeeds, and the local fields are updated
        // at the same moment.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
            String value = relation.getText().toString().trim();
            if (value.isEmpty()) { relation.setError("请填写和月、L 的关系"); return; }
            String savedNotes = noteField.getText().toString();
            String savedL = lAddress.getText().toString();
            String savedLight = lightAddress.getText().toString();
            command("profile", args("relation", value, "notes", savedNotes,
                "l_address", savedL, "light_address", savedLight), () -> {
                    relationText = value; notes = savedNotes;
                    lAddressText = savedL; lightAddressText = savedLight;
                    dialog.dismiss();
                    Toast.makeText(this,
                        "人设已保存，可在「我的人设」修改。游玩愉快！",
                        Toast.LENGTH_LONG).show();
                });
        });
    }

    /**
     * Drops all signed-in state and returns to login. Bumping the session makes in-flight replies
     * drop themselves, and the dialogs tied to the old session are closed.
     */
    private void resetLogin() {
        closeRoster();
        motion.enter(0);
        roomContent = null; stage = null;
        if (wardrobe != null) wardrobe.dismiss();
        if (rolePicker != null) rolePicker.dismiss();
        session++; needsProfile = false; busy = waiting = false; room = channel = 0; cursor = 0;
        chat.clear(); lightAddressText = lAddressText = notes = relationText = "";
        if (profileDialog != null) profileDialog.dismiss();
        loginScreen();
    }

    private void logout() {
        if (busy) return;
        ui.removeCallbacks(polling);
        // Polling stops first, and the local state is reset only after the server call has
        // succeeded.
        send(() -> { wire.logout(); return new JSONObject(); }, data -> resetLogin(), false);
    }

    /**
     * Back steps up one level: registration to login, room to lobby through a leave command, lobby
     * to channels, and channels to a sign-out prompt.
     */
    @Override public void onBackPressed() {
        if (screen.equals("register")) closeRegistration();
        else if (screen.equals("lobby")) { if (room > 0) command("leave", args()); else channelsScreen(); }
        else if (screen.equals("channels")) new AlertDialog.Builder(this).setMessage("退出当前账号？")
            .setPositiveButton("退出", (dialog, which) -> logout()).setNegativeButton("取消", null).show();
        else super.onBackPressed();
    }
}
