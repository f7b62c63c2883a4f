// Stand-in for Minecraft's IntArrayTag: holds the int array a CompoundTag stores (tag type 11, e.g. a UUID).
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    final int[] values;

    IntArrayTag(int[] values) {
        this.values = values;
    }

    @Override
    public Tag m_6426_() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]);
        }
        return sb.append(']').toString();
    }
}
