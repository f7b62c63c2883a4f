// Stand-in for Minecraft's RangedAttribute: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    // maxValue: written by the mod to raise the MAX_HEALTH cap.
    public double f_22308_;

    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.minValue = minValue;
        this.f_22308_ = maxValue;
    }

    @Override
    double sanitize(double value) {
        if (Double.isNaN(value)) return minValue;
        return Math.max(minValue, Math.min(f_22308_, value));
    }
}
