/*
 * Carries one XP-gain line from server to client: a short line key and a chat component, written
 * and read in the same order, then handed on the client main thread to the HUD renderer's show
 * method.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.hud.XpGainLinesHudRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: one XP-gain line shown by the HUD renderer. */
public class PacketServerToClientShowXpGainLine {
	private final String line;
	private final Component text;

	public PacketServerToClientShowXpGainLine(String line, Component text) {
		this.line = line;
		this.text = text;
	}

	public static void encode(PacketServerToClientShowXpGainLine packet, FriendlyByteBuf buf) {
		// The key limit of 32 matches the read in decode, so the two must change together.
		buf.m_130072_(packet.line, 32);
		buf.m_130083_(packet.text);
	}

	public static PacketServerToClientShowXpGainLine decode(FriendlyByteBuf buf) {
		return new PacketServerToClientShowXpGainLine(buf.m_130136_(32), buf.m_130238_());
	}

	public static void handle(PacketServerToClientShowXpGainLine packet, Supplier<NetworkEvent.Context> ctx) {
		// enqueueWork moves the call onto the main thread, and DistExecutor runs it only in a
		// client distribution.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> XpGainLinesHudRenderer.show(packet.line, packet.text)));
		ctx.get().setPacketHandled(true);
	}
}
