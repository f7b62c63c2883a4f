// Stand-in for Minecraft's ListTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public ListTag() {
    }

    /** Type id shared by the elements (0 while empty). */
    int elementType() {
        return items.isEmpty() ? 0 : CompoundTag.typeOf(items.get(0));
    }

    private void check(Tag tag) {
        if (tag == null) throw new NullPointerException("Null NBT element");
        int type = elementType();
        if (type != 0 && CompoundTag.typeOf(tag) != type) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + CompoundTag.typeOf(tag) + " to list of " + type);
        }
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (items.size() > 1) check(tag);
        return items.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        items.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return items.remove(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** getCompound: the element at index when it is a compound, else an empty one */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    /** getString: the text of the element at index ("" when out of range) */
    public String m_128778_(int index) {
        if (index < 0 || index >= items.size()) return "";
        Tag tag = items.get(index);
        return tag instanceof StringTag s ? s.value : tag.toString();
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.items.add(t.m_6426_());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    /** SNBT text, read back by TagParser. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(items.get(i));
        }
        return sb.append(']').toString();
    }
}
