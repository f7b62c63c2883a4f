/*
 * Keeps a growing set of anchor keys in server saved data, each one built by key from a dimension,
 * a structure and chunk coordinates. add reports whether a key is new and calls m_77762_ only in
 * that case. load and m_7176_ convert the set to and from an "anchors" string list.
 */
package com.calnotia.aylelrpgleveling.data;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

// Registre des ancres de boss par structure : une cle par
// (dimension, structure, chunk). Une cle ajoutee n'est jamais retiree.
public class BossStructureAnchorSavedData extends SavedData {

    private static final String DATA_NAME = "aylelrpg_boss_structure_anchors";

    private final Set<String> anchors = new HashSet<>();

    public static BossStructureAnchorSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                BossStructureAnchorSavedData::load,
                BossStructureAnchorSavedData::new,
                DATA_NAME);
    }

    /** Cle d'une ancre de structure : "dim|structure|chunkX|chunkZ". */
    public static String key(String dimension, String structure, int chunkX, int chunkZ) {
        // For example, ("minecraft:overworld", "s", 3, -2) gives "minecraft:overworld|s|3|-2".
        return dimension + "|" + structure + "|" + chunkX + "|" + chunkZ;
    }

    public boolean has(String key) {
        return this.anchors.contains(key);
    }

    /** @return true si la cle etait nouvelle. */
    public boolean add(String key) {
        // A key already present returns false and leaves the data unchanged.
        if (!this.anchors.add(key)) return false;
        m_77762_();
        return true;
    }

    public static BossStructureAnchorSavedData load(CompoundTag tag) {
        BossStructureAnchorSavedData data = new BossStructureAnchorSavedData();
        // 8 = tag string
        ListTag list = tag.m_128437_("anchors", 8);
        for (int i = 0; i < list.size(); i++) data.anchors.add(list.m_128778_(i));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // The set is a HashSet, so the saved order may differ between saves.
        for (String a : this.anchors) list.add(StringTag.m_129297_(a));
        tag.m_128365_("anchors", list);
        return tag;
    }
}
