/*
 * Converts PlayPreferences to and from a versioned JSON document. encode writes every field, with
 * colors as #RRGGBB strings, under a fixed format tag and version 2. read caps the input at LIMIT
 * bytes and decodes strict UTF-8. It then parses with a non-lenient streaming reader, using a
 * freshly encoded default model as the list of allowed keys, so unknown keys, repeated keys and
 * non-scalar values are rejected. Finally it checks format, version and completeness, range-checks
 * each field into a new PlayPreferences, and turns every parse failure into IOException so callers
 * handle one exception type.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict, bounded JSON exchange for the complete portable appearance preference model. */
final class AppearanceScheme {
    /**
     * Largest accepted document, 16384 bytes; it is checked while reading, so an oversized stream
     * is rejected before it is fully buffered.
     */
    static final int LIMIT = 16 * 1024;
    private static final String FORMAT = "torletor.qqtang.appearance";

    static String rgb(int color) {
        // Drops the alpha byte and prints the low 24 bits as six uppercase hex digits, so
        // 0xFF1A2B3C becomes "#1A2B3C".
        return String.format(Locale.ROOT, "#%06X", color & 0xffffff);
    }

    static String encode(PlayPreferences p) {
        try {
            // Only version 2 is ever written; read still accepts version 1.
            JSONObject root = new JSONObject().put("format", FORMAT).put("version", 2);
            root.put("theme", p.theme).put("font", p.font).put("fontSp", p.fontSp)
                    .put("orientation", p.orientation);
            root.put("chatBg", rgb(p.chatBg)).put("chatInk", rgb(p.chatInk))
                    .put("buttonBg", rgb(p.buttonBg)).put("buttonInk", rgb(p.buttonInk));
            root.put("fixed", p.fixed).put("rightHandMoves", p.rightHandMoves)
                    .put("stickSize", p.stickSize).put("stickX", p.stickX).put("stickY", p.stickY);
            root.put("bubbleSize", p.bubbleSize).put("bubbleX", p.bubbleX).put("bubbleY", p.bubbleY);
            root.put("bubbleIcon", p.bubbleIcon).put("bubbleColor", p.bubbleColor);
            // toString(2) indents by two spaces, and the trailing newline ends the file with a
            // line break.
            return root.toString(2) + '\n';
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    static PlayPreferences read(Context context, InputStream input) throws IOException {
        // A resolver that cannot open the document yields a null stream, which is reported here as
        // a read failure.
        if (input == null) throw new IOException("无法读取文件");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The size is checked before each write, so no more than LIMIT bytes are ever held:
            // exactly 16384 bytes pass, 16385 fail.
            if (bytes.size() + read > LIMIT) throw new IOException("方案超过 16 KiB");
            bytes.write(buffer, 0, read);
        }
        // A fresh CharsetDecoder throws CharacterCodingException, an IOException, on malformed
        // bytes instead of quietly substituting replacement characters.
        String text = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        // Strips a leading byte order mark, which the strict reader would otherwise reject as a
        // stray character.
        if (text.startsWith("\ufeff")) text = text.substring(1);
        PlayPreferences preferences = new PlayPreferences(context);
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // Accept only known appearance keys, each at most once; a duplicate object member
            // would otherwise be silently overwritten by JSONObject.
            JSONObject required = new JSONObject(encode(preferences));
            // Holds the parsed members; numbers are stored as Integer, which lets number() tell
            // them apart from quoted strings.
            JSONObject value = new JSONObject();
            // Strict mode rejects comments, unquoted names, single-quoted strings and extra
            // top-level values.
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (!required.has(key) || value.has(key)) throw new IOException("方案含未知或重复设置");
                switch (reader.peek()) {
                    case BOOLEAN -> value.put(key, reader.nextBoolean());
                    case STRING -> value.put(key, reader.nextString());
                    // Numbers are read as text and parsed as int, so 1.5, 1e2 or values beyond int
                    // range throw NumberFormatException, which is caught below as
                    // IllegalArgumentException.
                    case NUMBER -> value.put(key, Integer.parseInt(reader.nextString()));
                    // Nested objects, arrays and null values land here.
                    default -> throw new IOException("方案内的设置格式不正确");
                }
            }
            reader.endObject();
            // The version must be the integer 1 or 2; a missing key makes get throw JSONException.
            int version = number(value, "version", 1, 2);
            // A format value that is not that exact string, including a number, fails equals.
            if (!FORMAT.equals(value.get("format")))
                throw new IOException("外观方案版本不受支持");
            // Version 1 has no rightHandMoves field; otherwise every key must be present.
            if (reader.peek() != JsonToken.END_DOCUMENT
                    || value.length() != required.length() - (version == 1 ? 1 : 0)
                    || (version == 1) == value.has("rightHandMoves"))
                throw new IOException("外观方案不完整");

            // All ranges are inclusive; for theme and font the upper bound is the last index of
            // the matching table.
            preferences.theme = number(value, "theme", 0, PlayPreferences.THEMES.length - 1);
            preferences.font = number(value, "font", 0, PlayPreferences.FONTS.length - 1);
            preferences.fontSp = number(value, "fontSp", 12, 32);
            preferences.orientation = number(value, "orientation", 0, 2);
            preferences.chatBg = color(value, "chatBg");
            preferences.chatInk = color(value, "chatInk");
            preferences.buttonBg = color(value, "buttonBg");
            preferences.buttonInk = color(value, "buttonInk");
            // The instanceof check is needed because getBoolean would also accept the strings
            // "true" and "false".
            if (!(value.get("fixed") instanceof Boolean))
                throw new IOException("摇杆模式无效");
            preferences.fixed = value.getBoolean("fixed");
            preferences.stickSize = number(value, "stickSize", 64, 144);
            preferences.stickX = number(value, "stickX", 0, 100);
            preferences.stickY = number(value, "stickY", 0, 100);
            preferences.bubbleSize = number(value, "bubbleSize", 40, 96);
            preferences.bubbleX = number(value, "bubbleX", 0, 100);
            preferences.bubbleY = number(value, "bubbleY", 0, 100);
            // importLegacyPositions runs only after the stick and bubble fields are assigned, so
            // it sees the imported values; version 1 keeps the constructor's rightHandMoves.
            if (version == 1) preferences.importLegacyPositions();
            else {
                if (!(value.get("rightHandMoves") instanceof Boolean))
                    throw new IOException("操作手位无效");
                preferences.rightHandMoves = value.getBoolean("rightHandMoves");
            }
            preferences.bubbleIcon = number(value, "bubbleIcon", 0, BubbleKey.ICONS.length - 1);
            preferences.bubbleColor = number(value, "bubbleColor", 0, BubbleKey.COLORS.length - 1);
        } catch (JSONException | IllegalArgumentException | IllegalStateException malformed) {
            // Wraps unchecked failures such as bad JSON, NumberFormatException and reader state
            // errors as IOException, so the caller's single catch covers them.
            throw new IOException("外观方案格式不正确", malformed);
        }
        return preferences;
    }

    private static int number(JSONObject root, String key, int min, int max)
            throws JSONException, IOException {
        // get throws JSONException when the key is absent; only NUMBER tokens become Integer, so a
        // quoted "12" fails the type test.
        Object value = root.get(key);
        if (value instanceof Integer number && number >= min && number <= max) return number;
        throw new IOException("数值超出设置范围");
    }

    private static int color(JSONObject root, String key) throws JSONException, IOException {
        Object value = root.get(key);
        if (value instanceof String text) return rgb(text);
        throw new IOException("色值格式不正确");
    }

    static int rgb(String text) throws IOException {
        // Needs "#" plus exactly six hex digits, forced opaque: "#1a2b3c" gives 0xFF1A2B3C, while
        // "#FFF" and eight-digit forms are rejected.
        if (text.matches("#[0-9A-Fa-f]{6}"))
            return 0xff000000 | Integer.parseInt(text.substring(1), 16);
        throw new IOException("色值格式不正确");
    }
}
