/*
 * Sends a client a HUD icon state: which icon, current stacks, duration in ticks and maximum
 * stacks. The three-argument constructor defaults the icon to the hunter-eye kind. encode clamps
 * the values and decode reads them back unchanged. handle forwards them to
 * ArcherHunterEyeHudRenderer.receive on the client main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.hud.ArcherHunterEyeHudRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientArcherHunterEyeStacks {
    /**
     * Values for iconKind, which is written as the first byte of the packet.
     */
    public static final byte ICON_KIND_HUNTER_EYE = 0;
    public static final byte ICON_KIND_CHARGES_ARCANIQUES = 1;

    private final byte iconKind;
    private final int stacks;
    private final int durationTicks;
    private final int maxStacks;

    public PacketServerToClientArcherHunterEyeStacks(int stacks, int durationTicks, int maxStacks) {
        this(ICON_KIND_HUNTER_EYE, stacks, durationTicks, maxStacks);
    }

    public PacketServerToClientArcherHunterEyeStacks(byte iconKind, int stacks, int durationTicks, int maxStacks) {
        this.iconKind = iconKind;
        this.stacks = stacks;
        this.durationTicks = durationTicks;
        this.maxStacks = maxStacks;
    }

    public static void encode(PacketServerToClientArcherHunterEyeStacks packet, FriendlyByteBuf buf) {
        buf.writeByte(packet.iconKind);
        buf.m_130130_(Math.max(0, packet.stacks));
        // Duration and maximum stacks are raised to at least 1, so 0 ticks and 0 max go out as 1
        // and 1, while stacks may still be 0.
        buf.m_130130_(Math.max(1, packet.durationTicks));
        buf.m_130130_(Math.max(1, packet.maxStacks));
    }

    public static PacketServerToClientArcherHunterEyeStacks decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads match encode's order: kind,
        // stacks, duration, maximum. decode applies no clamping of its own.
        return new PacketServerToClientArcherHunterEyeStacks(buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PacketServerToClientArcherHunterEyeStacks packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArcherHunterEyeHudRenderer.receive(packet.iconKind, packet.stacks, packet.durationTicks, packet.maxStacks)));
        ctx.get().setPacketHandled(true);
    }
}
