/*
 * Rules of the room walk predictor: time turns into whole pixels through passable points, runs are
 * coalesced and capped, takePrefix splits the front run, and reconcile replays runs on a server
 * position.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RoomWalkTest {
    private static String runs(List<RoomWalk.Run> runs) {
        StringBuilder text = new StringBuilder();
        for (RoomWalk.Run run : runs) text.append(run.dir).append(':').append(run.pixels).append(' ');
        return text.toString().trim();
    }

    @Test public void advanceCarriesFractionsStopsAtWallsAndReconcileReplays() {
        RoomWalk walk = new RoomWalk();
        walk.open(100, 100, 3, 0.12, new int[] {0, 0, 1000, 1000}, new int[][] {{150, 0, 160, 1000}}, 0);
        walk.input(0, true, 0);
        walk.advance(55);                       // 6.6 px: 6 now, 0.6 carried
        assertEquals(106, walk.x);
        walk.advance(60);                       // 0.6 + 0.6 = 1.2: one more pixel, same run
        assertEquals(107, walk.x);
        walk.input(1, true, 60);                // a turn drops the 0.2 left over
        walk.advance(100);                      // 4.8 px up
        assertEquals(96, walk.y);
        walk.input(0, true, 100);
        walk.advance(1100);                     // 120 px wanted, the wall at x 150 stops it at 149
        assertEquals(149, walk.x);
        assertEquals("0:7 1:4 0:42", runs(walk.pending));

        ArrayList<RoomWalk.Run> sent = walk.takePrefix(9);
        assertEquals("0:7 1:2", runs(sent));
        assertEquals("1:2 0:42", runs(walk.pending));
        ArrayList<ArrayList<RoomWalk.Run>> inFlight = new ArrayList<>();
        inFlight.add(sent);
        // Replaying from the first point lands where the prediction already stands.
        assertEquals(0, walk.reconcile(100, 100, 1100, inFlight));
        assertEquals(149, walk.x);
        assertEquals(96, walk.y);
        // From a point 10 further right the replay is cut short by the wall: only y differs.
        assertEquals(4, walk.reconcile(110, 96, 1100, inFlight));
        assertEquals(149, walk.x);
        assertEquals(92, walk.y);
        assertEquals("1:2 0:42", runs(walk.takePrefix(1000)));
        assertEquals(0, walk.pending.size());
    }

    @Test public void batchLimitAndRunCountCapTheQueue() {
        RoomWalk walk = new RoomWalk();
        walk.open(0, 0, 0, 0.1, new int[] {0, 0, 100000, 100000}, new int[0][], 0);
        walk.input(0, true, 0);
        walk.advance(3000);                     // only 1000 ms count: 100 px, not 300
        assertEquals(100, walk.x);
        walk.advance(4000);
        walk.advance(5000);                     // 300 wanted, the default batch of 260 stops it
        assertEquals(260, walk.queuedAt(6000));
        assertEquals(260, walk.x);
        walk.setBatchLimit(10000);              // clamped to 624
        for (long now = 7000; now <= 12000; now += 1000) walk.advance(now);
        assertEquals(624, walk.x);
        assertEquals("0:624", runs(walk.take(12000)));
        walk.setBatchLimit(5);                  // clamped up to 260
        for (long now = 13000; now <= 16000; now += 1000) walk.advance(now);
        assertEquals(260, walk.queuedAt(16000));

        walk.open(0, 0, 0, 0.1, new int[] {0, 0, 100000, 100000}, new int[0][], 0);
        walk.setBatchLimit(624);
        long now = 0;
        for (int run = 0; run < 32; run++, now += 100) {
            walk.input(run % 2 == 0 ? 0 : 3, true, now);
            walk.advance(now + 100);
        }
        assertEquals(32, walk.pending.size());
        int x = walk.x;
        walk.input(0, true, now);               // a 33rd run cannot start: the time is lost
        walk.advance(now + 100);
        assertEquals(x, walk.x);
        walk.input(3, true, now + 100);         // the last run still grows
        walk.advance(now + 200);
        assertEquals(32, walk.pending.size());
        assertEquals(20, walk.pending.get(31).pixels);
    }
}
