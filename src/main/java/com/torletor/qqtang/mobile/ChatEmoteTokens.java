/*
 * Finds runs of known emote codes such as "/a/b" in chat text and reports each code through a
 * callback. It also decides which spaces to add when a code is inserted.
 */
package com.torletor.qqtang.mobile;

import java.util.Set;

/** 识别聊天文本中的原版表情代码。 */
final class ChatEmoteTokens {
    interface Match {
        void found(int start, int end, String code);
    }

    /** 查找由已知代码连续组成的 `/a/b` 式片段，并逐段报告。 */
    static void scan(String text, int offset, Set<String> codes, Match match) {
        for (int slash = offset; (slash = text.indexOf('/', slash)) >= 0;) {
            if (slash > offset && pathCharacter(text.charAt(slash - 1))) {
                ++slash;
                continue;
            }
            int end = slash;
            boolean allKnown = true;
            int segmentStart = end;
            // Each segment is a slash plus the word characters after it. The run continues while
            // the next character is another slash, and one unknown segment rejects the whole run.
            for (;;) {
                end = segmentStart + 1;
                while (end < text.length() && word(text.charAt(end))) ++end;
                allKnown &= codes.contains(text.substring(segmentStart, end));
                if (end >= text.length() || text.charAt(end) != '/') break;
                segmentStart = end;
            }
            // 后面紧跟路径或网址字符时视为普通路径，不识别为表情。
            boolean ordinaryPath = end < text.length()
                    && (text.charAt(end) == '\\' || text.charAt(end) == '-'
                    || text.charAt(end) == '=' || text.charAt(end) == '?'
                    || text.charAt(end) == '#' || (text.charAt(end) == '.'
                    && end + 1 < text.length() && word(text.charAt(end + 1))));
            if (allKnown && !ordinaryPath) {
                // Splits the run at its slashes: "/wx/dy" yields "/wx" at 0–3 and "/dy" at 3–6.
                for (int start = slash; start < end;) {
                    int next = text.indexOf('/', start + 1);
                    if (next < 0 || next > end) next = end;
                    match.found(start, next, text.substring(start, next));
                    start = next;
                }
            }
            // end always lies past this slash, so the search moves forward even when the run is
            // rejected.
            slash = end;
        }
    }

    /** 保护相邻英文词，同时让表情和中文/标点直接贴合。 */
    static String insertion(CharSequence text, int selectionStart,
            int selectionEnd, String code) {
        // Adds a space only where the neighbouring character is an ASCII word character; e.g.
        // inserting "/wx" right after "ok" gives " /wx".
        return (selectionStart > 0 && word(text.charAt(selectionStart - 1))
                ? " " : "") + code + (selectionEnd < text.length()
                && word(text.charAt(selectionEnd)) ? " " : "");
    }

    private static boolean word(char value) {
        return value >= 'A' && value <= 'Z' || value >= 'a' && value <= 'z'
                || value >= '0' && value <= '9' || value == '_';
    }

    private static boolean pathCharacter(char value) {
        return word(value) || value == '/' || value == '\\' || value == '.'
                || value == ':' || value == '-' || value == '=' || value == '?'
                || value == '#';
    }
}
