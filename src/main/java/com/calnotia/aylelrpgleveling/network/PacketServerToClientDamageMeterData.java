/*
 * Carries a Damage Meter snapshot for one period to a client: for each player a UUID, total
 * damage, DPS and four per-type amounts. encode writes the period byte, a row count capped at
 * MAX_ROWS, and each row field by field. decode reads the same layout into new Row objects. handle
 * hands the period and rows to DamageMeterClientCache.apply on the client main thread, without
 * going through DistExecutor.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.combat.DamageMeterClientCache;
import com.calnotia.aylelrpgleveling.combat.PlayerDamageMeterTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur → client : instantané du Damage Meter pour une période donnée (dégâts par joueur, total, DPS et
 * répartition en quatre types).
 */
public class PacketServerToClientDamageMeterData {
    /** Borne du nombre de lignes à l'encodage et au décodage. */
    private static final int MAX_ROWS = 16;

    private final byte period;
    private final List<PlayerDamageMeterTracker.Row> rows;

    public PacketServerToClientDamageMeterData(byte period, List<PlayerDamageMeterTracker.Row> rows) {
        this.period = period;
        this.rows = rows;
    }

    public static void encode(PacketServerToClientDamageMeterData p, FriendlyByteBuf buf) {
        buf.writeByte(p.period);
        // Rows beyond the first 16 are not sent; a list of 20 goes out as 16 rows in list order,
        // so the list's ordering decides which rows are kept.
        int count = Math.min(MAX_ROWS, p.rows.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            PlayerDamageMeterTracker.Row row = p.rows.get(i);
            buf.m_130077_(row.playerId());
            buf.writeFloat(row.total());
            buf.writeFloat(row.dps());
            // Each row's kinds array must hold at least four entries; exactly four floats are
            // written, matching the fixed four that decode reads.
            for (int k = 0; k < 4; k++) {
                buf.writeFloat(row.kinds()[k]);
            }
        }
    }

    public static PacketServerToClientDamageMeterData decode(FriendlyByteBuf buf) {
        byte period = buf.readByte();
        // The same cap of 16 as encode is applied to the count before any rows are read.
        int count = Math.min(MAX_ROWS, buf.m_130242_());
        List<PlayerDamageMeterTracker.Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.m_130259_();
            float total = buf.readFloat();
            float dps = buf.readFloat();
            float[] kinds = new float[4];
            for (int k = 0; k < kinds.length; k++) {
                kinds[k] = buf.readFloat();
            }
            rows.add(new PlayerDamageMeterTracker.Row(id, total, dps, kinds));
        }
        return new PacketServerToClientDamageMeterData(period, rows);
    }

    public static void handle(PacketServerToClientDamageMeterData p, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork makes the cache update run on the main thread rather than the network
        // thread.
        ctx.get().enqueueWork(() -> DamageMeterClientCache.apply(p.period, p.rows));
        ctx.get().setPacketHandled(true);
    }
}
