/*
 * Linear decay clamped at both ends, giving the exact amplitude at the start and zero once
 * finished.
 */
package com.torletor.qqtang.mobile;

final class MotionEase {
    // Linear falloff of the amplitude over the duration.
    static float decay(float amplitude, long elapsed, long duration) {
        if (duration <= 0) return 0f;
        if (elapsed <= 0) return amplitude;
        if (elapsed >= duration) return 0f;
        return amplitude * (1f - (float) elapsed / duration);
    }
}
