// Stand-in for Minecraft's Mth: only the members this mod calls.
package net.minecraft.util;

/**
 * Sine and cosine call Math.sin and Math.cos exactly, unlike Minecraft, whose Mth reads them from
 * a precomputed table and gives slightly rounded values.
 */
public class Mth {
    public static final float PI = (float) Math.PI;

    private Mth() {
    }

    /** sin */
    public static float m_14031_(float angle) {
        return (float) Math.sin(angle);
    }

    /** cos */
    public static float m_14089_(float angle) {
        return (float) Math.cos(angle);
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** floor */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** lerp(double) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerp(float) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** rotLerp: lerp of angles in degrees, the short way round */
    public static float m_14189_(float delta, float start, float end) {
        float diff = (end - start) % 360.0F;
        if (diff >= 180.0F) diff -= 360.0F;
        if (diff < -180.0F) diff += 360.0F;
        return start + delta * diff;
    }
}
