// Stand-in for Minecraft's LongArrayTag: holds the long array a CompoundTag stores (tag type 12).
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    final long[] values;

    LongArrayTag(long[] values) {
        this.values = values;
    }

    @Override
    public Tag m_6426_() {
        return new LongArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]).append('L');
        }
        return sb.append(']').toString();
    }
}
