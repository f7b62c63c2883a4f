/*
 * Keeps world-wide merchant sale totals for each player and turns them into ranked, paged
 * leaderboard views. recordSale folds each trade into four maps keyed by player UUID. getPage
 * picks a collector for the requested view, sorts its rows, then cuts one page and numbers ranks
 * against the full list. notorietyRanking reads the same value-earned ledger but gives tied values
 * a shared rank. The wealth view reads balances from the economy handler instead of these maps,
 * and load and the overriding save method move the maps to and from a list of per-player compound
 * tags.
 */
package com.calnotia.aylelrpgleveling.data;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietySnapshot;
import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-scoped leaderboard of player trade activity (summed sales count, summed value earned,
 * and the single biggest trade by value).
 */
public class TopCustomersData extends SavedData {

    /**
     * Key under which get stores and finds this data, so it must stay fixed for existing saves to
     * be found again.
     */
    private static final String DATA_NAME = "aylelrpg_top_customers";

    /** Registry view modes. */
    public static final int VIEW_ITEMS_SOLD = 0;
    public static final int VIEW_VALUE_EARNED = 1;
    public static final int VIEW_BIGGEST_SALE = 2;
    public static final int VIEW_WEALTH = 3;
    public static final int VIEW_NOTORIETY = 4;
    /**
     * One past the highest view id; getPage sends any view outside 0 to VIEW_COUNT - 1 to the
     * items-sold view.
     */
    public static final int VIEW_COUNT = 5;

    /** One registry row as returned to the GUI; the fields' meaning depends on {@code view}. */
    public record RegistryEntry(String playerName, String detail, long value, int rank) {}

    /** One page of the registry, with ranks counted across the full list. */
    public record RegistryPage(List<RegistryEntry> entries, int view, int page,
                               int totalPages, int totalEntries, boolean econAvailable) {}

    /** Biggest-sale record: the seller's name, the item and its value. */
    public record BigSaleEntry(String playerName, String itemName, long value) {}

    /**
     * A player's first recordSale puts their UUID in all four maps, so they share keys; the save
     * method walks only this map's keys.
     */
    private final Map<UUID, Integer> itemsSoldByPlayer = new HashMap<>();
    private final Map<UUID, Long> valueEarnedByPlayer = new HashMap<>();
    private final Map<UUID, String> playerNames = new HashMap<>();
    private final Map<UUID, BigSaleEntry> biggestSaleByPlayer = new HashMap<>();

    public void recordSale(UUID playerUuid, String playerName, String itemName, int itemCount, long value) {
        itemsSoldByPlayer.merge(playerUuid, itemCount, Integer::sum);
        valueEarnedByPlayer.merge(playerUuid, value, Long::sum);
        playerNames.put(playerUuid, playerName);

        BigSaleEntry current = biggestSaleByPlayer.get(playerUuid);
        // Only a strictly larger value replaces the record, so a tie keeps the earlier sale, and
        // the first sale is always stored because current is null.
        if (current == null || value > current.value()) {
            biggestSaleByPlayer.put(playerUuid, new BigSaleEntry(playerName, itemName, value));
        }
        m_77762_();
    }

    /** Copy of the value-earned ledger (uuid to lifetime merchant-sale value) of this save. */
    public Map<UUID, Long> valueEarnedSnapshot() {
        // Returns a new HashMap, so changes by the caller never reach the ledger.
        return new HashMap<>(valueEarnedByPlayer);
    }

    /** Lifetime merchant-sale value earned by one player (0 if never sold). */
    public long getValueEarned(UUID playerUuid) {
        Long v = valueEarnedByPlayer.get(playerUuid);
        return v == null ? 0L : v;
    }

    /** Registry sort: highest value first, then player name ignoring case. */
    private static final java.util.Comparator<RegistryEntry> REGISTRY_ORDER =
            java.util.Comparator.comparingLong((RegistryEntry e) -> -e.value())
                    .thenComparing(RegistryEntry::playerName, String.CASE_INSENSITIVE_ORDER);

