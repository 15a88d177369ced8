/*
 * Builds a full-screen dialog that browses either the shop or the player's owned items one server
 * page at a time, with a text query, an optional category and a fitting room placed beside or
 * above the list. Every server call goes through request, which runs it on the network executor,
 * allows one call in flight through the busy flag, and delivers the reply on the UI thread only
 * while the dialog is still showing. reload fetches a page and stores its categories, loadout,
 * forge data and items; showItems rebuilds the rows from the stored items without a network call,
 * so try-on can refresh labels locally. Buying takes two calls: a quote that returns a token, then
 * a buy that sends only that token. Wearing, unwearing and buying all end by running the caller's
 * callback and reloading the current page.
 */
package com.torletor.qqtang.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Full-screen shop / wardrobe dialog with search, category filter, paging and a fitting room. */
final class WardrobeView {
    private final Activity activity; private final WireClient wire; private final Executor network;
    private final Runnable changed; private final GameArt art; private final ShopThumbnails thumbnails;
    private final LinearLayout root, list; private final TextView heading, balance, message, pageLabel;
    private final Button toggle, search, filter, previous, next;  private final EditText input;
    private final ScrollView scroll; private final FittingRoomView fitting; private final AlertDialog dialog;
    /**
     * child holds the most recent sub-dialog so dismissing this one can close it too; busy is set
     * while a request is in flight and blocks every other action; page is zero-based and pages is
     * the server's total.
     */
    private AlertDialog child; private boolean ownedOnly, busy; private int page, pages;
    private String query = "", category = "";
    /**
     * The last page's categories and items are kept so the category picker and showItems can work
     * without asking the server again.
     */
    private JSONArray categories = new JSONArray(), pageItems = new JSONArray();
    private JSONObject forge = new JSONObject();

    private WardrobeView(Activity activity, WireClient wire, Executor network, boolean ownedOnly,
                         Runnable changed, GameArt art) {
        this.activity = activity; this.wire = wire; this.network = network; this.ownedOnly = ownedOnly;
        this.changed = changed; this.art = art; thumbnails = new ShopThumbnails(activity.getAssets());
        root = col(); root.setBackgroundColor(0xffedf6f6); root.setPadding(dp(10), dp(5), dp(10), dp(4));
        root.setFocusableInTouchMode(true);
        LinearLayout head = row(); head.setPadding(dp(6), 0, 0, 0);
        LinearLayout headTitles = col();
        heading = label(18); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setText(ownedOnly ? "\u6211\u7684\u8863\u67dc" : "\u6e38\u620f\u5546\u57ce");
        balance = label(13); headTitles.addView(heading); headTitles.addView(balance);
        head.addView(headTitles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        toggle = button(ownedOnly ? "\u53bb\u5546\u57ce" : "\u770b\u8863\u67dc", () -> {
            // Switching between shop and wardrobe clears the query and category, so the other view
            // opens unfiltered at page 0.
            if (busy) return; this.ownedOnly = !this.ownedOnly; inputFieldReset(); reload(0);
        }); head.addView(toggle);
        Button close = button("\u5173\u95ed", this::close);
        // This replaces the busy-guarded listener that button installed, so the dialog can still
        // be closed while a request is pending.
        close.setOnClickListener(v -> close());
        head.addView(close); root.addView(head);
        LinearLayout modules = new LinearLayout(activity); fitting = new FittingRoomView(activity, art, this::showItems); LinearLayout browser = col();
        modules.addView(fitting); modules.addView(browser);
        root.addView(modules, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Wide screens put the fitting room beside the list, narrow ones above it.
        modules.addOnLayoutChangeListener((v, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left, height = bottom - top;
            // Setting layout params below triggers another layout pass; returning when the size is
            // unchanged stops that from repeating.
            if (width == oldRight - oldLeft && height == oldBottom - oldTop) return;
            // Example: 500dp wide by 300dp high counts as wide because it is past 420dp and
            // landscape; 500dp by 800dp stays narrow.
            boolean wide = width >= dp(600) || width >= dp(420) && width > height;
            modules.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // Wide: a third of the width, clamped to 162–360dp, e.g. 900dp gives 300dp. Narrow: a
            // third of the height, clamped to 76–190dp, e.g. 600dp gives 190dp.
            int size = wide ? Math.max(dp(162), Math.min(width / 3, dp(360)))
                    : Math.max(dp(76), Math.min(height / 3, dp(190)));
            fitting.setLayoutParams(new LinearLayout.LayoutParams(wide ? size : ViewGroup.LayoutParams.MATCH_PARENT,
                    wide ? ViewGroup.LayoutParams.MATCH_PARENT : size));
            browser.setLayoutParams(new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1));
        });
        LinearLayout searchRow = row();
        input = new EditText(activity); input.setSingleLine(); input.setInputType(InputType.TYPE_CLASS_TEXT);
        // An explicit tap on the field asks for the keyboard.
        input.setShowSoftInputOnFocus(true);
        input.setOnClickListener(v -> {
            input.requestFocus(); TestLog.event("shop.search_ime_requested");
            // Posted so the show request runs on a later UI-thread pass, after the focus request
            // has taken effect.
            input.post(() -> ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT));
        });
        input.setHint("\u641c\u7d22\u540d\u79f0");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        search = button("\u641c\u7d22", this::search); searchRow.addView(search);
        filter = button("\u5168\u90e8\u7c7b\u76ee", this::chooseCategory); searchRow.addView(filter);
        browser.addView(searchRow);
        input.setOnEditorActionListener((v, action, e) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false; search(); return true;
        });
        scroll = new ScrollView(activity); list = col(); scroll.addView(list);
        browser.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A polite live region, so status changes such as loading or errors are announced by
        // accessibility services.
        message = label(13); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        browser.addView(message);

