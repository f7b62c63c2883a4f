/*
 * Snapshots one party member's health, shield, mana, endurance, level and class, plus up to 12
 * living companions, and sends them to the client party cache. capture builds the packet on the
 * server from the player and a mixed list of companion objects. contentHash folds the values,
 * rounded to tenths, into a long, so two snapshots can be compared without checking each field.
 * encode and decode write and read the fields in one fixed order, capping companions at 12 on both
 * sides. handle wraps the values in a PartyClientCache.MemberStatus and applies it together with
 * the member id through the work queue.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.combat.ShieldAbsorbManager;
import com.calnotia.aylelrpgleveling.party.PartyClientCache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C : l'état d'un membre du groupe (vie / bouclier / mana / endurance /
 * niveau / classe), + ceux de ses compagnons actifs (mêmes stats).
 *
 * <p>Le HP vient du serveur. Le bouclier vient de
 * {@link ShieldAbsorbManager}. Mana/endurance via {@link CalnotiaRPGAPI}.</p>
 */
public class PacketServerToClientSyncPartyMemberStatus {

	/**
	 * Companion cap, used by capture, encode and decode alike.
	 */
	private static final int MAX_COMPANIONS = 12;

	private final UUID memberId;
	private final float health;
	private final float maxHealth;
	private final float shield;
	private final float mana;
	private final float maxMana;
	private final float endurance;
	private final float maxEndurance;
	private final int level;
	private final String classId;
	private final List<CompanionStatus> companions;

	public record CompanionStatus(String customName, String speciesKey, int level,
			float health, float maxHealth, float mana, float maxMana, float shield) {}

	public PacketServerToClientSyncPartyMemberStatus(UUID memberId, float health,
			float maxHealth, float shield, float mana, float maxMana,
			float endurance, float maxEndurance, int level, String classId,
			List<CompanionStatus> companions) {
		this.memberId = memberId;
		this.health = health;
		this.maxHealth = maxHealth;
		this.shield = shield;
		this.mana = mana;
		this.maxMana = maxMana;
		this.endurance = endurance;
		this.maxEndurance = maxEndurance;
		this.level = level;
		// A null class id becomes an empty string, so contentHash and encode can use it without
		// null checks.
		this.classId = classId == null ? "" : classId;
		this.companions = companions;
	}

	/**
	 * Accepts two element kinds: PartyCompanionInfo, which carries name, species, level and mana,
	 * and plain LivingEntity, which gets an empty name, level 0 and zero mana. Any other kind is
	 * skipped.
	 */
	public static PacketServerToClientSyncPartyMemberStatus capture(ServerPlayer player, List<?> companions) {
		List<CompanionStatus> list = new ArrayList<>();
		if (companions != null) {
			for (Object o : companions) {
				// Checked before each element, so at most 12 companions are added; skipped
				// elements do not count toward the cap.
				if (list.size() >= MAX_COMPANIONS) break;
				LivingEntity c = null;
				String name = "";
				String speciesKey = null;
				int level = 0;
				float compMana = 0f, compMaxMana = 0f;
				if (o instanceof CalnotiaRPGAPI.PartyCompanionInfo info) {
					compMana = info.mana();
					compMaxMana = info.maxMana();
					c = info.entity();
					name = info.customName() == null ? "" : info.customName();
					// Names are cut to 64 characters, the same limit encode writes them with.
					if (name.length() > 64) name = name.substring(0, 64);
					speciesKey = info.speciesKey();
					// Negative levels are clamped to 0.
					level = Math.max(0, info.level());
				} else if (o instanceof LivingEntity living) {
					c = living;
				} else {
					continue;
				}
				// Entities that are null or fail the m_6084_ check are dropped before any of their
				// stats are read.
				if (c == null || !c.m_6084_()) continue;
				// Repli sur l'id de description du type d'entité si l'API n'a pas fourni d'espèce.
				if (speciesKey == null || speciesKey.isEmpty()) {
					speciesKey = c.m_6095_().m_20675_();
				}
				list.add(new CompanionStatus(name, speciesKey, level,
						c.m_21223_(), c.m_21233_(),
						compMana, compMaxMana, ShieldAbsorbManager.getShieldAmount(c)));
			}
		}

		return new PacketServerToClientSyncPartyMemberStatus(
				player.m_20148_(),
				player.m_21223_(), player.m_21233_(),
				ShieldAbsorbManager.getShieldAmount(player),
				CalnotiaRPGAPI.getPlayerCurrentMana(player),
				CalnotiaRPGAPI.getPlayerMaxMana(player),
				CalnotiaRPGAPI.getPlayerCurrentEndurance(player),
				CalnotiaRPGAPI.getPlayerMaxEndurance(player),
				CalnotiaRPGAPI.getPlayerLevel(player),
				CalnotiaRPGAPI.getActiveClassId(player),
				list);
	}