    public RegistryPage getPage(MinecraftServer server, int view, int page, int pageSize) {
        // Out-of-range view ids fall back to items sold, and the page reports that fallback view,
        // not the one requested.
        int safeView = view >= 0 && view < VIEW_COUNT ? view : VIEW_ITEMS_SOLD;
        PlayerNameDirectoryData directory = server == null ? null : PlayerNameDirectoryData.get(server);
        List<RegistryEntry> rows = switch (safeView) {
            case VIEW_VALUE_EARNED -> collectValueEarned(directory);
            case VIEW_BIGGEST_SALE -> collectBiggestSale(directory);
            case VIEW_WEALTH -> collectWealth(server, directory);
            case VIEW_NOTORIETY -> collectNotoriety(directory);
            default -> collectItemsSold(directory);
        };
        rows.sort(REGISTRY_ORDER);

        int total = rows.size();
        // A pageSize of zero or less puts every row on one page; the floor of 1 keeps the division
        // below from dividing by zero when there are no rows.
        int size = pageSize <= 0 ? Math.max(1, total) : pageSize;
        // Ceiling division: 23 rows at size 10 give (23 + 9) / 10 = 3 pages, and an empty list
        // still counts as 1 page.
        int totalPages = Math.max(1, (total + size - 1) / size);
        // Clamps the page: with 3 pages, page 5 becomes 2 and reads rows 20 to 22, and a negative
        // page becomes 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        int from = safePage * size;
        int to = Math.min(from + size, total);
        List<RegistryEntry> entries = new ArrayList<>(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            RegistryEntry r = rows.get(i);
            // Ranks are list positions, so equal values get consecutive ranks here, unlike
            // notorietyRanking; the collectors leave rank at 0 for this step to fill.
            entries.add(new RegistryEntry(r.playerName(), r.detail(), r.value(), i + 1));
        }
        // The availability flag comes from the economy handler, not from the view, so the GUI
        // receives it on every page.
        return new RegistryPage(entries, safeView, safePage, totalPages, total,
                MerchantEconomyHandler.isValensAvailable());
    }

    private List<RegistryEntry> collectItemsSold(PlayerNameDirectoryData directory) {
        List<RegistryEntry> rows = new ArrayList<>();
        for (var e : itemsSoldByPlayer.entrySet()) {
            // Players whose count is zero or below are left out of the board.
            if (e.getValue() <= 0) continue;
            rows.add(new RegistryEntry(resolveName(e.getKey(), directory), "", e.getValue(), 0));
        }
        return rows;
    }

    private List<RegistryEntry> collectValueEarned(PlayerNameDirectoryData directory) {
        List<RegistryEntry> rows = new ArrayList<>();
        for (var e : valueEarnedByPlayer.entrySet()) {
            if (e.getValue() <= 0) continue;
            rows.add(new RegistryEntry(resolveName(e.getKey(), directory), "", e.getValue(), 0));
        }
        return rows;
    }

    /**
     * The same merchant-sale ledger, with each player's notoriety level as the detail and the
     * value earned as the sort value.
     */
    private List<RegistryEntry> collectNotoriety(PlayerNameDirectoryData directory) {
        double f = MerchantConfigLoader.getNotorietyFactor();
        double e = MerchantConfigLoader.getNotorietyExponent();
        List<RegistryEntry> rows = new ArrayList<>();
        for (var entry : valueEarnedByPlayer.entrySet()) {
            if (entry.getValue() <= 0) continue;
            // The level is computed from lifetime value using the configured factor and exponent,
            // read once before the loop, while the sort value stays the raw value earned.
            int lv = NpcNotorietySnapshot.compute(entry.getValue(), f, e).level();
            rows.add(new RegistryEntry(resolveName(entry.getKey(), directory), String.valueOf(lv), entry.getValue(), 0));
        }
        return rows;
    }

    /**
     * The notoriety ranking of this save: every player with a positive value earned, in
     * descending order of it, with the rank shared by ties (the next rank skips accordingly),
     * with name + {@link NpcNotorietySnapshot}. Recomputed per call.
     */
    public List<CalnotiaRPGAPI.NpcNotorietyRankingEntry> notorietyRanking(MinecraftServer server) {
        PlayerNameDirectoryData directory = server == null ? null : PlayerNameDirectoryData.get(server);
        double f = MerchantConfigLoader.getNotorietyFactor();
        double e = MerchantConfigLoader.getNotorietyExponent();
        List<Map.Entry<UUID, Long>> sorted = new ArrayList<>();
        for (var entry : valueEarnedByPlayer.entrySet()) {
            if (entry.getValue() > 0) sorted.add(entry);
        }
        // Sorts by value only, so players with equal values keep the order of the HashMap
        // iteration, which is not defined.
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

        List<CalnotiaRPGAPI.NpcNotorietyRankingEntry> out = new ArrayList<>(sorted.size());
        int rank = 0;
        // Every listed value is positive, so the first row always differs from this start value
        // and gets rank 1.
        long previous = Long.MIN_VALUE;
        for (int i = 0; i < sorted.size(); i++) {
            var entry = sorted.get(i);
            // A new rank is set only when the value changes: values 500, 300, 300, 100 give ranks
            // 1, 2, 2, 4.
            if (entry.getValue() != previous) {
                rank = i + 1;
                previous = entry.getValue();
            }
            out.add(new CalnotiaRPGAPI.NpcNotorietyRankingEntry(
                    rank,
                    entry.getKey(),
                    resolveName(entry.getKey(), directory),
                    NpcNotorietySnapshot.compute(entry.getValue(), f, e)));
        }
        return out;
    }

