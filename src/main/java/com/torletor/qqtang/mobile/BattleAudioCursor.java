/*
 * Tracks which audio cues of the current battle have been handled. Frames and a final settlement
 * each carry a game id and an array of cues with increasing seq numbers, and each cue is taken at
 * most once per game. Cues play only when frames arrive close together, so resuming after a gap
 * moves the cursor forward silently.
 */
package com.torletor.qqtang.mobile;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Consumes one idempotent battle audio stream without racing the next transmitted frame. */
final class BattleAudioCursor {
    private long game;
    private long sequence;
    private long lastFrameAt;
    private boolean ended;

    /**
     * Zeroing lastFrameAt makes the next frame of the same game silent, because recent needs a
     * positive lastFrameAt.
     */
    void pause() { lastFrameAt = 0; }

    void frame(JSONObject document, long now, Consumer<String> playback) {
        long id = document.optLong("game");
        // Documents without a game id are ignored entirely.
        if (id == 0) return;
        boolean recent;
        if (id != game) {
            // Joining an already old battle stays silent; only an early join announces and plays cues.
            game = id; sequence = 0; ended = false;
            // A missing elapsed_ms defaults to Long.MAX_VALUE, so the battle counts as old.
            recent = document.optLong("elapsed_ms", Long.MAX_VALUE) <= 4500;
            if (recent)
                playback.accept("ready");
        } else {
            // Once settlement has run, no further frames of that game are consumed.
            if (ended) return;
            // Frames at 1000 and 4600 ms are 3600 apart, so cues in the second frame are skipped
            // but still move the sequence forward.
            recent = lastFrameAt > 0 && now - lastFrameAt <= 3500;
        }
        consume(document.optJSONArray("audio"), recent, playback);
        lastFrameAt = now;
    }

    void settlement(JSONObject document, long now, Consumer<String> playback) {
        if (ended || document.optLong("game") != game) return;
        consume(document.optJSONArray("audio"), lastFrameAt > 0
                && now - lastFrameAt <= 3500, playback);
        ended = true;
    }

    private void consume(JSONArray cues, boolean audible, Consumer<String> playback) {
        for (int i = 0; cues != null && i < cues.length(); i++) {
            JSONObject item = cues.optJSONObject(i);
            if (item == null) continue;
            long value = item.optLong("seq");
            // A cue whose seq is at or below the last one is a repeat; a missing seq reads 0 and
            // is always skipped.
            if (value <= sequence) continue;
            sequence = value;
            if (audible) playback.accept(item.optString("cue"));
        }
    }
}
