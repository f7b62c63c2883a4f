/*
 * Sends a single player a reaction group and a level number after a sale, for ItemBuyerScreen to
 * display. groupForRarity gives the group name for a rarity, and send builds the packet for one
 * player. encode writes the group and level, and decode reads them back. handle runs applyOnClient
 * on the client main thread, which acts only when the checked client field holds an
 * ItemBuyerScreen.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.gui.ItemBuyerScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server to the selling player: Aldric's reaction to a sale, given as a reaction group
 * (derived from the rarity) and the level reached.
 */
public class PacketServerToClientAldricSaleReaction {

    private final String group;
    private final int levelReached;

    public PacketServerToClientAldricSaleReaction(String group, int levelReached) {
        // A null group falls back to basic, the same default groupForRarity uses, so encode never
        // gets null.
        this.group = group != null ? group : "basic";
        this.levelReached = levelReached;
    }

    /** Maps a rarity name onto Aldric's reaction groups; null or unknown gives "basic". */
    public static String groupForRarity(String rarity) {
        if (rarity == null) return "basic";
        switch (rarity) {
            // COMMUN and COMMUN_RARE share the common group; the String switch is exact and
            // case-sensitive, so for example rare in lower case falls through to basic.
            case "COMMUN", "COMMUN_RARE" -> { return "common"; }
            case "RARE" -> { return "rare"; }
            case "LEGENDAIRE" -> { return "legendary"; }
            case "MYTHIQUE" -> { return "mythic"; }
            case "DIVIN" -> { return "divine"; }
            default -> { return "basic"; }
        }
    }

    public static void encode(PacketServerToClientAldricSaleReaction packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.group, 32);
        buf.m_130130_(packet.levelReached);
    }

    public static PacketServerToClientAldricSaleReaction decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the group is read before the level, matching
        // encode's order.
        return new PacketServerToClientAldricSaleReaction(buf.m_130136_(32), buf.m_130242_());
    }

    public static void handle(PacketServerToClientAldricSaleReaction packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> applyOnClient(packet)));
        ctx.get().setPacketHandled(true);
    }

    private static void applyOnClient(PacketServerToClientAldricSaleReaction packet) {
        // Nothing happens unless the checked client field holds an ItemBuyerScreen; otherwise the
        // reaction is simply dropped.
        if (Minecraft.m_91087_().f_91080_ instanceof ItemBuyerScreen screen) {
            screen.receiveSaleReaction(packet.group, packet.levelReached);
        }
    }

    static void send(ServerPlayer player, String group, int levelReached) {
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientAldricSaleReaction(group, levelReached));
    }
}
