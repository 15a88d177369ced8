/*
 * Rules of the battle audio cursor: each cue plays at most once per game in seq order, cues after
 * a gap or a pause move the cursor silently, only an early join announces, and settlement ends the
 * game's stream.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class BattleAudioCursorTest {
    private final List<String> played = new ArrayList<>();

    private static JSONObject doc(long game, Long elapsed, Object... cues) throws JSONException {
        JSONObject document = new JSONObject().put("game", game);
        if (elapsed != null) document.put("elapsed_ms", elapsed);
        JSONArray audio = new JSONArray();
        for (int i = 0; i < cues.length; i += 2) {
            JSONObject cue = new JSONObject().put("cue", cues[i + 1]);
            if (cues[i] != null) cue.put("seq", cues[i]);
            audio.put(cue);
        }
        return document.put("audio", audio);
    }

    @Test public void cuesPlayOnceAndGapsSkipSilently() throws JSONException {
        BattleAudioCursor cursor = new BattleAudioCursor();
        cursor.frame(doc(7, 1000L, 1, "a", 2, "b"), 1000, played::add);
        cursor.frame(doc(7, null, 2, "b", null, "x", 3, "c"), 2000, played::add);
        assertEquals(List.of("ready", "a", "b", "c"), played);
        cursor.frame(doc(7, null, 4, "d"), 5600, played::add);      // 3600 ms gap: skipped
        cursor.frame(doc(7, null, 4, "d", 5, "e"), 9100, played::add); // 3500 ms: plays 5 only
        assertEquals(List.of("ready", "a", "b", "c", "e"), played);
        cursor.pause();
        cursor.frame(doc(7, null, 6, "f"), 9200, played::add);
        cursor.frame(doc(7, null, 7, "g"), 9300, played::add);
        assertEquals(List.of("ready", "a", "b", "c", "e", "g"), played);
        cursor.frame(doc(0, 0L, 8, "h"), 9400, played::add);       // no game id: ignored
        cursor.frame(doc(7, null, 8, "i"), 9500, played::add);
        assertEquals("i", played.get(played.size() - 1));
    }

    @Test public void lateJoinsAreSilentAndSettlementEndsTheGame() throws JSONException {
        BattleAudioCursor cursor = new BattleAudioCursor();
        cursor.frame(doc(8, 4501L, 1, "a"), 1000, played::add);
        cursor.frame(doc(9, null, 1, "b"), 1100, played::add);      // missing elapsed: old
        cursor.frame(doc(9, null, 2, "c"), 1200, played::add);
        assertEquals(List.of("c"), played);
        cursor.settlement(doc(8, null, 3, "x"), 1300, played::add); // another game: ignored
        cursor.settlement(doc(9, null, 2, "c", 3, "d"), 1300, played::add);
        cursor.frame(doc(9, null, 4, "e"), 1400, played::add);
        cursor.settlement(doc(9, null, 5, "f"), 1500, played::add);
        assertEquals(List.of("c", "d"), played);
        cursor.frame(doc(10, 4500L, 1, "g"), 1600, played::add);   // a new game starts afresh
        assertEquals(List.of("c", "d", "ready", "g"), played);
    }
}
