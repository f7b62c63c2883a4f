// Stand-in for Minecraft's FloatTag: holds the float a CompoundTag stores (tag type 5).
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    final float value;

    FloatTag(float value) {
        this.value = value;
    }

    @Override
    Number number() {
        return value;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Unlike Minecraft's ==: NaN equals itself, 0.0 differs from -0.0.
        return o instanceof FloatTag other && other.number().equals(number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