    private List<RegistryEntry> collectBiggestSale(PlayerNameDirectoryData directory) {
        List<RegistryEntry> rows = new ArrayList<>();
        for (var e : biggestSaleByPlayer.entrySet()) {
            BigSaleEntry big = e.getValue();
            // Skips missing records and sales worth zero or less; the item name becomes the row
            // detail.
            if (big == null || big.value() <= 0) continue;
            rows.add(new RegistryEntry(resolveName(e.getKey(), directory), big.itemName(), big.value(), 0));
        }
        return rows;
    }

    /**
     * The WEALTH view: the balances of the external Valens economy, taken from the economy
     * handler rather than our sale log. Empty when there is no server or no balances.
     */
    private List<RegistryEntry> collectWealth(MinecraftServer server, PlayerNameDirectoryData directory) {
        List<RegistryEntry> rows = new ArrayList<>();
        if (server == null) return rows;
        Map<UUID, Long> balances = MerchantEconomyHandler.getAllValensBalances(server);
        if (balances.isEmpty()) return rows;
        for (var e : balances.entrySet()) {
            // A null balance counts as 0, so the check below skips it.
            long balance = e.getValue() == null ? 0L : e.getValue();
            if (balance <= 0) continue; // skip empty accounts
            rows.add(new RegistryEntry(resolveName(e.getKey(), directory), "", balance, 0));
        }
        return rows;
    }

    /** Prefers the directory's name, then the last recorded name, else the UUID string. */
    private String resolveName(UUID uuid, PlayerNameDirectoryData directory) {
        // The directory is null when getPage or notorietyRanking received no server, and then only
        // the locally recorded name is used.
        if (directory != null) {
            String fromDirectory = directory.getPlayerName(uuid);
            if (fromDirectory != null) return fromDirectory;
        }
        String name = playerNames.get(uuid);
        // An empty recorded name, such as one loaded from an entry without a player_name, also
        // falls back to the UUID text.
        return name == null || name.isEmpty() ? uuid.toString() : name;
    }

    // --- SavedData persistence ---

    public static TopCustomersData get(MinecraftServer server) {
        // Passes load and the no-argument constructor to the world's saved-data lookup under
        // DATA_NAME, then casts the result to this type.
        return (TopCustomersData) server.m_129783_().m_8895_()
                .m_164861_(TopCustomersData::load, TopCustomersData::new, DATA_NAME);
    }

    public static TopCustomersData load(CompoundTag tag) {
        TopCustomersData data = new TopCustomersData();
        ListTag list = tag.m_128437_("entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            UUID uuid = entry.m_128342_("uuid");
            data.itemsSoldByPlayer.put(uuid, entry.m_128451_("items_sold"));
            data.valueEarnedByPlayer.put(uuid, entry.m_128454_("value_earned"));
            // The stored name also becomes the name in the biggest-sale record, so after a reload
            // that record shows the latest known name, not the name at the time of the sale.
            data.playerNames.put(uuid, entry.m_128461_("player_name"));
            if (entry.m_128441_("biggest_item")) {
                // Biggest-sale fields are read only when the biggest_item key is present, which
                // matches the save method writing them only when a record exists.
                data.biggestSaleByPlayer.put(uuid, new BigSaleEntry(
                        entry.m_128461_("player_name"),
                        entry.m_128461_("biggest_item"),
                        entry.m_128454_("biggest_value")));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Every player in the other maps is also in this one, so iterating these keys writes each
        // recorded player once.
        for (UUID uuid : itemsSoldByPlayer.keySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", uuid);
            entry.m_128405_("items_sold", itemsSoldByPlayer.getOrDefault(uuid, 0));
            entry.m_128356_("value_earned", valueEarnedByPlayer.getOrDefault(uuid, 0L));
            entry.m_128359_("player_name", playerNames.getOrDefault(uuid, ""));
            BigSaleEntry big = biggestSaleByPlayer.get(uuid);
            // Without a biggest-sale record the entry holds only totals and name, and load then
            // leaves that player out of the biggest-sale map.
            if (big != null) {
                entry.m_128359_("biggest_item", big.itemName());
                entry.m_128356_("biggest_value", big.value());
            }
            list.add(entry);
        }
        tag.m_128365_("entries", list);
        return tag;
    }
}
