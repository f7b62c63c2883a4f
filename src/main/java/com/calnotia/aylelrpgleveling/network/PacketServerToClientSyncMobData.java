/*
 * Sends one mob's entity id, level, rarity and rank to the client mob cache. Rarity travels as its
 * enum constant name and rank as a single byte, and decode reads the fields in the order encode
 * writes them. handle queues the cache update and runs it only on the client side.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.client.mob.MobRPGClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketServerToClientSyncMobData {
	private final int entityId;
	private final int level;
	private final MobRarity rarity;
	/** 0 = ordinaire, 2 = boss primordial. */
	private final int rank;

	public PacketServerToClientSyncMobData(int entityId, int level, MobRarity rarity, boolean isPrimal) {
		// The boolean form maps a primal mob to rank 2 and any other mob to rank 0, so rank 1 can
		// only arrive through the int constructor.
		this(entityId, level, rarity, isPrimal ? 2 : 0);
	}

	public PacketServerToClientSyncMobData(int entityId, int level, MobRarity rarity, int rank) {
		this.entityId = entityId;
		this.level = level;
		this.rarity = rarity;
		this.rank = rank;
	}

	public static void encode(PacketServerToClientSyncMobData packet, FriendlyByteBuf buf) {
		buf.writeInt(packet.entityId);
		buf.writeInt(packet.level);
		buf.m_130070_(packet.rarity.name());
		// Rank must stay within -128 to 127: writeByte keeps only the low 8 bits and readByte
		// sign-extends them on the way back.
		buf.writeByte(packet.rank);
	}

	public static PacketServerToClientSyncMobData decode(FriendlyByteBuf buf) {
		int id = buf.readInt();
		int lvl = buf.readInt();
		MobRarity r;
		try {
			r = MobRarity.valueOf(buf.m_130277_());
		} catch (IllegalArgumentException e) {
			// A name with no matching constant falls back to BASIQUE instead of throwing out of
			// decode and losing the whole packet.
			r = MobRarity.BASIQUE;
		}
		int rank = buf.readByte();
		return new PacketServerToClientSyncMobData(id, lvl, r, rank);
	}

	public static void handle(PacketServerToClientSyncMobData packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> MobRPGClientCache.update(packet.entityId, packet.level, packet.rarity, packet.rank)));
		ctx.get().setPacketHandled(true);
	}
}