        LinearLayout pager = row();
        previous = button("\u4e0a\u9875", () -> reload(page - 1));
        next = button("\u4e0b\u9875", () -> reload(page + 1));
        pageLabel = label(14); pageLabel.setGravity(Gravity.CENTER);
        pager.addView(previous); pager.addView(pageLabel,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(next);
        browser.addView(pager);

        dialog = new AlertDialog.Builder(activity).setView(root).create();
        // Releases the thumbnail loader and closes any open sub-dialog, which would otherwise
        // outlive this one.
        dialog.setOnDismissListener(d -> { thumbnails.close(); if (child != null) child.dismiss(); });
    }

    static AlertDialog open(Activity activity, WireClient wire, Executor network, boolean owned,
                            Runnable changed, GameArt art) {
        // The dialog must be showing before reload, because request does nothing unless active()
        // sees the dialog shown.
        WardrobeView v = new WardrobeView(activity, wire, network, owned, changed, art); v.dialog.show();
        Window window = v.dialog.getWindow();
        if (window != null) {
            // Let the search field use the keyboard; keep it hidden at first and resize the dialog for it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        v.reload(0);
        return v.dialog;
    }

    private void close() { dialog.dismiss(); }
    /** Clears the search text, query and category filter. */
    private void inputFieldReset() { input.setText(""); category = ""; query = ""; filter.setText("全部类目"); }
    private int dp(int v) { return Aero.dp(activity, v); }
    private LinearLayout row() { LinearLayout l = new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private LinearLayout col() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView label(int sp) { TextView t = new TextView(activity); t.setTextSize(sp); t.setTextColor(0xff172a33); return t; }
    private Button button(String text, Runnable action) {
        Button b = new Button(activity);
        b.setText(text); b.setTextSize(14); b.setMinimumWidth(0); b.setMinWidth(0);
        b.setPadding(dp(8), 0, dp(8), 0); b.setSingleLine(true);
        b.setOnClickListener(v -> { if (!busy) action.run(); }); return b;
    }
    /**
     * kv must alternate String keys and values with an even length; a JSONException from put is
     * rethrown unchecked.
     */
    private static JSONObject args(Object... kv) {
        JSONObject o = new JSONObject(); try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); } return o;
    }

    private void search() {
        if (busy) return;
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(input.getWindowToken(), 0);
        // A new or changed query always restarts at the first page.
        query = input.getText().toString().trim(); reload(0);
    }