	public long contentHash() {
		long h = 17L;
		// Each float is multiplied by 10 and rounded, so small changes can hash the same: health
		// 19.96 and 20.04 both give 200.
		h = h * 31L + Math.round(health * 10f);
		h = h * 31L + Math.round(maxHealth * 10f);
		h = h * 31L + Math.round(shield * 10f);
		h = h * 31L + Math.round(mana * 10f);
		h = h * 31L + Math.round(maxMana * 10f);
		h = h * 31L + Math.round(endurance * 10f);
		h = h * 31L + Math.round(maxEndurance * 10f);
		// The long wraps silently on overflow, which Java defines, so the result stays
		// deterministic for equal inputs.
		h = h * 31L + level;
		h = h * 31L + classId.hashCode();
		// Companion order matters: swapping two companions changes the hash even when their stats
		// do not.
		for (CompanionStatus c : companions) {
			h = h * 31L + c.customName().hashCode();
			h = h * 31L + c.speciesKey().hashCode();
			h = h * 31L + c.level();
			h = h * 31L + Math.round(c.health() * 10f);
			h = h * 31L + Math.round(c.maxHealth() * 10f);
			h = h * 31L + Math.round(c.mana() * 10f);
			h = h * 31L + Math.round(c.maxMana() * 10f);
			h = h * 31L + Math.round(c.shield() * 10f);
		}
		return h;
	}

	/** Niveau du joueur. */
	public int level() { return level; }

	/** ID de classe active du joueur. */
	public String classId() { return classId; }

	public static void encode(PacketServerToClientSyncPartyMemberStatus p, FriendlyByteBuf buf) {
		// The field order here must match decode exactly; floats are sent in full, not rounded as
		// in contentHash.
		buf.m_130077_(p.memberId);
		buf.writeFloat(p.health);
		buf.writeFloat(p.maxHealth);
		buf.writeFloat(p.shield);
		buf.writeFloat(p.mana);
		buf.writeFloat(p.maxMana);
		buf.writeFloat(p.endurance);
		buf.writeFloat(p.maxEndurance);
		buf.m_130130_(p.level);
		// String limits here (64 for class id and name, 128 for species) must equal the limits
		// decode reads with.
		buf.m_130072_(p.classId, 64);
		// Capped again because the constructor accepts a companion list of any length.
		int count = Math.min(p.companions.size(), MAX_COMPANIONS);
		buf.m_130130_(count);
		for (int i = 0; i < count; i++) {
			CompanionStatus c = p.companions.get(i);
			buf.m_130072_(c.customName(), 64);
			buf.m_130072_(c.speciesKey(), 128);
			buf.m_130130_(c.level());
			buf.writeFloat(c.health());
			buf.writeFloat(c.maxHealth());
			buf.writeFloat(c.mana());
			buf.writeFloat(c.maxMana());
			buf.writeFloat(c.shield());
		}
	}

	public static PacketServerToClientSyncPartyMemberStatus decode(FriendlyByteBuf buf) {
		UUID memberId = buf.m_130259_();
		float health = buf.readFloat();
		float maxHp = buf.readFloat();
		float shield = buf.readFloat();
		float mana = buf.readFloat();
		float maxMana = buf.readFloat();
		float endurance = buf.readFloat();
		float maxEndurance = buf.readFloat();
		int level = buf.m_130242_();
		String classId = buf.m_130136_(64);
		// The count read is clamped to 12, and Math.max guards the capacity if it is negative; in
		// that case the loop runs zero times.
		int n = Math.min(buf.m_130242_(), MAX_COMPANIONS);
		List<CompanionStatus> companions = new ArrayList<>(Math.max(0, n));
		for (int i = 0; i < n; i++) {
			String cname = buf.m_130136_(64);
			String species = buf.m_130136_(128);
			int clevel = buf.m_130242_();
			float ch = buf.readFloat();
			float cmh = buf.readFloat();
			float cm = buf.readFloat();
			float cmm = buf.readFloat();
			float cs = buf.readFloat();
			companions.add(new CompanionStatus(cname, species, clevel, ch, cmh, cm, cmm, cs));
		}
		return new PacketServerToClientSyncPartyMemberStatus(memberId, health, maxHp,
				shield, mana, maxMana, endurance, maxEndurance, level, classId, List.copyOf(companions));
	}

	public static void handle(PacketServerToClientSyncPartyMemberStatus p, Supplier<NetworkEvent.Context> ctx) {
		// Stats go into MemberStatus in its parameter order, with memberId passed as a separate
		// second argument to applyStatus.
		ctx.get().enqueueWork(() -> PartyClientCache.applyStatus(
				new PartyClientCache.MemberStatus(
						p.health, p.maxHealth, p.shield,
						p.mana, p.maxMana,
						p.endurance, p.maxEndurance,
						p.level, p.classId,
						p.companions),
				p.memberId));
		ctx.get().setPacketHandled(true);
	}
}
