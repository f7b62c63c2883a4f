package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.data.TopCustomersData;
import com.calnotia.aylelrpgleveling.menu.ItemBuyerMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server for the top entry of a {@link TopCustomersData} ranking view, answered with a
 * {@link PacketServerToClientAldricRumorData}.
 */
public class PacketClientToServerRequestAldricRumorData {

    /**
     * KIND_BEST_CLIENT has no case in the switch below, so it and any unknown byte fall to view
     * index 1.
     */
    public static final byte KIND_BEST_CLIENT = 0;
    public static final byte KIND_BIGGEST_SALE = 1;
    public static final byte KIND_ITEMS_SOLD = 2;
    public static final byte KIND_WEALTH = 3;

    /**
     * Minimum number of ticks between two answered requests from the same player.
     */
    private static final long MIN_INTERVAL_TICKS = 20L;
    /**
     * Read and written only inside the enqueued work, which runs on the server thread, so a plain
     * HashMap is used. Keyed by player UUID.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    private final byte kind;

    public PacketClientToServerRequestAldricRumorData(byte kind) {
        this.kind = kind;
    }

    public static void encode(PacketClientToServerRequestAldricRumorData p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
    }

    public static PacketClientToServerRequestAldricRumorData decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestAldricRumorData(buf.readByte());
    }

    /**
     * Looks up the top entry of the requested view in {@code TopCustomersData} and responds with a rumor packet.
     * Ignores requests when the item buyer menu isn't open or when requests arrive too quickly.
     */
    public static void handle(PacketClientToServerRequestAldricRumorData p, Supplier<NetworkEvent.Context> ctx) {
        // The lookup runs on the server thread. The packet is marked handled straight away, even
        // when the work later returns early.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // Only served while the item buyer menu is open.
            if (!(player.f_36096_ instanceof ItemBuyerMenu)) {
                return;
            }

            // Dedup: ignore any request that came too soon after the previous one.
            long now = player.m_284548_().m_46467_();
            Long last = LAST_REQUEST.get(player.m_20148_());
            // If game time went backwards (now < last), the request is answered. Example: last =
            // 100, so now = 115 is ignored and now = 120 is answered.
            if (last != null && now - last < MIN_INTERVAL_TICKS && now >= last) {
                return;
            }
            // Only answered requests are recorded, so ignored ones don't push the next allowed
            // time further out.
            LAST_REQUEST.put(player.m_20148_(), now);

            // Maps the requested "kind" to the TopCustomersData view index.
            int viewIndex = switch (p.kind) {
                case KIND_BIGGEST_SALE -> 2;
                case KIND_ITEMS_SOLD -> 0;
                case KIND_WEALTH -> 3;
                default -> 1;
            };

            // First page, a single entry.
            TopCustomersData.RegistryPage page = TopCustomersData.get(player.m_20194_())
                    .getPage(player.m_20194_(), viewIndex, 0, 1);
            TopCustomersData.RegistryEntry top = page.entries().isEmpty()
                    ? null : page.entries().get(0);
            // This compares names, not UUIDs. It is false when the view has no entries.
            boolean self = top != null && top.playerName().equals(
                    player.m_36316_().getName());
            // top is null when the view is empty.
            PacketServerToClientAldricRumorData.send(player, p.kind, top, self);
        });
        ctx.get().setPacketHandled(true);
    }
}
