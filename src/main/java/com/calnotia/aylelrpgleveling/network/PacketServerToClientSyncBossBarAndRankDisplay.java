/*
 * Copies the boss bar styles and the model scales for two mob ranks from the server's mob scaling
 * config to the client. fromConfig turns each boss setting into one BossBarStyle and reads the
 * rank 1 and rank 2 scales. encode writes the two scales and then each style with its nested head
 * layers, and decode reads them back in the same order and wraps the lists unmodifiable. handle
 * then passes everything to the client cache on the main thread.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.client.boss.BossBarAndRankDisplayClientCache;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client sync of the per-boss bar styles and the Elite/Primal rank model scales,
 * stored in the client-side boss bar and rank display cache.
 */
public class PacketServerToClientSyncBossBarAndRankDisplay {
	private final float eliteModelScale;
	private final float primalModelScale;
	private final List<BossBarStyle> styles;

	/** Per-boss HUD look: respawn timer, bar radius, colors, and the head layers. */
	public record BossBarStyle(String entityId, double respawnMinutes, double barRadius,
			int background, int frame, int text, int fill, int fillDark, int ghost,
			List<MobScalingConfigLoader.BossHeadLayer> head) {}

	public PacketServerToClientSyncBossBarAndRankDisplay(float eliteModelScale, float primalModelScale,
			List<BossBarStyle> styles) {
		this.eliteModelScale = eliteModelScale;
		this.primalModelScale = primalModelScale;
		// The list is kept as given; decoded packets carry an unmodifiable copy.
		this.styles = styles;
	}

	public static PacketServerToClientSyncBossBarAndRankDisplay fromConfig() {
		List<BossBarStyle> styles = new ArrayList<>();
		// One style per boss setting, in the order the settings map yields them.
		for (MobScalingConfigLoader.BossSetting boss : MobScalingConfigLoader.getBossSettings().values()) {
			styles.add(new BossBarStyle(boss.entityId(), boss.respawnMinutes(), boss.barRadius(),
					boss.background(), boss.frame(), boss.text(), boss.fill(), boss.fillDark(),
					boss.ghost(), boss.head()));
		}
		// Rank 1 = Elite, 2 = Primal.
		return new PacketServerToClientSyncBossBarAndRankDisplay(
				(float) MobScalingConfigLoader.getRankModelScale(1),
				(float) MobScalingConfigLoader.getRankModelScale(2),
				styles);
	}

	public static void encode(PacketServerToClientSyncBossBarAndRankDisplay packet, FriendlyByteBuf buf) {
		buf.writeFloat(packet.eliteModelScale);
		buf.writeFloat(packet.primalModelScale);
		// Each count is written before its items so decode knows how many to read; the style and
		// layer field orders here and in decode must match one for one.
		buf.m_130130_(packet.styles.size());
		for (BossBarStyle style : packet.styles) {
			buf.m_130070_(style.entityId());
			buf.writeDouble(style.respawnMinutes());
			buf.writeDouble(style.barRadius());
			buf.writeInt(style.background());
			buf.writeInt(style.frame());
			buf.writeInt(style.text());
			buf.writeInt(style.fill());
			buf.writeInt(style.fillDark());
			buf.writeInt(style.ghost());
			buf.m_130130_(style.head().size());
			// Layer fields go out as the texture string, six integers (u, v, w, h, texW, texH) and
			// four floats (x, y, dw, dh).
			for (MobScalingConfigLoader.BossHeadLayer layer : style.head()) {
				buf.m_130070_(layer.texture());
				buf.m_130130_(layer.u());
				buf.m_130130_(layer.v());
				buf.m_130130_(layer.w());
				buf.m_130130_(layer.h());
				buf.m_130130_(layer.texW());
				buf.m_130130_(layer.texH());
				buf.writeFloat(layer.x());
				buf.writeFloat(layer.y());
				buf.writeFloat(layer.dw());
				buf.writeFloat(layer.dh());
			}
		}
	}

	public static PacketServerToClientSyncBossBarAndRankDisplay decode(FriendlyByteBuf buf) {
		float elite = buf.readFloat();
		float primal = buf.readFloat();
		int count = buf.m_130242_();
		List<BossBarStyle> styles = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			String id = buf.m_130277_();
			double respawn = buf.readDouble();
			double radius = buf.readDouble();
			int background = buf.readInt();
			int frame = buf.readInt();
			int text = buf.readInt();
			int fill = buf.readInt();
			int fillDark = buf.readInt();
			int ghost = buf.readInt();
			int layers = buf.m_130242_();
			List<MobScalingConfigLoader.BossHeadLayer> head = new ArrayList<>(layers);
			for (int l = 0; l < layers; l++) {
				// Java evaluates constructor arguments left to right, so these reads consume the
				// layer fields in the order encode wrote them.
				head.add(new MobScalingConfigLoader.BossHeadLayer(buf.m_130277_(),
						buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
						buf.m_130242_(), buf.m_130242_(),
						buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
			}
			styles.add(new BossBarStyle(id, respawn, radius, background, frame, text, fill, fillDark,
					ghost, List.copyOf(head)));
		}
		// List.copyOf makes the style list and each head list unmodifiable, so the cache receives
		// lists that cannot be changed in place.
		return new PacketServerToClientSyncBossBarAndRankDisplay(elite, primal, List.copyOf(styles));
	}

	public static void handle(PacketServerToClientSyncBossBarAndRankDisplay packet,
			Supplier<NetworkEvent.Context> ctx) {
		// DistExecutor runs the update only in a client distribution, after enqueueWork has moved
		// it to the main thread.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> BossBarAndRankDisplayClientCache.update(packet.eliteModelScale,
						packet.primalModelScale, packet.styles)));
		ctx.get().setPacketHandled(true);
	}
}
