/*
 * Copies a player's per-class progression from server to client: the active class id, plus each
 * class's level, XP and spent stat points. encode walks classLevels and writes one record per
 * class. decode rebuilds the maps from those records, and handle applies them to the local
 * player's PlayerRPGData capability on the client only. A class missing from classLevels is never
 * sent, even if other maps hold it.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncClassProgression {

    private final String activeClassId;
    private final Map<String, Integer> classLevels;
    private final Map<String, Long> classXPMap;
    private final Map<String, Integer> classAvailablePoints;
    /**
     * Spent points per stat for each class. A class with no entry here is sent with a stat count
     * of zero.
     */
    private final Map<String, EnumMap<MajorStatType, Integer>> classSpentStats;

    public PacketServerToClientSyncClassProgression(
        String activeClassId,
        Map<String, Integer> classLevels,
        Map<String, Long> classXPMap,
        Map<String, Integer> classAvailablePoints,
        Map<String, EnumMap<MajorStatType, Integer>> classSpentStats
    ) {
        this.activeClassId = activeClassId;
        this.classLevels = classLevels;
        this.classXPMap = classXPMap;
        this.classAvailablePoints = classAvailablePoints;
        this.classSpentStats = classSpentStats;
    }

    public static void encode(PacketServerToClientSyncClassProgression msg, FriendlyByteBuf buf) {
        // A null active class is written as an empty string, and decode turns an empty string back
        // into null, so an empty id also arrives as null.
        buf.m_130070_(msg.activeClassId != null ? msg.activeClassId : "");

        // The class count comes first so decode knows how many records to read.
        buf.writeInt(msg.classLevels.size());
        for (Map.Entry<String, Integer> e : msg.classLevels.entrySet()) {
            String classId = e.getKey();
            buf.m_130070_(classId);
            buf.writeInt(e.getValue());
            // XP is looked up by the same class id, and a class with no XP entry is sent as 0.
            buf.writeLong(msg.classXPMap.getOrDefault(classId, 0L));

            EnumMap<MajorStatType, Integer> spent =
                msg.classSpentStats.getOrDefault(classId, new EnumMap<>(MajorStatType.class));
            // Each class's stats are written as a count followed by name/value pairs. For example,
            // two spent stats write 2 and then two enum names, each with its int.
            buf.writeInt(spent.size());
            for (Map.Entry<MajorStatType, Integer> se : spent.entrySet()) {
                buf.m_130070_(se.getKey().name());
                buf.writeInt(se.getValue());
            }
        }
    }

    public static PacketServerToClientSyncClassProgression decode(FriendlyByteBuf buf) {
        String activeClassId = buf.m_130277_();
        if (activeClassId.isEmpty()) activeClassId = null;

        int mapSize = buf.readInt();
        Map<String, Integer> classLevels = new HashMap<>();
        Map<String, Long> classXPMap = new HashMap<>();
        Map<String, Integer> classAvailablePoints = new HashMap<>();
        Map<String, EnumMap<MajorStatType, Integer>> classSpentStats = new HashMap<>();

        // Each record is read in encode's order: id, level, XP, stat count, then the stat pairs.
        for (int i = 0; i < mapSize; i++) {
            String classId = buf.m_130277_();
            classLevels.put(classId, buf.readInt());
            classXPMap.put(classId, buf.readLong());

            int statCount = buf.readInt();
            EnumMap<MajorStatType, Integer> spent = new EnumMap<>(MajorStatType.class);
            for (int j = 0; j < statCount; j++) {
                // valueOf throws if the name is not a MajorStatType constant, so both sides need
                // the same enum.
                MajorStatType stat = MajorStatType.valueOf(buf.m_130277_());
                int value = buf.readInt();
                spent.put(stat, value);
            }
            classSpentStats.put(classId, spent);
        }

        return new PacketServerToClientSyncClassProgression(
            activeClassId,
            classLevels,
            classXPMap,
            classAvailablePoints,
            classSpentStats
        );
    }

    public static void handle(PacketServerToClientSyncClassProgression msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            applyOnClient(msg)
        ));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(PacketServerToClientSyncClassProgression msg) {
        // This reads the local client player, so it must run only on the client.
        Player player = Minecraft.m_91087_().f_91074_;
        // With no local player, for example before a world is joined, the update is dropped.
        if (player == null) return;

        // If the capability is absent, ifPresent skips the whole update.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            data.setActiveClassId(msg.activeClassId);

            // Only classes in the packet are updated, and client entries for classes that were not
            // sent are left as they are.
            for (Map.Entry<String, Integer> e : msg.classLevels.entrySet()) {
                String classId = e.getKey();
                data.setClassLevel(classId, e.getValue());
                data.setClassXP(classId, msg.classXPMap.getOrDefault(classId, 0L));

                EnumMap<MajorStatType, Integer> spent = msg.classSpentStats.get(classId);
                // Every stat is set, not only the ones received, so missing stats reset to 0. For
                // example, a class sent with one stat at 3 ends with that stat at 3 and all others
                // at 0.
                for (MajorStatType stat : MajorStatType.values()) {
                    int v = (spent == null) ? 0 : spent.getOrDefault(stat, 0);
                    data.setClassSpentStat(classId, stat, v);
                }
            }
        });
    }
}
