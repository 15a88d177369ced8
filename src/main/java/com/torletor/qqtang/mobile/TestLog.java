/*
 * Keeps a process-wide diagnostic log of timestamped events, counters and acknowledgement latency
 * bins. It rewrites the log to a private file about two seconds after a change. Until start runs,
 * every record call is ignored. start also reads the old file on the writer thread and keeps its
 * newest run, which is appended to each snapshot under a separator. Record methods lock on the
 * class, while reads, flushes and exports share one writer thread. choose and selected let the
 * user pick a document and copy the current snapshot into it.
 */
package com.torletor.qqtang.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class TestLog {
  private static final int MAX_ROWS = 220, MAX_BYTES = 48 * 1024, PICK_DOCUMENT = 5202;
  /**
   * A key must start with a lowercase letter and be at most 48 characters of lowercase letters,
   * digits, underscore or dot. Any other name is dropped silently.
   */
  private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_.]{0,47}");
  private static final ArrayDeque<String> events = new ArrayDeque<>();
  private static final TreeMap<String, Long> metrics = new TreeMap<>();
  private static final int[] ACK_LIMITS = new int[]{100, 250, 500, 1000, 2000};
  private static final TreeMap<String, long[]> ackBands = new TreeMap<>();
  /**
   * A single thread runs the initial read, the delayed flushes and the exports in submission
   * order.
   */
  private static final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
  private static Context context;
  private static AtomicFile file;
  private static boolean dirty;
  private static String previous = "";

  static synchronized void start(Context value) {
    // Only the first call has effect, and the application context is stored instead of the
    // caller's context.
    if (context != null) return;
    context = value.getApplicationContext();
    file = new AtomicFile(new File(context.getFilesDir(), "client-test-log.txt"));
    writer.execute(() -> {
      String tail = "";
      try (InputStream input = file.openRead()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        // Reading stops before the copy would pass 48 KiB, so an oversized file is cut short.
        for (int count; (count = input.read(buffer)) != -1 && output.size() + count <= MAX_BYTES;)
          output.write(buffer, 0, count);
        String payload = output.toString("UTF-8");
        // Only the text before the old file's own previous-run marker is kept, so each file
        // carries just one earlier run.
        int cut = payload.indexOf("\n--- previous run ---");
        tail = cut < 0 ? payload : payload.substring(0, cut);
      } catch (IOException ignored) {}
      // This task is queued on the writer before any flush is scheduled, so the first write
      // already includes the earlier run.
      synchronized (TestLog.class) { previous = tail; }
    });
    event("app.start");
  }

  static synchronized void event(String name) {
    if (context == null || !KEY.matcher(name).matches()) return;
    // Once 220 events are held, the oldest is dropped.
    if (events.size() == MAX_ROWS) events.removeFirst();
    events.addLast(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT)
        .format(new Date()) + " " + name);
    schedule();
  }

  static synchronized void metric(String name, long amount) {
    if (context == null || !KEY.matcher(name).matches() || amount < 0) return;
    // At most 64 distinct counters exist. New names past that limit are ignored, while existing
    // counters keep accumulating.
    if (!metrics.containsKey(name) && metrics.size() >= 64) return;
    metrics.put(name, metrics.getOrDefault(name, 0L) + amount);
    schedule();
  }

  static synchronized void roomAck(String stream, long milliseconds) {
    if (context == null || milliseconds < 0) return;
    // The stream name becomes part of the key, so a name that breaks the key pattern records no
    // counter.
    metric("stream." + stream + ".acks", 1);
    metric("stream." + stream + ".ack_ms", milliseconds);
    if (!"move".equals(stream) && !"bubble".equals(stream) && !"pulse".equals(stream)) return;
    long[] bins = ackBands.computeIfAbsent(stream, ignored -> new long[ACK_LIMITS.length + 1]);
    int bin = 0;
    while (bin < ACK_LIMITS.length && milliseconds > ACK_LIMITS[bin]) bin++;
    bins[bin]++;
    schedule();
  }

  /**
   * Always called with the class lock held. dirty allows only one pending flush, so a burst of
   * records produces a single write.
   */
  private static void schedule() {
    if (dirty) return;
    dirty = true;
    writer.schedule(TestLog::flush, 2, TimeUnit.SECONDS);
  }

  private static synchronized String snapshot() {
    DisplayMetrics display = context.getResources().getDisplayMetrics();
    StringBuilder output = new StringBuilder()
        .append("月露QQ堂 Android ").append("V").append(BuildConfig.VERSION_NAME).append(" / ")
        .append(BuildConfig.VERSION_CODE).append('\n')
        .append("API ").append(Build.VERSION.SDK_INT).append(" / ")
        .append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append('\n')
        .append("viewport ").append(display.widthPixels).append("x")
        .append(display.heightPixels).append(" @").append(display.densityDpi).append("dpi\n");
    for (String row : events) output.append(row).append('\n');
    for (Map.Entry<String, Long> row : metrics.entrySet())
      output.append(row.getKey()).append(" = ").append(row.getValue()).append('\n');
    for (Map.Entry<String, long[]> row : ackBands.entrySet())
      output.append("stream.").append(row.getKey())
          .append(".ack_bins_ms (<=100,250,500,1000,2000,>2000) = ")
          .append(Arrays.toString(row.getValue())).append('\n');
    if (!previous.isEmpty()) output.append("\n--- previous run ---\n").append(previous);
    return output.toString();
  }

  private static void flush() {
    FileOutputStream stream = null;
    // dirty is cleared before the snapshot is taken, so records made during the write schedule
    // another flush instead of being lost.
    synchronized (TestLog.class) { dirty = false; }
    try {
      stream = file.startWrite();
      stream.write(snapshot().getBytes(StandardCharsets.UTF_8));
      file.finishWrite(stream);
    } catch (IOException error) {
      // failWrite discards the partial file, so the last complete log stays in place.
      if (stream != null) file.failWrite(stream);
    }
  }

  static void choose(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_TITLE, "月露QQ堂-测试日志-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".txt");
    try {
      activity.startActivityForResult(intent, PICK_DOCUMENT);
    } catch (ActivityNotFoundException error) {
      toast(activity, "设备没有可用的文件保存器");
    }
  }

  static void selected(int request, int result, Intent intent) {
    // Ignores other request codes, cancelled pickers and results without a URI.
    if (request != PICK_DOCUMENT || result != Activity.RESULT_OK || intent == null
        || intent.getData() == null) return;
    Uri destination = intent.getData();
    event("export.requested");
    writer.execute(() -> {
      try (OutputStream output = context.getContentResolver()
          .openOutputStream(destination, "wt")) {
        if (output == null) throw new IOException();
        output.write(snapshot().getBytes(StandardCharsets.UTF_8));
      } catch (IOException | SecurityException error) {
        toast(context, "日志保存失败，请换一个目录重试");
        return;
      }
      toast(context, "测试日志已导出");
    });
  }

  /**
   * Toasts are posted to the main thread because export results arrive on the writer thread.
   */
  private static void toast(Context target, String message) {
    new Handler(Looper.getMainLooper()).post(() ->
        Toast.makeText(target, message, Toast.LENGTH_LONG).show());
  }

  private TestLog() {}
}
