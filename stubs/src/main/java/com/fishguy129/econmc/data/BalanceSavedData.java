// Stand-in for EconMC's BalanceSavedData: only the members this mod calls (a balance per player UUID, saved with the world).
package com.fishguy129.econmc.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class BalanceSavedData extends SavedData {
    private static final String DATA_NAME = "econmc_balances";

    private final Map<UUID, Long> balances = new HashMap<>();

    public BalanceSavedData() {
    }

    /** The balances of the server's world, kept in the overworld's data storage. */
    public static BalanceSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BalanceSavedData::load, BalanceSavedData::new, DATA_NAME);
    }

    public static BalanceSavedData load(CompoundTag tag) {
        BalanceSavedData data = new BalanceSavedData();
        CompoundTag stored = tag.m_128469_("balances");
        for (String key : stored.m_128431_()) {
            data.balances.put(UUID.fromString(key), stored.m_128454_(key));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag stored = new CompoundTag();
        balances.forEach((id, amount) -> stored.m_128356_(id.toString(), amount));
        tag.m_128365_("balances", stored);
        return tag;
    }

    /** Balance of a player; 0 for a player never seen. */
    public long getBalance(UUID playerId) {
        return balances.getOrDefault(playerId, 0L);
    }

    public void setBalance(UUID playerId, long amount) {
        balances.put(playerId, amount);
        m_77762_();
    }

    /** A copy of every stored balance. */
    public Map<UUID, Long> getAllBalancesSnapshot() {
        return new HashMap<>(balances);
    }
}
