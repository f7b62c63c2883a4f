/*
 * Sends a full snapshot of a player's RPG progress from server to client: level, XP, spent and
 * bonus major stats, soul and pickpocket counters, and external bonuses. The capture helpers build
 * the bonus maps from server-side PlayerRPGData, and encode and decode use a fixed field order.
 * handle runs applyOnClient on the client's main thread. applyOnClient writes the values into the
 * local player's capability and then recomputes derived stats into PlayerRPGClientDataCache. If
 * the local player does not exist yet, the packet waits in a static field until
 * applyPendingIfPresent replays it.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncPlayerData {

    private final int level;
    private final long currentXP;
    private final long xpRequired;
    private final int availableStatPoints;
    /**
     * Spent points per major stat; encode and applyOnClient treat a missing stat as 0.
     */
    private final EnumMap<MajorStatType, Integer> majorStats;
    private final long totalSoulsCollected;
    private final int soulHarvestThreshold;
    private final long pickpocketSuccessNpc;
    private final long pickpocketSuccessPlayer;
    private final EnumMap<MajorStatType, Integer> soulBonus;
    private final int soulTiersEarned;
    private final long soulsSinceLastTier;
    /**
     * Sparse when built by captureExternalMajorBonus, which keeps only stats with a nonzero bonus.
     */
    private final EnumMap<MajorStatType, Integer> externalMajorBonus;
    private final Map<String, Double> externalDerivedPercent;

    /**
     * Holds at most one packet that arrived before the local player existed. A later early packet
     * overwrites it, so only the newest snapshot is replayed. Being static, it is shared across
     * all instances.
     */
    private static PacketServerToClientSyncPlayerData pendingSync = null;

    public PacketServerToClientSyncPlayerData(int level, long currentXP, long xpRequired,
                                              int availableStatPoints, EnumMap<MajorStatType,
                                              Integer> majorStats, long totalSoulsCollected,
                                              int soulHarvestThreshold, long pickpocketSuccessNpc,
                                              long pickpocketSuccessPlayer, EnumMap<MajorStatType, Integer> soulBonus,
                                              int soulTiersEarned, long soulsSinceLastTier,
                                              EnumMap<MajorStatType, Integer> externalMajorBonus,
                                              Map<String, Double> externalDerivedPercent) {
        this.level = level;
        this.currentXP = currentXP;
        this.xpRequired = xpRequired;
        this.availableStatPoints = availableStatPoints;
        this.majorStats = majorStats;
        this.totalSoulsCollected = totalSoulsCollected;
        this.soulHarvestThreshold = soulHarvestThreshold;
        this.pickpocketSuccessNpc = pickpocketSuccessNpc;
        this.pickpocketSuccessPlayer = pickpocketSuccessPlayer;
        this.soulBonus = soulBonus;
        this.soulTiersEarned = soulTiersEarned;
        this.soulsSinceLastTier = soulsSinceLastTier;
        this.externalMajorBonus = externalMajorBonus;
        this.externalDerivedPercent = externalDerivedPercent;
    }

    /**
     * Skipping zeros keeps the map sparse, so writeMajorBonus sends only nonzero pairs. For
     * example, one stat at +3 and the rest at 0 puts a count of 1 and a single ordinal/value pair
     * on the wire.
     */
    public static EnumMap<MajorStatType, Integer> captureExternalMajorBonus(PlayerRPGData data) {
        EnumMap<MajorStatType, Integer> bonus = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values()) {
            int value = data.getExternalStatBonuses().getMajorBonus(stat);
            if (value == 0) {
                continue;
            }
            bonus.put(stat, value);
        }
        return bonus;
    }

    public static Map<String, Double> captureExternalDerivedPercent(PlayerRPGData data) {
        // Returns whatever map getDerivedPercentBonuses gives; no copy is made here, and encode
        // iterates it when the packet is written.
        return data.getExternalStatBonuses().getDerivedPercentBonuses();
    }

    /**
     * Unlike the external bonus, every stat gets an entry here, zeros included, which matches
     * encode writing one int per stat.
     */
    public static EnumMap<MajorStatType, Integer> captureSoulBonus(PlayerRPGData data) {
        EnumMap<MajorStatType, Integer> bonus = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values()) {
            bonus.put(stat, data.getSoulBonus(stat));
        }
        return bonus;
    }

    public static void encode(PacketServerToClientSyncPlayerData packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.level);
        buf.writeLong(packet.currentXP);
        buf.writeLong(packet.xpRequired);
        buf.writeInt(packet.availableStatPoints);

        // One int per MajorStatType in declaration order, with no count or ordinal. Client and
        // server must therefore share the same enum for the stream to line up.
        for (MajorStatType stat : MajorStatType.values()) {
            buf.writeInt(packet.majorStats.getOrDefault(stat, 0));
        }

        buf.writeLong(packet.totalSoulsCollected);
        buf.writeInt(packet.soulHarvestThreshold);
        buf.writeLong(packet.pickpocketSuccessNpc);
        buf.writeLong(packet.pickpocketSuccessPlayer);

        for (MajorStatType stat : MajorStatType.values()) {
            // A null soul bonus map is sent as all zeros, so decode can always read one int per
            // stat.
            buf.writeInt(packet.soulBonus == null
                ? 0
                : packet.soulBonus.getOrDefault(stat, 0));
        }

        buf.writeInt(packet.soulTiersEarned);
        buf.writeLong(packet.soulsSinceLastTier);
        writeMajorBonus(buf, packet.externalMajorBonus);
        Map<String, Double> percent = packet.externalDerivedPercent;
        // Sent as a count followed by key/double pairs; a null map is sent as a count of 0.
        buf.m_130130_(percent == null ? 0 : percent.size());
        if (percent != null) {
            for (Map.Entry<String, Double> entry : percent.entrySet()) {
                buf.m_130070_(entry.getKey());
                buf.writeDouble(entry.getValue());
            }
        }
    }

    private static void writeMajorBonus(FriendlyByteBuf buf, EnumMap<MajorStatType, Integer> bonus) {
        // Sent as a count followed by ordinal/value pairs; a null map is sent as a count of 0.
        buf.m_130130_(bonus == null ? 0 : bonus.size());
        if (bonus == null) {
            return;
        }
        for (Map.Entry<MajorStatType, Integer> entry : bonus.entrySet()) {
            buf.m_130130_(entry.getKey().ordinal());
            buf.m_130130_(entry.getValue());
        }
    }

    public static PacketServerToClientSyncPlayerData decode(FriendlyByteBuf buf) {
        int level = buf.readInt();
        long currentXP = buf.readLong();
        long xpRequired = buf.readLong();
        int availableStatPoints = buf.readInt();

        EnumMap<MajorStatType, Integer> majorStats = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values()) {
            majorStats.put(stat, buf.readInt());
        }

        long totalSouls = buf.readLong();
        int harvestThreshold = buf.readInt();
        long pickNpc = buf.readLong();
        long pickPlayer = buf.readLong();

        EnumMap<MajorStatType, Integer> soulBonus = new EnumMap<>(MajorStatType.class);
        for (MajorStatType stat : MajorStatType.values()) {
            soulBonus.put(stat, buf.readInt());
        }

        int soulTiers = buf.readInt();
        long soulsSinceLastTier = buf.readLong();
        MajorStatType[] statValues = MajorStatType.values();

        EnumMap<MajorStatType, Integer> externalMajor = new EnumMap<>(MajorStatType.class);
        int majorCount = buf.m_130242_();
        for (int i = 0; i < majorCount; i++) {
            int ordinal = buf.m_130242_();
            int value = buf.m_130242_();
            // An ordinal outside the enum's range is skipped after its value has been read, so the
            // rest of the stream stays aligned.
            if (ordinal >= 0 && ordinal < statValues.length) {
                externalMajor.put(statValues[ordinal], value);
            }
        }
        Map<String, Double> externalPercent = new HashMap<>();
        int percentCount = buf.m_130242_();
        for (int i = 0; i < percentCount; i++) {
            String key = buf.m_130277_();
            double value = buf.readDouble();
            externalPercent.put(key, value);
        }
        // Each map handed to the packet here is non-null, even where the server side sent null.
        return new PacketServerToClientSyncPlayerData(level, currentXP, xpRequired, availableStatPoints, majorStats,
                totalSouls, harvestThreshold, pickNpc, pickPlayer, soulBonus, soulTiers, soulsSinceLastTier,
                externalMajor, externalPercent);
    }

    public static void handle(PacketServerToClientSyncPlayerData packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // DistExecutor runs applyOnClient only on the client dist, and enqueueWork moves it onto
        // the main thread.
        contextSupplier.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> applyOnClient(packet))
        );
        contextSupplier.get().setPacketHandled(true);
    }

    // ==========================================
    // INJECTION CLIENT
    // ==========================================
    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(PacketServerToClientSyncPlayerData packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            // With no local player there is no capability to write to, so the snapshot is kept for
            // applyPendingIfPresent.
            pendingSync = packet;
            return;
        }
        // Cleared before applying, so a replay through applyPendingIfPresent leaves nothing
        // pending.
        pendingSync = null;
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(capability -> {
            capability.setLevel(packet.level);
            capability.setCurrentXP(packet.currentXP);
            capability.setAvailableStatPoints(packet.availableStatPoints);
            for (MajorStatType stat : MajorStatType.values()) {
                capability.setSpentStat(stat, packet.majorStats.getOrDefault(stat, 0));
            }
            capability.setTotalSoulsCollected(packet.totalSoulsCollected);
            capability.setSoulHarvestThreshold(packet.soulHarvestThreshold);
            capability.setPickpocketSuccessNpc(packet.pickpocketSuccessNpc);
            capability.setPickpocketSuccessPlayer(packet.pickpocketSuccessPlayer);
            capability.setSoulHarvestTiersEarned(packet.soulTiersEarned);
            capability.setSoulsSinceLastTier(packet.soulsSinceLastTier);
            capability.applySoulBonusFromServer(packet.soulBonus);
            capability.getExternalStatBonuses().replaceTotalsFromServer(packet.externalMajorBonus, packet.externalDerivedPercent);
            // Called after all the setters, so the values just loaded from the server are not left
            // marked dirty.
            capability.clearDirty();
            // The required XP is not written to the capability; only the client cache holds it.
            PlayerRPGClientDataCache.setXpRequired(packet.xpRequired);

            EnumMap<MajorStatType, Integer> totals = new EnumMap<>(MajorStatType.class);
            for (MajorStatType stat : MajorStatType.values()) {
                // Read after every setter above has run, so the totals come from this packet's
                // values.
                totals.put(stat, capability.getMajorStat(stat));
            }
            PlayerRPGClientDataCache.updateDerivedStats(
                    PlayerDerivedStatCalculator.calculate(totals)
            );
        });
        // Runs whether or not the capability is present, as long as a local player exists.
        PlayerRPGClientDataCache.markNeedsGuiRefresh();
    }

    @OnlyIn(Dist.CLIENT)
    public static void applyPendingIfPresent() {
        // Does nothing unless a packet is pending and a local player now exists; applyOnClient
        // then clears the pending field.
        if (pendingSync != null && Minecraft.m_91087_().f_91074_ != null) {
            applyOnClient(pendingSync);
        }
    }

    /**
     * Only these five fields have getters; the rest are read only inside this class.
     */
    public int getLevel() { return level; }
    public long getCurrentXP() { return currentXP; }
    public long getXpRequired() { return xpRequired; }
    public int getAvailableStatPoints() { return availableStatPoints; }
    public EnumMap<MajorStatType, Integer> getMajorStats() { return majorStats; }
}
