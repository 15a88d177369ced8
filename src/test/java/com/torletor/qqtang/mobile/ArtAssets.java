/*
 * Test helper: serves a test's own game-art indexes to GameArt through a real AssetManager over a
 * temporary zip, with each named layer holding a copy of the app's body101 placeholder atlas.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

final class ArtAssets {
    private ArtAssets() {}

    /** indexes maps "manifest", "effects", "forge" and "atlas-bytes" to their documents. */
    static Context context(JSONObject indexes, String... layers) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] atlas;
        try (InputStream input = app.getAssets().open("game-art/layers/body101.atlas")) { atlas = input.readAllBytes(); }
        File zip = File.createTempFile("game-art", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"manifest", "effects", "forge", "atlas-bytes"}) {
                output.putNextEntry(new ZipEntry("assets/game-art/" + name + ".json"));
                output.write(indexes.getJSONObject(name).toString().getBytes(StandardCharsets.UTF_8));
            }
            for (String layer : layers) {
                output.putNextEntry(new ZipEntry("assets/game-art/layers/" + layer + ".atlas"));
                output.write(atlas);
            }
        }
        // The no-argument constructor and addAssetPath are framework members hidden from the SDK.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    /** Parses a document written with single quotes for readability. */
    static JSONObject json(String text) throws Exception { return new JSONObject(text.replace('\'', '"')); }
}
