package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec;
import com.calnotia.aylelrpgleveling.api.NpcNotorietySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server reply to a notoriety-page request: the requesting player's own NPC notoriety plus
 * one page of the leaderboard for {@code npcType} and its reward ladder.
 */
public class PacketServerToClientNpcNotorietyPage {
	/**
	 * One reward mark: the reward-ladder level that gives it, and what it hands out.
	 */
	public record RewardRow(int level, List<NpcNotorietyPageSpec.Line> gifts) {
	}

	/**
	 * The leveling reward ladder: stored reward marks, plus the repeat mark repeated every
	 * {@code repeatEveryLevels} levels past {@code repeatAfterLevel}.
	 * {@link #isEmpty} reports whether there is no reward at all.
	 */
	public record Rewards(
			int rewardedLevel,
			List<RewardRow> rows,
			int repeatAfterLevel,
			int repeatEveryLevels,
			List<NpcNotorietyPageSpec.Line> repeatGifts) {

		/**
		 * Used when Data carries no reward ladder, so encode still writes a full empty ladder and
		 * decode always yields a non-null Rewards.
		 */
		public static final Rewards NONE = new Rewards(0, List.of(), 0, 0, List.of());

		/**
		 * The repeat mark only counts with a positive interval and at least one gift. For example,
		 * no rows, repeatEveryLevels 5 and no repeat gifts still reports empty.
		 */
		public boolean isEmpty() {
			return rows.isEmpty() && (repeatEveryLevels <= 0 || repeatGifts.isEmpty());
		}
	}

	/** One leaderboard row. */
	public record Row(int rank, String name, int level, long points) {
	}

	/**
	 * Everything a notoriety page needs: the player's notoriety in {@link #snapshot}, the UI
	 * strings in {@link #spec}, the viewer's own seat on the leaderboard via the two rank
	 * fields, the current leaderboard page and the reward ladder.
	 */
	public record Data(
			String npcType,
			NpcNotorietySnapshot snapshot,
			NpcNotorietyPageSpec spec,
			int ownRank,
			int rankedCount,
			int page,
			int totalPages,
			List<Row> rows,
			Rewards rewards) {
	}

	// Lists are clamped on both sides.
	private static final int MAX_REWARD_ROWS = 24;
	private static final int MAX_GIFTS = 6;
	private static final int MAX_ROWS = 50;
	private final Data data;

	public PacketServerToClientNpcNotorietyPage(Data data) {
		this.data = data;
	}

	public static void encode(PacketServerToClientNpcNotorietyPage packet, FriendlyByteBuf buf) {
		Data d = packet.data;
		// Every string cap and field order here must match decode exactly, since the buffer
		// carries no field tags.
		buf.m_130072_(d.npcType, 64);
		NpcNotorietySnapshot s = d.snapshot;
		buf.m_130130_(s.level());
		buf.m_130103_(s.pointsIntoLevel());
		buf.m_130103_(s.pointsForNextLevel());
		buf.m_130103_(s.totalPoints());
		d.spec.encode(buf);
		buf.m_130130_(d.ownRank);
		buf.m_130130_(d.rankedCount);
		buf.m_130130_(d.page);
		buf.m_130130_(d.totalPages);
		// Only the first 50 rows are sent. The clamped count is the one written, so decode reads
		// exactly that many rows.
		int n = Math.min(d.rows.size(), MAX_ROWS);
		buf.m_130130_(n);
		for (int i = 0; i < n; i++) {
			Row r = d.rows.get(i);
			buf.m_130130_(r.rank);
			buf.m_130072_(r.name, 64);
			buf.m_130130_(r.level);
			buf.m_130103_(r.points);
		}

		// The reward ladder.
		Rewards rw = d.rewards == null ? Rewards.NONE : d.rewards;
		buf.m_130130_(rw.rewardedLevel());
		// Only the first 24 reward marks are sent, and each mark carries at most 6 gifts (see
		// writeGifts).
		int rn = Math.min(rw.rows().size(), MAX_REWARD_ROWS);
		buf.m_130130_(rn);
		for (int i = 0; i < rn; i++) {
			RewardRow row = rw.rows().get(i);
			buf.m_130130_(row.level());
			writeGifts(buf, row.gifts());
		}
		buf.m_130130_(rw.repeatAfterLevel());
		buf.m_130130_(rw.repeatEveryLevels());
		writeGifts(buf, rw.repeatGifts());
	}

