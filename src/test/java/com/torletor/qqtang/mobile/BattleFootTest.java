/*
 * Rules of the battle foot predictor: extrapolation along the facing up to the free distance, the
 * lead kept from the drawn point and clamped to it, the 80 ms fade, the snap on large jumps and the
 * freeze on a local stop.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleFootTest {
    private static final int[] CLEAR_RIGHT = {40, 0, 0, 0};

    @Test public void extrapolatesAlongFacingWithLeadUpToClearDistance() {
        BattleFoot foot = new BattleFoot();
        foot.sample(100, 100, 0.1f, CLEAR_RIGHT, 0, true, true, 0);
        assertEquals(130, foot.axis(true, 300), 0.01);
        assertEquals(140, foot.axis(true, 1000), 0.01);
        assertEquals(100, foot.axis(false, 300), 0.01);
        // The drawn point is 5 ahead at 50 ms; a new sample there keeps that lead: 5 + 30 = 35.
        foot.sample(100, 100, 0.1f, CLEAR_RIGHT, 0, true, true, 50);
        assertEquals(105, foot.axis(true, 50), 0.01);
        assertEquals(135, foot.axis(true, 350), 0.01);
        assertEquals(140, foot.axis(true, 900), 0.01);
        // Drawn at 140, a sample at 80 would be 60 ahead: the start is clamped to 80 + 40.
        foot.sample(80, 100, 0.1f, CLEAR_RIGHT, 0, true, true, 900);
        assertEquals(120, foot.axis(true, 900), 0.01);
    }

    @Test public void fadesOffsetsSnapsLargeJumpsAndFreezesOnStop() {
        int[] none = {0, 0, 0, 0};
        BattleFoot foot = new BattleFoot();
        foot.sample(0, 0, 0f, none, 3, false, false, 0);
        foot.sample(20, 0, 0f, none, 3, false, false, 1000);
        assertEquals(0, foot.axis(true, 1000), 0.01);
        assertEquals(10, foot.axis(true, 1040), 0.01);
        assertEquals(20, foot.axis(true, 1080), 0.01);
        foot.sample(200, 0, 0f, none, 3, false, false, 1100);   // 180 away: jumps
        assertEquals(200, foot.axis(true, 1100), 0.01);

        foot.sample(200, 0, 0.1f, CLEAR_RIGHT, 0, true, true, 2000);
        foot.input(0, true, 2100);              // same facing and gait: no re-anchor
        assertEquals(210, foot.axis(true, 2100), 0.01);
        foot.input(0, false, 2100);             // a local stop holds the drawn point
        assertEquals(210, foot.axis(true, 2500), 0.01);
        assertEquals(210, foot.axis(true, 9000), 0.01);
    }
}
