// Stand-in for Minecraft's Attribute: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    // The value an entity starts with when its supplier lists this attribute without a value.
    final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    // getDescriptionId
    public String m_22087_() {
        return descriptionId;
    }

    // Keeps a computed value inside what the attribute allows; a plain attribute allows any value.
    double sanitize(double value) {
        return value;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
