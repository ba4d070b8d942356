/*
 * Turns a day-time tick and a configured start/end window into a strength from 0 to 1 that fades
 * in and out along smoothstep edges. The window may wrap past midnight, with end before start. Day
 * time is first reduced modulo 24000, and the result depends on how far past start it lies.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.config.DayCycleWindow;

import net.minecraft.util.Mth;

public final class DayCycleWindowUtil {
    private static final int DAY_LENGTH = 24000;

    private DayCycleWindowUtil() {
    }

    public static float factor(long dayTime, DayCycleWindow window) {
        if (window == null) {
            return 0.0F;
        }
        // Both ends are clamped into one day. Start 0 with end 24000 means all day and returns
        // full strength.
        int start = Mth.clamp(window.start, 0, DAY_LENGTH);
        int end = Mth.clamp(window.end, 0, DAY_LENGTH);
        int span = span(start, end);
        if (start == 0 && end == DAY_LENGTH) {
            return 1.0F;
        }
        // Start equal to end gives a zero span, and the window is treated as never active.
        if (span <= 0) {
            return 0.0F;
        }
        if (span >= DAY_LENGTH) {
            return 1.0F;
        }

        float time = normalize(dayTime);
        float position = distanceFromStart(time, start);
        if (position < 0.0F || position > span) {
            return 0.0F;
        }

        // Each fade is a quarter of the span, kept between 180 and 1800 ticks; if the two fades
        // would not fit, each becomes half the span. Span 6000 gives 1500-tick fades. Span 300
        // gives 180, and since 300 ≤ 360 each fade becomes 150.
        float transition = Math.min(1800.0F, Math.max(180.0F, span * 0.25F));
        if (span <= transition * 2.0F) {
            transition = Math.max(1.0F, span * 0.5F);
        }

        if (transition <= 1.0F) {
            return 1.0F;
        }
        if (position < transition) {
            return smoothstep(0.0F, transition, position);
        }
        if (position > span - transition) {
            return 1.0F - smoothstep(span - transition, span, position);
        }
        return 1.0F;
    }

    private static float normalize(long dayTime) {
        long mod = dayTime % DAY_LENGTH;
        if (mod < 0L) {
            mod += DAY_LENGTH;
        }
        return (float) mod;
    }

    /**
     * A wrapping window such as start 22000, end 2000 spans 24000 − 22000 + 2000 = 4000 ticks.
     */
    private static int span(int start, int end) {
        if (start == 0 && end == DAY_LENGTH) {
            return DAY_LENGTH;
        }
        if (end >= start) {
            return end - start;
        }
        return DAY_LENGTH - start + end;
    }

    private static float distanceFromStart(float time, int start) {
        float delta = time - start;
        if (delta < 0.0F) {
            delta += DAY_LENGTH;
        }
        return delta;
    }

    /**
     * Cubic smoothstep; when the edges are equal or reversed it becomes a hard step.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0F : 1.0F;
        }
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