    /**
     * Any category value not listed is shown as its raw string.
     */
    private static String categoryName(String value) {
        switch (value) {
            case "role": return "角色"; case "item": return "道具"; case "cloth": return "上衣";
            case "leg": return "下装"; case "foot": return "鞋子"; case "hair": return "发型";
            case "cap": return "帽子"; case "ear": return "耳饰"; case "eye": return "眼饰";
            case "mask": return "面饰"; case "cladorn": return "服饰"; case "kubi": return "酷比";
            case "thadorn": return "头顶装饰"; case "fhadorn": return "前发饰"; case "bhadorn": return "后发饰";
            case "mouth": return "嘴饰"; case "frame": return "边框"; case "namecardbound": return "名片边框";
            case "namecard": return "名片"; case "bg": return "背景"; case "huanying": return "幻影";
            case "fpack": return "前挂饰"; case "npack": return "背饰"; case "platform": return "平台";
            case "skill": return "技能"; case "enter": return "入场效果"; case "food": return "食品";
            case "bomb": return "糖泡"; case "card": return "卡片"; case "petcard": return "宠物卡";
            case "forge": return "合成"; case "footprint": return "脚印"; case "torletor_mod": return "【星河魔改】";
            default: return value;
        }
    }
    private void chooseCategory() {
        String[] values = new String[categories.length() + 1]; values[0] = "全部类目"; int selected = 0;
        // Entry 0 is the "all" choice, so each category sits one index later than in the array;
        // the current filter is preselected by matching its raw value.
        for (int i = 1; i < values.length; i++) { String value = categories.optString(i - 1); values[i] = categoryName(value); if (category.equals(value)) selected = i; }
        child = new AlertDialog.Builder(activity).setTitle("商品类目").setSingleChoiceItems(values, selected, (d, i) -> {
            // Choice 0 maps to the empty category, which reload treats as no filter by leaving the
            // category key out.
            d.dismiss(); category = i == 0 ? "" : categories.optString(i - 1); filter.setText(values[i]); reload(0);
        }).setNegativeButton("取消", null).show();
    }
    private void controls() {
        // Paging follows the zero-based page: on page 2 of 3, previous is enabled and next is not,
        // since 2 + 1 is not below 3.
        search.setEnabled(!busy); toggle.setEnabled(!busy); filter.setEnabled(!busy && categories.length() > 0);
        previous.setEnabled(!busy && page > 0); next.setEnabled(!busy && page + 1 < pages);
    }
    private void reload(int wanted) {
        // Negative pages are ignored; a call while busy is dropped rather than queued.
        if (busy || wanted < 0) return;
        heading.setText(ownedOnly ? "我的衣柜" : "游戏商城");
        toggle.setText(ownedOnly ? "去商城" : "看衣柜");
        list.removeAllViews(); message.setText("读取中…");
        // The category key is sent only when a filter is set.
        JSONObject payload = category.isEmpty() ? args("query", query, "page", wanted)
            : args("query", query, "page", wanted, "category", category);
        request(ownedOnly ? "wardrobe" : "shop", payload, response -> {
            page = response.optInt("page"); pages = response.optInt("pages");
            // If the result set has shrunk and the page asked for is past the end, fetch page 0
            // instead. This works because request clears busy before calling back. pages == 0
            // means no results and does not retry.
            if (pages > 0 && page >= pages) { reload(0); return; }
            balance.setText("糖币  " + response.optLong("sugar") + "     Q币  " + response.optLong("qcoins"));
            // Shown one-based: page 0 of 4 reads "1 / 4".
            pageLabel.setText(pages == 0 ? "0 / 0" : (page + 1) + " / " + pages);
            categories = response.optJSONArray("categories"); if (categories == null) categories = new JSONArray();
            // Without a loadout in the reply, the fitting room is hidden; the notice set just
            // below applies only when the list is not empty.
            JSONObject loadout = response.optJSONObject("loadout"); fitting.setVisibility(loadout == null ? View.GONE : View.VISIBLE);
            forge = response.optJSONObject("forge"); if (forge == null) forge = new JSONObject();
            fitting.read(response.optInt("role"), loadout, forge);
            pageItems = response.optJSONArray("items"); if (pageItems == null) pageItems = new JSONArray();
            // Scroll back to the top so a new page does not open at the old scroll offset.
            showItems(); scroll.scrollTo(0, 0);
            String empty = list.getChildCount() == 0 ? (ownedOnly ? "没有符合条件的装扮" : "没有找到相符的商品") : "";
            if (empty.isEmpty() && loadout == null) empty = "服务器更新后可使用试衣间";
            message.setText(empty); controls();
        });
    }

