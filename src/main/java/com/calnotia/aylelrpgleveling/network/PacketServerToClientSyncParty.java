/*
 * Replicates the player's party state (leader, loot mode, members and the party size limit) to the
 * client party cache. A null leader id means no party: encode then writes only the size limit and
 * a false flag, and decode turns that back into noParty. Otherwise encode writes the leader, the
 * loot mode ordinal, a member count capped at 32 and each member's fields; decode reads them in
 * the same order, capping the count again.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.party.PartyClientCache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C : réplique l'état de groupe du joueur (liste des membres + mode de butin)
 * vers le cache client.
 *
 * <p>La liste est tronquée à {@link #MAX_MEMBERS_ON_WIRE} à l'encodage et
 * re-tronquée au décodage pour borner toute trame hostile.
 */
public class PacketServerToClientSyncParty {

	/** Nombre maximal de membres transmis. */
	private static final int MAX_MEMBERS_ON_WIRE = 32;

	/** Un membre du parti. */
	public record MemberEntry(UUID id, String name, boolean online, String classId, int level) {}

	private final UUID leaderId;
	private final PartyLootMode lootMode;
	private final List<MemberEntry> members;
	private final int maxMembers;

	public PacketServerToClientSyncParty(UUID leaderId, PartyLootMode lootMode,
			List<MemberEntry> members, int maxMembers) {
		this.leaderId = leaderId;
		// A null loot mode defaults to RANDOM, so encode can always take its ordinal.
		this.lootMode = lootMode == null ? PartyLootMode.RANDOM : lootMode;
		// A null member list becomes an empty list, so encode can read its size without a null
		// check.
		this.members = members == null ? List.of() : members;
		this.maxMembers = maxMembers;
	}

	/** État vide : pas de parti. */
	public static PacketServerToClientSyncParty noParty(int maxMembers) {
		return new PacketServerToClientSyncParty(
				null, PartyLootMode.RANDOM, List.of(), maxMembers);
	}

	public static void encode(PacketServerToClientSyncParty packet, FriendlyByteBuf buf) {
		buf.m_130130_(packet.maxMembers);
		// Only the leader id decides whether a party is sent; a non-null leader with no members
		// still writes a party with a count of 0.
		boolean hasParty = packet.leaderId != null;
		buf.writeBoolean(hasParty);
		if (!hasParty) return;

		buf.m_130077_(packet.leaderId);
		// Sent as an ordinal, so server and client must declare PartyLootMode constants in the
		// same order; decode maps the number back through byOrdinal.
		buf.m_130130_(packet.lootMode.ordinal());
		// With 40 members, for example, the count is 32 and only the first 32 entries are written.
		int count = Math.min(packet.members.size(), MAX_MEMBERS_ON_WIRE);
		buf.m_130130_(count);
		for (int i = 0; i < count; i++) {
			MemberEntry m = packet.members.get(i);
			buf.m_130077_(m.id());
			buf.m_130072_(m.name(), 64);
			buf.writeBoolean(m.online());
			buf.m_130072_(m.classId(), 64);
			buf.m_130130_(m.level());
		}
	}

	public static PacketServerToClientSyncParty decode(FriendlyByteBuf buf) {
		int maxMembers = buf.m_130242_();
		boolean hasParty = buf.readBoolean();
		if (!hasParty) return noParty(maxMembers);

		UUID leaderId = buf.m_130259_();
		PartyLootMode lootMode = PartyLootMode.byOrdinal(buf.m_130242_());
		int count = Math.min(buf.m_130242_(), MAX_MEMBERS_ON_WIRE);
		// Math.max keeps the list capacity non-negative if the count read is negative; in that
		// case the loop adds nothing.
		List<MemberEntry> members = new ArrayList<>(Math.max(0, count));
		for (int i = 0; i < count; i++) {
			members.add(new MemberEntry(
					buf.m_130259_(), buf.m_130136_(64), buf.readBoolean(),
					buf.m_130136_(64), buf.m_130242_()));
		}
		return new PacketServerToClientSyncParty(leaderId, lootMode, members, maxMembers);
	}

	public static void handle(PacketServerToClientSyncParty packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> PartyClientCache.apply(
				packet.leaderId, packet.lootMode, packet.members, packet.maxMembers));
		ctx.get().setPacketHandled(true);
	}
}
