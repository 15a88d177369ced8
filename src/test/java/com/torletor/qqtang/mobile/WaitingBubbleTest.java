/*
 * Rules of a placed bubble's timing: provisional expiry, confirmation that rebases once and then
 * can only bring the expiry forward, a single burst within its window, and forgetting.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaitingBubbleTest {
    @Test public void confirmationRebasesOnceThenOnlyShortens() {
        WaitingBubble bubble = new WaitingBubble(1000, 400);
        assertTrue(bubble.lit(1399));
        assertFalse(bubble.lit(1400));
        assertFalse(bubble.bursting(1400));     // unconfirmed bubbles never burst
        bubble.confirm(1000, 300, 200);
        assertEquals(900, bubble.born);
        assertEquals(1200, bubble.expires);
        bubble.confirm(1050, 0, 100);
        assertEquals(1150, bubble.expires);
        bubble.confirm(1100, 0, 500);
        assertEquals(1150, bubble.expires);
        assertEquals(900, bubble.born);
    }

    @Test public void burstsOnceInItsWindowThenIsForgotten() {
        WaitingBubble bubble = new WaitingBubble(0, 1000);
        bubble.confirm(0, 0, 1000);
        assertFalse(bubble.takeBurst(999));
        assertTrue(bubble.lit(999));
        assertTrue(bubble.bursting(1499));
        assertFalse(bubble.bursting(1500));
        assertTrue(bubble.takeBurst(1200));
        assertFalse(bubble.takeBurst(1201));
        assertFalse(bubble.lit(500));           // popped bubbles are never lit again
        assertFalse(bubble.forgotten(9000));
        assertTrue(bubble.forgotten(9001));
    }
}