    private void showItems() {
        // A LinkedHashMap keeps the image targets in row order before they go to the thumbnail
        // loader.
        list.removeAllViews(); LinkedHashMap<ImageView, Integer> targets = new LinkedHashMap<>();
        for (int i = 0; i < pageItems.length(); i++) { JSONObject item = pageItems.optJSONObject(i);
            if (item != null) addRow(item, targets); }
        thumbnails.load(targets);
    }

    private static String itemName(JSONObject item) {
        String name = item.optString("name", "").trim();
        // A blank or missing name falls back to a label built from the item id.
        return name.isEmpty() ? "物品 " + item.optInt("item") : name;
    }
    private void addRow(JSONObject item, Map<ImageView, Integer> targets) {
        LinearLayout row = row(); row.setPadding(0, dp(6), 0, dp(6));
        int role = item.optInt("preview_role");
        // Role entries return early with only a drawn figure and text, with no try-on, wear or buy
        // buttons.
        if (role > 0) {
            // Role entries show the drawn actor instead of a thumbnail.
            row.addView(new View(activity) { @Override protected void onDraw(Canvas canvas) {
                // Fits a 78×84 drawing into the view: a 50×56 pixel view gives min(0.641, 0.667) =
                // 0.641. The figure is anchored at the bottom centre, two scaled units above the
                // edge.
                float scale = Math.min(getWidth() / 78f, getHeight() / 84f);
                art.drawActor(canvas, getWidth() / 2f, getHeight() - 2f * scale,
                        scale, role, null, 3, 0, false);
            } }, dp(50), dp(56));
            LinearLayout text = col(); text.addView(labelFor(itemName(item), 16));
            text.addView(labelFor("角色 · 可在房内切换", 12)); row.addView(text);
            list.addView(row); return;
        }
        int thumb = art.thumbnailSlot(item.optInt("item"));
        // A negative slot means there is no thumbnail, so the row has no image and the text starts
        // at the left edge.
        if (thumb >= 0) { ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(image, dp(42), dp(42)); targets.put(image, thumb); }
        LinearLayout text = col(); text.setPadding(dp(6), 0, dp(5), 0);
        TextView title = label(16); title.setText(itemName(item)); text.addView(title);
        TextView note = label(12); StringBuilder copy = new StringBuilder();
        String description = item.optString("description", "").trim();
        if (ownedOnly) {
            copy.append(item.optBoolean("equipped") ? "已穿戴"
                : item.optBoolean("collected") ? "收藏柜"
                : item.optBoolean("compatible") ? "可穿戴" : "适用于其他角色");
            copy.append("  ·  持有 ").append(item.optLong("owned"));
            String forgeCopy = art.forgeDescription(item.optInt("item"), forge);
            if (!forgeCopy.isEmpty()) copy.append("  ·  ").append(forgeCopy);
            note.setText(copy.toString());
        } else { long pack = item.optLong("quantity", 1);
            note.setText((pack > 1 ? "每份 " + pack + " 件  ·  " : "") + "糖币 " + item.optLong("sugar")
                + "  /  Q币 " + item.optLong("qcoins")); }
        // The hint is added only when a fitting-room role is set, the item is compatible and has a
        // slot, but cannot be drawn on that role.
        if (fitting.role() > 0 && item.optBoolean("compatible") && !item.optString("slot").isEmpty()
            && !art.canPreviewItem(fitting.role(), item.optInt("item"))) note.append("  ·  当前角色暂无房内试穿预览");
        text.addView(note); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        boolean isEquipped = item.optBoolean("equipped");
        // Try-on is offered for items the fitting room accepts, unless the item is already
        // equipped and unchanged there, so an equipped item shows only once it can be restored.
        if (fitting.available(item) && (!isEquipped || fitting.changed(item)))
            row.addView(button(fitting.tried(item) ? "撤销试穿" : (isEquipped ? "还原此项" : "试穿"), () -> { fitting.tryOn(item); showItems(); }));
        if (ownedOnly) {
            Button action = button(isEquipped ? "卸下" : "穿戴", () -> {
                // wear_role is sent only when the fitting room has a role; with role 0 only the
                // item id goes out.
                JSONObject payload = fitting.role() == 0
                    ? args("item", item.optInt("item"))
                    : args("item", item.optInt("item"), "wear_role", fitting.role());
                mutate(isEquipped ? "unwear" : "wear", payload);
            });
            // Collected items can never be worn or removed here; otherwise wearing needs
            // compatibility, while removing an equipped item is always allowed.
            action.setEnabled(!item.optBoolean("collected") && (isEquipped || item.optBoolean("compatible")));
            row.addView(action);
        } else row.addView(button("选购", () -> {
            String extra = item.optLong("owned") > 0 ? "已持有 " + item.optLong("owned") + " 件。" : "";
            child = new AlertDialog.Builder(activity).setTitle(itemName(item))
                .setMessage((description + "\n" + extra).trim())
                .setPositiveButton("糖币 " + item.optLong("sugar"), (d, i) -> quote(item, "sugar"))
                .setNeutralButton("Q币 " + item.optLong("qcoins"), (d, i) -> quote(item, "qcoin"))
                .setNegativeButton("取消", null).show();
        }));
        list.addView(row);
    }

