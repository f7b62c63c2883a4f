// Stand-in for Minecraft's Stat: only the members this mod calls.
package net.minecraft.stats;

/** One statistic: a family and the value it counts (e.g. killed / zombie). */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
