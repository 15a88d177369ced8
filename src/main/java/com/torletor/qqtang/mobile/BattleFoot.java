/*
 * Predicts where to draw a player between server samples. sample stores the authoritative
 * position, the speed and the free distance in each of four directions, then anchors a blend that
 * starts at the point currently drawn. input re-anchors when the local facing or walking state
 * changes. axis returns the drawn coordinate: it extrapolates along the facing up to the free
 * distance and fades the anchor offset out over 80 ms.
 */
package com.torletor.qqtang.mobile;

/** Dead-reckons one player at render rate, then corrects over a few frames. */
final class BattleFoot {
    /**
     * Free distance ahead for each face index 0..3, copied from every sample; a predicted move
     * never goes past it.
     */
    private final int[] clear = new int[4];
    private float x, y, speed, fromX, fromY, lead;
    private int dir;
    private boolean active, moving, freeze;
    private long since;

    void sample(float tx, float ty, float speed, int[] nearby, int face, boolean walking,
            boolean allowDeadReckoning, long current) {
        // Starting from the currently drawn point lets the new blend begin where the player
        // already appears.
        float drawnX = active ? axis(true, current) : tx;
        float drawnY = active ? axis(false, current) : ty;
        // If the drawn point is more than 90 units from the new sample, for example 100, it jumps
        // straight to the sample.
        if (Math.hypot(drawnX - tx, drawnY - ty) > 90.0) { drawnX = tx; drawnY = ty; } // snap on a large jump
        x = tx; y = ty; this.speed = speed;
        System.arraycopy(nearby, 0, clear, 0, 4);
        anchor(drawnX, drawnY, face, walking, allowDeadReckoning, current);
        active = true;
    }

    void input(int face, boolean walking, long current) {
        if (active && (moving != walking || (walking && dir != face)))
            anchor(axis(true, current), axis(false, current), face, walking, !walking, current);
    }

    private void anchor(float startX, float startY, int face, boolean walking, boolean freeze,
            long current) {
        dir = face; moving = walking; this.freeze = !walking && freeze; since = current;
        fromX = startX; fromY = startY;
        // Faces 0 and 2 move along x, and faces 0 and 3 point in the positive direction: 0 is +x,
        // 2 is -x, 3 is +y and 1 is -y.
        boolean xAxis = face == 0 || face == 2;
        float sign = face == 0 || face == 3 ? 1 : -1;
        float headroom = (xAxis ? startX - x : startY - y) * sign;
        // lead is how far the drawn point is already ahead of the sample along the facing, clamped
        // to the range 0..clear.
        lead = Math.max(0, Math.min(clear[face], headroom));
        if (walking && headroom > clear[dir]) {
            if (xAxis) fromX = x + sign * lead; else fromY = y + sign * lead; // clamp to the clear distance
        }
    }

    float axis(boolean horizontal, long current) {
        float start = horizontal ? fromX : fromY, target = horizontal ? x : y, base = target;
        if (freeze) return start;
        long span = Math.max(0, current - since);
        if (moving && (horizontal == (dir == 0 || dir == 2))) {
            float sign = dir == 0 || dir == 3 ? 1 : -1;
            base = target + sign * lead;
            // With speed 0.1 per ms, lead 5 and clear 40, after 300 ms the target is 5+30 = 35
            // ahead; by 850 ms the cap of 40 applies.
            target += sign * Math.min(clear[dir], lead + speed * Math.min(850, span));
        }
        // The anchor offset fades linearly: half of it remains at 40 ms and none from 80 ms on.
        return target + (start - base) * Math.max(0F, 1F - span / 80F);
    }
}
