/*
 * Clamps a tick to frames 0..frames-1; zero or fewer frames give 0.
 */
package com.torletor.qqtang.mobile;

final class PoseFrame {
    private PoseFrame() {}

    static int index(int tick, int frames) {
        if (frames <= 0) return 0;
        if (tick < 0) return 0;
        if (tick >= frames) return frames - 1;
        return tick;
    }
}
