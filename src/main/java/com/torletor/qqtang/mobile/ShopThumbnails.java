/*
 * Fills shop image views with 48×48 icons cut from 768×768 sprite sheets in the app assets. Each
 * id picks a sheet (id / 256) and a cell in it (id % 256, 16 per row). The work runs on one
 * background thread, and results are posted to the main thread. A generation counter lets each new
 * load or close cancel earlier work, both between sheets and just before views are updated.
 */
package com.torletor.qqtang.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ShopThumbnails {
  private final AssetManager assets;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One worker with a one-slot queue that discards the oldest waiting task. Rapid reloads
   * therefore leave at most the running job plus the newest request.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * Holds at most two decoded sheets, counted by entry rather than by bytes.
   */
  private final LruCache<Integer, Bitmap> sheets = new LruCache<>(2);
  private volatile int generation;

  ShopThumbnails(AssetManager assets) { this.assets = assets; }

  void load(Map<ImageView, Integer> request) {
    int current = ++generation;
    if (request.isEmpty() || worker.isShutdown()) return;
    worker.execute(() -> {
      Map<Integer, ArrayList<ImageView>> bySheet = new LinkedHashMap<>();
      for (Map.Entry<ImageView, Integer> entry : request.entrySet())
        bySheet.computeIfAbsent(entry.getValue() / 256, ignored -> new ArrayList<>()).add(entry.getKey());
      for (Map.Entry<Integer, ArrayList<ImageView>> group : bySheet.entrySet()) {
        if (current != generation) return;
        Bitmap figures = sheet(group.getKey());
        // A missing or wrongly sized sheet only skips its own group. The other sheets still load.
        if (figures == null) continue;
        Map<ImageView, Bitmap> frames = new LinkedHashMap<>();
        for (ImageView imageView : group.getValue()) {
          int cell = request.get(imageView) % 256;
          // Cell 37 is column 5, row 2, so it is cut from x 240, y 96.
          frames.put(imageView, Bitmap.createBitmap(figures, cell % 16 * 48, cell / 16 * 48, 48, 48));
        }
        ui.post(() -> {
          // Checked again on the main thread, because a later load may have started while the
          // frames were being cut.
          if (current == generation)
            for (Map.Entry<ImageView, Bitmap> frame : frames.entrySet()) frame.getKey().setImageBitmap(frame.getValue());
        });
      }
    });
  }

  private Bitmap sheet(int group) {
    Bitmap cached = sheets.get(group);
    if (cached != null) return cached;
    try (InputStream stream = assets.open("game-art/icons/" + group + ".webp")) {
      Bitmap decoded = BitmapFactory.decodeStream(stream);
      if (decoded == null || decoded.getWidth() != 768 || decoded.getHeight() != 768) {
        TestLog.event("shop.thumbnail_unavailable");
        return null;
      }
      sheets.put(group, decoded);
      return decoded;
    } catch (IOException error) {
      TestLog.event("shop.thumbnail_unavailable");
      return null;
    }
  }
  /**
   * generation is bumped first, so a running job and any already-posted updates skip their views.
   */
  void close() { generation++; worker.shutdownNow(); sheets.evictAll(); }
}
