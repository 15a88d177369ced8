/*
 * Rules of reading an appearance document: strict UTF-8 under a 16 KiB cap, only known keys each
 * once with scalar values, format and version 1 or 2 with their own key sets, every field range
 * checked, and legacy positions converted for version 1.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppearanceSchemeTest {
    /**
     * The Robolectric application serves as the Context that both PlayPreferences and
     * AppearanceScheme.read are given.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads raw bytes, so a test can feed byte sequences that are not valid UTF-8.
     */
    private PlayPreferences read(byte[] bytes) throws IOException {
        return AppearanceScheme.read(context, new ByteArrayInputStream(bytes));
    }

    private PlayPreferences read(String text) throws IOException {
        return read(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the IOException message, or "accepted" when the document reads without error, so an
     * accepted document fails an assertEquals against the expected message.
     */
    private String rejection(String text) {
        try { read(text); } catch (IOException e) { return e.getMessage(); }
        return "accepted";
    }

    /** A default document with key/value pairs replaced; a null value removes the key. */
    private String with(Object... changes) throws JSONException {
        // Starts from the encoding of default preferences, so with() with no arguments gives a
        // complete, valid document.
        JSONObject root = new JSONObject(AppearanceScheme.encode(new PlayPreferences(context)));
        // Arguments come in key/value pairs, so an odd count would index past the end.
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) root.remove((String) changes[i]);
            else root.put((String) changes[i], changes[i + 1]);
        }
        return root.toString();
    }

    /**
     * A version 2 document must come back unchanged, and a version 1 document must have its stick
     * and bubble positions converted.
     */
    @Test public void versionTwoRoundTripsAndVersionOneConvertsPositions() throws Exception {
        PlayPreferences chosen = new PlayPreferences(context);
        chosen.theme = 1; chosen.font = 2; chosen.fontSp = 12; chosen.orientation = 2; chosen.fixed = true;
        chosen.rightHandMoves = true; chosen.stickSize = 144; chosen.stickX = 0; chosen.stickY = 100;
        chosen.bubbleSize = 40; chosen.bubbleX = 100; chosen.bubbleY = 0; chosen.bubbleIcon = 2;
        chosen.bubbleColor = 3; chosen.chatBg = 0xFF1A2B3C; chosen.chatInk = 0xFF000000;
        chosen.buttonBg = 0xFFFFFFFF; chosen.buttonInk = 0xFF00FF00;
        String text = AppearanceScheme.encode(chosen);
        // encode writes colours as upper-case #RRGGBB after a colon and a space.
        assertTrue(text.contains("\"chatBg\": \"#1A2B3C\""));
        // A leading byte-order mark and lower-case hex digits must still read.
        PlayPreferences back = read("\ufeff" + text.replace("#1A2B3C", "#1a2b3c"));
        assertEquals(AppearanceScheme.encode(chosen), AppearanceScheme.encode(back));

        // A version 1 document has no rightHandMoves key. Its stickX of 20 comes back as (100 -
        // 20) * 2 = 160, capped at 100, and its bubbleX of 30 as 60.
        PlayPreferences old = read(with("version", 1, "rightHandMoves", null, "stickX", 20, "bubbleX", 30));
        assertEquals(100, old.stickX);          // (100 - 20) * 2 capped
        assertEquals(60, old.bubbleX);
        assertFalse(old.rightHandMoves);
    }

    @Test public void keysVersionsAndRangesAreStrict() throws Exception {
        String unknown = "方案含未知或重复设置", shape = "方案内的设置格式不正确", range = "数值超出设置范围",
                malformed = "外观方案格式不正确", incomplete = "外观方案不完整";
        assertEquals(unknown, rejection(with("extra", 1)));
        // Adds a second "theme" key at the front of the object, so a duplicate gets the same
        // message as an unknown key.
        assertEquals(unknown, rejection(with().replaceFirst("\\{", "{\"theme\":0,")));
        assertEquals(shape, rejection(with("theme", new JSONObject())));
        // The replace relies on JSONObject.toString writing no space after the colon.
        assertEquals(shape, rejection(with().replace("\"fixed\":false", "\"fixed\":null")));
        // A fractional fontSp counts as malformed, while a string fontSp on the line after is out
        // of range.
        assertEquals(malformed, rejection(with("fontSp", 16.5)));
        assertEquals(malformed, rejection(with("version", null)));
        assertEquals(range, rejection(with("version", 3)));
        assertEquals(range, rejection(with("fontSp", "16")));
        assertEquals("外观方案版本不受支持", rejection(with("format", "other")));
        // A version 1 document that still carries the version 2 keys is rejected like one with a
        // key missing.
        assertEquals(incomplete, rejection(with("version", 1)));
        assertEquals(incomplete, rejection(with("bubbleY", null)));
        // Each row is one step past a bound. fontSp runs 12 to 32, stickSize starts at 64,
        // bubbleSize ends at 96, and the icon and colour indexes must stay below their array
        // lengths.
        Object[][] ranges = {{"theme", 3}, {"font", -1}, {"fontSp", 11}, {"fontSp", 33}, {"orientation", 3},
            {"stickSize", 63}, {"stickX", 101}, {"stickY", -1}, {"bubbleSize", 97}, {"bubbleX", -1},
            {"bubbleY", 101}, {"bubbleIcon", BubbleKey.ICONS.length}, {"bubbleColor", BubbleKey.COLORS.length}};
        // Each row is passed as a key/value pair to with(), and the key labels any failure.
        for (Object[] row : ranges) assertEquals(row[0] + "", range, rejection(with(row)));
        // Each value is either the wrong length, missing its #, or holding a non-hex digit.
        for (String colour : new String[] {"#FFF", "#FF1A2B3C", "1A2B3C", "#1A2B3G"})
            assertEquals("色值格式不正确", rejection(with("buttonInk", colour)));
        assertEquals("摇杆模式无效", rejection(with("fixed", "true")));
        assertEquals("操作手位无效", rejection(with("rightHandMoves", 1)));
    }

    @Test public void documentsAreCappedAtSixteenKibibytesOfStrictUtf8() throws Exception {
        String text = with();
        // The text is all ASCII, so padding with leading spaces to LIMIT characters makes exactly
        // LIMIT bytes.
        String padded = " ".repeat(AppearanceScheme.LIMIT - text.length()) + text;
        assertEquals(AppearanceScheme.LIMIT, padded.length());
        // The padded document is accepted at the cap and reads the default fontSp of 16; one more
        // space is rejected.
        assertEquals(16, read(padded).fontSp);
        assertEquals("方案超过 16 KiB", rejection(padded + " "));
        byte[] bytes = with("theme", 0).getBytes(StandardCharsets.UTF_8);
        // The 0xC3 overwrites a character near the end of the document.
        bytes[bytes.length - 3] = (byte) 0xC3;  // a lead byte without its continuation
        // Strict decoding surfaces as a CharacterCodingException, a subclass of IOException,
        // instead of a message.
        try { read(bytes); throw new AssertionError("accepted"); } catch (CharacterCodingException expected) { }
        // A null stream is reported with a message of its own, not a NullPointerException.
        try { AppearanceScheme.read(context, null); throw new AssertionError("accepted"); }
        catch (IOException expected) { assertEquals("无法读取文件", expected.getMessage()); }
    }
}
