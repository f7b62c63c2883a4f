// Stand-in for Minecraft's DoubleTag: holds the double a CompoundTag stores (tag type 6).
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    final double value;

    DoubleTag(double value) {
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
        return o instanceof DoubleTag other && other.number().equals(number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
