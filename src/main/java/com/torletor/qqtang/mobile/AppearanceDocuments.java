/*
 * Lets the user save the current appearance preferences to a JSON document, or load one back,
 * through the system document pickers. export encodes the preferences into a pending draft and
 * opens a create-document picker. open clears that draft and opens an open-document picker. The
 * host activity must pass its activity results to selected, which takes the draft, writes or reads
 * the chosen content URI on a background thread, and reports back on the UI thread. A pending
 * draft survives activity recreation only if the host calls saveState and passes that bundle to
 * the constructor.
 */
package com.torletor.qqtang.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** System document pickers for the portable, versioned JSON appearance format. */
final class AppearanceDocuments {
    /**
     * Bundle key that holds an unfinished export's encoded text across recreation.
     */
    private static final String PENDING = "draftAppearanceExport";
    /**
     * Request codes that let selected tell its own picker results apart from the host's other
     * results.
     */
    private static final int EXPORT = 20910, IMPORT = 20911;
    private final Activity activity; private final Consumer<PlayPreferences> imported;
    private String draft;

    AppearanceDocuments(Activity activity, Bundle state, Consumer<PlayPreferences> imported) {
        this.activity = activity; this.imported = imported;
        // Restoring the draft lets an export that began before recreation still be written when
        // its picker result arrives.
        draft = state == null ? null : state.getString(PENDING);
    }

    void saveState(Bundle state) { if (draft != null) state.putString(PENDING, draft); }

    // The encoded export is held only until the save picker returns.
    void export(PlayPreferences preferences) {
        draft = AppearanceScheme.encode(preferences);
        choose(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "月露QQ堂-外观方案.json"), EXPORT);
    }

    /**
     * Clearing the draft keeps stale export text from being tied to this import's result. The
     * extra MIME types widen the picker beyond application/json, and AppearanceScheme.read checks
     * the content itself.
     */
    void open() { draft = null; choose(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] {"application/json", "text/plain", "application/octet-stream"}),
            IMPORT); }

    private void choose(Intent request, int requestCode) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
        // the resolver calls in selected need.
        try { activity.startActivityForResult(request.addCategory(Intent.CATEGORY_OPENABLE), requestCode); }
        catch (ActivityNotFoundException error) { draft = null;
            message("此设备没有可用的文件选择器"); }
    }

    private void message(String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }

    boolean selected(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller that the result belongs to someone else.
        if (requestCode != EXPORT && requestCode != IMPORT) return false;
        String text = draft;
        // The draft is cleared before any check, so a cancelled or rejected pick never leaves text
        // behind for a later result.
        draft = null;
        Uri document = resultCode == android.app.Activity.RESULT_OK && data != null
                ? data.getData() : null;
        // A cancelled pick, or one with no URI, still returns true: the result was this class's
        // and there is nothing more to do.
        if (document == null) return true;
        if (!"content".equals(document.getScheme())) {
            message("请选择系统文件中的外观方案"); return true;
        }
        // The application context's resolver is used for the I/O on the background thread.
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            try {
                if (requestCode == EXPORT) {
                    // The text is null when an EXPORT result arrives with no draft, for example
                    // after a recreation that did not restore one.
                    if (text == null) throw new IOException("请重新选择导出");
                    // Mode "wt" truncates, so a shorter scheme leaves none of the file's earlier
                    // bytes behind.
                    try (OutputStream output = app.getContentResolver().openOutputStream(document, "wt")) {
                        if (output == null) throw new IOException("无法写入所选文件");
                        output.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                    activity.runOnUiThread(() -> message("外观方案已导出"));
                } else {
                    PlayPreferences preferences;
                    try (InputStream input = app.getContentResolver().openInputStream(document)) {
                        preferences = AppearanceScheme.read(app, input);
                    }
                    activity.runOnUiThread(() -> {
                        // The activity may have finished while the read ran; in that case the
                        // import is not applied.
                        if (activity.isDestroyed() || activity.isFinishing()) return;
                        imported.accept(preferences); message("外观方案已应用");
                    });
                }
            } catch (IOException | SecurityException | IllegalArgumentException error) {
                // The user sees one fixed message for each direction; the detail of the caught
                // exception is not shown.
                activity.runOnUiThread(() -> message(requestCode == IMPORT
                        ? "导入失败，请选择有效的月露外观方案" : "导出失败，请检查保存位置"));
            }
        }, "appearance-document").start();
        return true;
    }
}
