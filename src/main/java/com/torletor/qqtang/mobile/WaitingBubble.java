/*
 * Tracks one placed bubble. It starts with a provisional expiry; a confirmation re-times it from
 * caller-supplied offsets. Once expired, it bursts a single time within a short window and is then
 * dropped.
 */
package com.torletor.qqtang.mobile;

/** Timing of a placed bubble: provisional until confirmed, then it bursts at its expiry. */
final class WaitingBubble {
    static final long BURST_MS = 500L, RETAIN_MS = 8000L;
    float x, y;
    long born, expires;
    int color, style, effect;
    boolean confirmed;
    private boolean popped;

    WaitingBubble(long born, long provisionalMs) {
        this.born = born; this.expires = born + provisionalMs;
    }
    /** The first confirmation rebases birth and expiry on {@code now}; later ones can only bring the expiry forward. */
    void confirm(long now, long offsetMs, long allowanceMs) {
        // Example: now=1000, offset=300, allowance=200 gives born=900 and expires=1200; a later
        // call at now=1050 with allowance 100 lowers expires to 1150 and could never raise it.
        if (!confirmed) { born = now - (offsetMs - allowanceMs); expires = now + allowanceMs; confirmed = true; }
        else expires = Math.min(expires, now + allowanceMs);
    }
    boolean lit(long now) { return !popped && now < expires; }
    boolean bursting(long now) { return confirmed && now >= expires && now - expires < BURST_MS; }
    /**
     * Marks the bubble popped, so each bubble yields true at most once and lit turns false from
     * then on.
     */
    boolean takeBurst(long now) { if (!popped && bursting(now)) { popped = true; return true; } return false; }
    boolean forgotten(long now) { return now > expires + RETAIN_MS; }
}
