/*
 * Rules of the diagnostic log: nothing is kept before start, keys must match the key pattern,
 * negative amounts are dropped, counters stop at 64 names, acknowledgement bins exist only for move,
 * bubble and pulse, and only the newest 220 events are kept.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every assertion reads the flushed file, so each rule about keys, amounts and caps is checked by
 * whether a line appears in the written log.
 */
@RunWith(RobolectricTestRunner.class)
public class TestLogTest {
    @Test public void keysAmountsAndCapsDecideWhatIsKept() throws Exception {
        // The log is process-wide: forget any earlier test's start so this one starts afresh.
        synchronized (TestLog.class) {
            // Collections and maps are emptied in place and any other field is set to null, which
            // leaves the log as if never started before the calls below.
            for (String name : new String[] {"context", "events", "metrics", "ackBands"}) {
                Field field = TestLog.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection<?> list) list.clear();
                else if (value instanceof Map<?, ?> map) map.clear();
                else field.set(null, null);
            }
        }
        // Counted before start, so "early" must be missing from the file even though the key
        // itself is valid.
        TestLog.metric("early", 1);
        Context app = RuntimeEnvironment.getApplication();
        TestLog.start(app);
        // "longest" is 48 characters and is kept, while the same key with a 49th character is
        // dropped; the other keys show that a capital letter, a leading digit, a hyphen or an
        // empty key is refused.
        String longest = "a" + "b".repeat(47);
        for (String key : new String[] {"ok", "a9_.z", longest, longest + "c", "Ok", "9a", "a-b", ""})
            TestLog.metric(key, 2);
        // For "ok": 2 from the loop plus 3 here, the -1 dropped, and 1 more at the end, giving "ok
        // = 6".
        TestLog.metric("ok", 3);
        TestLog.metric("ok", -1);
        TestLog.metric("zero", 0);
        // For move, 100 falls in the <=100 bin, 101 in the 250 bin and 2001 in the >2000 bin, so
        // acks = 3 and ack_ms = 100+101+2001 = 2202.
        TestLog.roomAck("move", 100);
        TestLog.roomAck("move", 101);
        TestLog.roomAck("move", 2001);
        // "item" is counted but has no bins, "Bad" is not a valid kind and the negative pulse time
        // is dropped, so no stream.pulse line appears.
        TestLog.roomAck("item", 50);
        TestLog.roomAck("Bad", 5);
        TestLog.roomAck("pulse", -1);
        // m55 is the 64th name and m56 is refused, so eight names are counted ahead of this loop;
        // the later "ok" call shows that a name already counted still grows after the cap.
        for (int i = 0; i < 80; i++) TestLog.metric("m" + i, 1);
        TestLog.metric("ok", 1);
        // Only the newest 220 events survive, e10 to e229, so e0 to e9 and anything logged before
        // them fall out; "Bad.event" is refused.
        for (int i = 0; i < 230; i++) TestLog.event("e" + i);
        TestLog.event("Bad.event");

        File file = new File(app.getFilesDir(), "client-test-log.txt");
        String log = "";
        // The file is written asynchronously, so this polls every 50 ms for up to 8 s until the
        // last event shows up.
        for (long end = System.currentTimeMillis() + 8000; !log.contains("e229\n"); Thread.sleep(50)) {
            assertTrue("no flush", System.currentTimeMillis() < end);
            if (file.exists()) log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        }
        for (String line : new String[] {"ok = 6", "a9_.z = 2", longest + " = 2", "zero = 0", "stream.move.acks = 3",
                "stream.move.ack_ms = 2202", "stream.move.ack_bins_ms (<=100,250,500,1000,2000,>2000) = [1, 1, 0, 0, 0, 1]",
                "stream.item.acks = 1", " e10\n", "m55 = 1"})
            assertTrue(line, log.contains(line));
        for (String absent : new String[] {"early", longest + "c", "Ok =", "9a =", "a-b", "\n = ", "stream.Bad",
                "stream.pulse", "stream.item.ack_bins", "m56 =", " e9\n", "app.start", "Bad.event"})
            assertFalse(absent, log.contains(absent));
        // Splitting on " = " gives one piece more than the number of separators; subtracting the
        // single bins line leaves the 64 counters.
        assertEquals(64, log.split(" = ", -1).length - 1 - 1);     // 64 counters plus one bins line
    }
}