    private TextView labelFor(String text, int sp) { TextView t = label(sp); t.setText(text); return t; }

    private void quote(JSONObject item, String payment) {
        request("shop_quote", args("commodity", item.optLong("commodity"), "payment", payment), q -> {
            String token = q.optString("quote", "");
            // Without a token there is nothing to confirm, so the purchase stops here and the user
            // is asked to retry.
            if (token.isEmpty()) { message.setText("未获得购买确认单，请重试"); return; }
            String currency = "qcoin".equals(q.optString("payment")) ? "Q币" : "糖币";
            child = new AlertDialog.Builder(activity).setTitle("确认购买")
                .setMessage("购买 " + q.optString("name") + " × " + q.optLong("quantity", 1)
                    + "，共 " + q.optLong("price") + " " + currency + "。")
                .setPositiveButton("确认购买", (d, i) -> mutate("shop_buy", args("quote", token)))
                .setNegativeButton("取消", null).show();
        });
    }
    /**
     * After a successful change the caller is notified first, then the same page is fetched again;
     * busy is already clear at that point, so reload runs.
     */
    private void mutate(String command, JSONObject payload) { request(command, payload, response -> { changed.run(); reload(page); }); }

    /**
     * Used both before starting a request and on return, so replies arriving after dismissal or
     * activity teardown are dropped.
     */
    private boolean active() { return dialog.isShowing() && !activity.isFinishing()
        && !activity.isDestroyed(); }
    private void request(String command, JSONObject payload, Done done) {
        if (busy || !active()) return; busy = true; controls();
        try { network.execute(() -> { try { JSONObject response = wire.action(command, payload);
            // busy is cleared before done runs, so a callback may itself start another request.
            activity.runOnUiThread(() -> { if (!active()) return; busy = false; controls(); done.accept(response); }); }
            catch (IOException e) { activity.runOnUiThread(() -> { if (!active()) return; busy = false;
                // On a network error the exception message becomes the status text, and the
                // controls are re-enabled.
                controls(); message.setText(e.getMessage()); }); } });
        } catch (RejectedExecutionException e) { busy = false; controls(); message.setText("游戏连接已关闭"); }
    }
    /**
     * Called on the UI thread only for a successful reply, and only while the dialog is still
     * active.
     */
    interface Done { void accept(JSONObject response); }
}
