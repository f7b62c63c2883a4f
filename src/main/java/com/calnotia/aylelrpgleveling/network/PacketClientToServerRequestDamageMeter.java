package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.combat.PlayerDamageMeterTracker;
import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The client requests a damage meter period's rankings. Repeated requests for the same period
 * within the meter refresh interval are ignored.
 */
public class PacketClientToServerRequestDamageMeter {

    /**
     * Last answered request per player ({tick, period}), removed by {@link #forget}.
     */
    private static final Map<UUID, long[]> LAST_REQUEST = new HashMap<>();

    /**
     * Only 0 to 2 are served; handle drops any other value.
     */
    private final byte period;

    public PacketClientToServerRequestDamageMeter(byte period) {
        this.period = period;
    }

    /**
     * Encode the message in the packet buffer.
     */
    public static void encode(PacketClientToServerRequestDamageMeter p, FriendlyByteBuf b) {
        b.writeByte(p.period);
    }

    /**
     * Convert the packet buffer to an instance of the PacketClientToServerRequestDamageMeter class
     */
    public static PacketClientToServerRequestDamageMeter decode(FriendlyByteBuf b) {
        return new PacketClientToServerRequestDamageMeter(b.readByte());
    }

    /**
     * Responds with the requested period's rankings, unless the same period was answered for
     * this player less than the throttle interval ago.
     */
    public static void handle(PacketClientToServerRequestDamageMeter p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // Unknown period: ignore.
            if (p.period < 0 || p.period > 2) {
                return;
            }
            long gameTime = player.f_8924_.m_129783_().m_46467_();
            long[] last = LAST_REQUEST.get(player.m_20148_());
            // The throttle is the meter refresh interval minus 2 ticks, but never below 10.
            // Example: refresh 40 gives 38, and refresh 8 gives 10.
            int throttleTicks = Math.max(10, PartyConfigLoader.getMeterRefreshTicks() - 2);
            // A different period from the last answered one is served at once. So is a request
            // when game time went backwards.
            if (last != null && last[1] == p.period
                    && gameTime >= last[0] && gameTime - last[0] < throttleTicks) {
                return;
            }
            // The period is stored as a long next to the tick, as {tick, period}.
            LAST_REQUEST.put(player.m_20148_(), new long[]{gameTime, p.period});
            CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientDamageMeterData(p.period,
                            PlayerDamageMeterTracker.rowsFor(player, p.period)));
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Releases a player's throttle entry.
     */
    public static void forget(UUID playerId) {
        // Removing an id that has no entry does nothing.
        LAST_REQUEST.remove(playerId);
    }
}
