/*
 * Rules of emote codes in chat text: runs of known codes split at their slashes, whole runs
 * rejected for one unknown segment, after a path character or before a path or address
 * character, and the spaces added around an inserted code.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ChatEmoteTokensTest {
    private static final Set<String> CODES = Set.of("/wx", "/dy");

    private static List<String> scan(String text, int offset) {
        List<String> found = new ArrayList<>();
        ChatEmoteTokens.scan(text, offset, CODES,
                (start, end, code) -> found.add(start + "-" + end + code));
        return found;
    }

    @Test public void scanFindsRunsOfKnownCodesOnly() {
        assertEquals(List.of("0-3/wx", "3-6/dy"), scan("/wx/dy", 0));
        assertEquals(List.of("3-6/wx", "7-10/dy"), scan("hi /wx,/dy", 0));
        assertEquals(List.of(), scan("/wx/zz", 0));         // one unknown segment drops the run
        assertEquals(List.of(), scan("/wxy", 0));
        assertEquals(List.of(), scan("a/wx", 0));           // after a word or path character
        assertEquals(List.of(), scan("http://x/dy", 0));
        assertEquals(List.of("1-4/wx"), scan("a/wx", 1));   // the character before offset is not looked at
        assertEquals(List.of("4-7/dy"), scan("/wx /dy", 4));
        for (String path : new String[] {"/wx.png", "/wx-1", "/wx=", "/wx?", "/wx#", "/wx\\d"})
            assertEquals(path, List.of(), scan(path, 0));
        assertEquals(List.of("0-3/wx"), scan("/wx.", 0));   // a full stop ends the sentence
        assertEquals(List.of("6-9/dy"), scan("/wx/q /dy", 0));
    }

    @Test public void insertionSpacesOnlyAgainstAsciiWords() {
        assertEquals(" /wx", ChatEmoteTokens.insertion("ok", 2, 2, "/wx"));
        assertEquals("/wx ", ChatEmoteTokens.insertion("ok", 0, 0, "/wx"));
        assertEquals(" /wx ", ChatEmoteTokens.insertion("a_b", 1, 2, "/wx"));
        assertEquals("/wx", ChatEmoteTokens.insertion("你好，", 1, 3, "/wx"));
        assertEquals(" /wx", ChatEmoteTokens.insertion("ok，好", 2, 2, "/wx"));
        assertEquals("/wx", ChatEmoteTokens.insertion("", 0, 0, "/wx"));
    }
}
