/*
 * Penner-style easing curves mapping progress t to eased progress; only smoothStep clamps its
 * input, so the back curves can overshoot past 1.
 */
package punchy.client.animation;

import net.minecraft.util.Mth;

public final class Easing {
    // BACK 是 Penner 公式库中的“过冲/回弹”缓动：会先贴近目标，再轻微越过目标，最后回到终点。
    // c1=1.9 控制过冲幅度；c3=c1+1 用于把过冲覆盖到整个 0..1 区间并保证终点归一化。
    private static final float C1 = 1.9f;
    private static final float C3 = 2.9f;

    private Easing() {
    }

    /**
     * Ends match: t=0 gives 0 and t=1 gives 2.9-1.9=1.
     */
    public static float easeInBack(float t) {
        return C3 * t * t * t - C1 * t * t;
    }

    public static float easeOutBack(float t) {
        float x = t - 1.0f;
        return 1.0f + C3 * x * x * x + C1 * x * x;
    }

    /**
     * Same shape as easeOutBack but with c1=2.8, so the overshoot is larger.
     */
    public static float easeOutBackStrong(float t) {
        float c1 = 2.8f;
        float x = t - 1.0f;
        float c3 = c1 + 1.0f;
        return 1.0f + c3 * x * x * x + c1 * x * x;
    }

    public static float smoothStep(float t) {
        float x = Mth.clamp(t, 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }
}
