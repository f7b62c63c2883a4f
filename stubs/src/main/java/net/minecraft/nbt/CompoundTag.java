// Stand-in for Minecraft's CompoundTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    /**
     * Keys keep insertion order here, while Minecraft's CompoundTag holds them in a HashMap, where
     * key order follows hashing.
     */
    private final Map<String, Tag> entries = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** Type id of a stored tag, as the mod passes them (1 byte ... 10 compound, 11 int[], 12 long[]). */
    static int typeOf(Tag tag) {
        if (tag instanceof ByteTag) return 1;
        if (tag instanceof IntTag) return 3;
        if (tag instanceof LongTag) return 4;
        if (tag instanceof FloatTag) return 5;
        if (tag instanceof DoubleTag) return 6;
        if (tag instanceof StringTag) return 8;
        if (tag instanceof ListTag) return 9;
        if (tag instanceof CompoundTag) return 10;
        if (tag instanceof IntArrayTag) return 11;
        if (tag instanceof LongArrayTag) return 12;
        // Any tag class not listed here gets 0, while each Minecraft tag reports its own id, such
        // as 2 for a short tag.
        return 0;
    }

    private Number number(String key) {
        return entries.get(key) instanceof NumericTag n ? n.number() : null;
    }

    // ---------------------------------------------------------------- writes

    /** put */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return entries.put(key, value);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        entries.put(key, new IntTag(value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        entries.put(key, new LongTag(value));
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        entries.put(key, new FloatTag(value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        entries.put(key, new DoubleTag(value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        entries.put(key, StringTag.m_129297_(value));
    }

    /** putBoolean (stored as a byte 1/0) */
    public void m_128379_(String key, boolean value) {
        entries.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    /** putLongArray */
    public void m_128388_(String key, long[] value) {
        entries.put(key, new LongArrayTag(value));
    }

    /** putUUID (stored as four ints, most significant first) */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        entries.put(key, new IntArrayTag(new int[] {
                (int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** remove */
    public void m_128473_(String key) {
        entries.remove(key);
    }

    // ---------------------------------------------------------------- reads

    /** get: the stored tag, or null */
    public Tag m_128423_(String key) {
        return entries.get(key);
    }

    /** contains */
    public boolean m_128441_(String key) {
        return entries.containsKey(key);
    }

    /** contains(key, type): type 99 matches any number */
    public boolean m_128425_(String key, int type) {
        Tag tag = entries.get(key);
        if (tag == null) return false;
        int stored = typeOf(tag);
        return stored == type || (type == 99 && tag instanceof NumericTag);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return entries.keySet();
    }

    /** isEmpty */
    public boolean m_128456_() {
        return entries.isEmpty();
    }

    /** getByte */
    public byte m_128445_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    /** getShort */
    public short m_128448_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.shortValue();
    }

    /** getInt */
    public int m_128451_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    /** getLong */
    public long m_128454_(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    /** getFloat */
    public float m_128457_(String key) {
        Number n = number(key);
        return n == null ? 0.0F : n.floatValue();
    }

    /** getDouble */
    public double m_128459_(String key) {
        Number n = number(key);
        return n == null ? 0.0 : n.doubleValue();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** getString: "" when absent or not a string */
    public String m_128461_(String key) {
        return entries.get(key) instanceof StringTag s ? s.value : "";
    }

    /** getLongArray: empty when absent */
    public long[] m_128467_(String key) {
        return entries.get(key) instanceof LongArrayTag a ? a.values : new long[0];
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        return entries.get(key) instanceof IntArrayTag a && a.values.length == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        if (!(entries.get(key) instanceof IntArrayTag a) || a.values.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found none under " + key);
        }
        int[] v = a.values;
        return new UUID(((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL), ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL));
    }

    /** getCompound: the stored compound, or a fresh empty one (not stored) */
    public CompoundTag m_128469_(String key) {
        return entries.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: the stored list when its elements have the given type (or it is empty), else a fresh empty one */
    public ListTag m_128437_(String key, int type) {
        if (entries.get(key) instanceof ListTag list) {
            if (list.isEmpty() || list.elementType() == type) return list;
        }
        return new ListTag();
    }

    // ---------------------------------------------------------------- Tag

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        entries.forEach((k, v) -> copy.entries.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    /** SNBT text, read back by TagParser. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys are written in insertion order here, while Minecraft's SNBT writer sorts the keys
        // first, so the same compound can print differently.
        for (Map.Entry<String, Tag> e : entries.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String key = e.getKey();
            sb.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quote(key));
            sb.append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