	private static void writeGifts(FriendlyByteBuf buf, List<NpcNotorietyPageSpec.Line> gifts) {
		int n = Math.min(gifts.size(), MAX_GIFTS);
		buf.m_130130_(n);
		for (int i = 0; i < n; i++) NpcNotorietyPageSpec.writeLine(buf, gifts.get(i));
	}

	private static List<NpcNotorietyPageSpec.Line> readGifts(FriendlyByteBuf buf) {
		// Uses the same cap as writeGifts. The returned list is unmodifiable.
		int n = Math.min(buf.m_130242_(), MAX_GIFTS);
		List<NpcNotorietyPageSpec.Line> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(NpcNotorietyPageSpec.readLine(buf));
		return List.copyOf(out);
	}

	public static PacketServerToClientNpcNotorietyPage decode(FriendlyByteBuf buf) {
		String npcType = buf.m_130136_(64);
		NpcNotorietySnapshot snapshot = new NpcNotorietySnapshot(
				buf.m_130242_(), buf.m_130258_(), buf.m_130258_(), buf.m_130258_());
		NpcNotorietyPageSpec spec = NpcNotorietyPageSpec.decode(buf);
		int ownRank = buf.m_130242_();
		int ranked = buf.m_130242_();
		int page = buf.m_130242_();
		int totalPages = buf.m_130242_();
		int n = Math.min(buf.m_130242_(), MAX_ROWS);
		List<Row> rows = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			rows.add(new Row(buf.m_130242_(), buf.m_130136_(64), buf.m_130242_(), buf.m_130258_()));
		}

		int rewarded = buf.m_130242_();
		int rn = Math.min(buf.m_130242_(), MAX_REWARD_ROWS);
		List<RewardRow> rewardRows = new ArrayList<>(rn);
		for (int i = 0; i < rn; i++) rewardRows.add(new RewardRow(buf.m_130242_(), readGifts(buf)));
		int repeatAfter = buf.m_130242_();
		int repeatEvery = buf.m_130242_();
		Rewards rewards = new Rewards(rewarded, List.copyOf(rewardRows), repeatAfter, repeatEvery,
				readGifts(buf));

		return new PacketServerToClientNpcNotorietyPage(
				new Data(npcType, snapshot, spec, ownRank, ranked, page, totalPages, List.copyOf(rows),
						rewards));
	}

	public static void handle(PacketServerToClientNpcNotorietyPage packet, Supplier<NetworkEvent.Context> ctx) {
		// The cache is keyed by npcType, so a newer reply for the same type replaces the older
		// one.
		ctx.get().enqueueWork(() ->
				// Cache the reply; screens read it through clientPage.
				CLIENT_PAGES.put(packet.data.npcType(), packet.data));
		ctx.get().setPacketHandled(true);
	}

	// =========================================================
	// Client-side cache — read when a notoriety page is opened
	// =========================================================
	private static final Map<String, Data> CLIENT_PAGES = new ConcurrentHashMap<>();

	/** The latest notoriety page received for {@code npcType}; {@code null} until the server replies. */
	public static Data clientPage(String npcType) {
		return CLIENT_PAGES.get(npcType);
	}

	/**
	 * After this, clientPage returns null for the type until the next reply arrives.
	 */
	public static void forget(String npcType) {
		CLIENT_PAGES.remove(npcType);
	}
}
