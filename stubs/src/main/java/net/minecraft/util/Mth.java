/* Stand-in for the game's Mth maths helpers. */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** The same angle in [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
