package com.calnotia.aylelrpgleveling.stats;

import com.calnotia.aylelrpgleveling.compat.curios.CuriosCompatGate;
import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeMod;

/**
 * Caches the set pieces a player currently wears and the resulting bonuses
 * ({@link PlayerActiveEquipmentSetBonuses}).
 *
 * <h3>Sides</h3>
 * Server-side and client-side entries are tracked in separate {@code Map<UUID, Entry>}s.
 * Entries are re-computed lazily once stale (by game-time tick) and can be explicitly
 * refreshed server-side via {@link #refresh(ServerPlayer)}.
 *
 * <h3>Attributes</h3>
 * Swim speed is the one bonus applied as an attribute modifier (ForgeMod.SWIM_SPEED
 * MULTIPLY_BASE, fixed UUID). Modifiers are never stacked; {@link #refresh}
 * syncs the instance to the desired value.
 */
public final class PlayerEquipmentSetBonusTracker {

    private PlayerEquipmentSetBonusTracker() {}

    /**
     * The Player reference is kept so a different Player instance under the same UUID forces a
     * recompute instead of reusing its results.
     */
    private static final class Entry {
        Player player;
        PlayerActiveEquipmentSetBonuses bonuses;
        long computedAtGameTime;
    }

    /**
     * Tables are split by side so results computed for one side are never served to the other for
     * the same UUID.
     */
    private static final Map<UUID, Entry> SERVER_SIDE = new HashMap<>();
    private static final Map<UUID, Entry> CLIENT_SIDE = new HashMap<>();

    /** Recompute interval for client-side entries. */
    private static final long CLIENT_REFRESH_TICKS = 10L;
    /** Safety net: server entries are recomputed at least every ~5 seconds even
     *  without an explicit refresh. */
    private static final long SERVER_SAFETY_REFRESH_TICKS = 100L;

    /**
     * The fixed UUID lets refresh find, compare and replace its own modifier instead of adding
     * another.
     */
    private static final UUID SWIM_SPEED_MODIFIER_UUID =
            UUID.fromString("7d1a4b62-3c9e-4f0a-9b21-5e8c2f6a1d47");
    private static final String SWIM_SPEED_MODIFIER_NAME = "aylelrpg_equipment_set_swim_speed";

    /**
     * The main hand is absent here; the weapon item is read separately in compute().
     */
    private static final EquipmentSlot[] WORN_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.OFFHAND
    };

    /** Cached resolution for this player on this side (recomputed lazily once stale). */
    public static PlayerActiveEquipmentSetBonuses get(Player player) {
        if (player == null || EquipmentSetBonusConfigLoader.isEmpty()) {
            return PlayerActiveEquipmentSetBonuses.NONE;
        }
        // The table is chosen from the level's m_5776_ result; forget() uses the same test.
        boolean clientSide = player.m_9236_().m_5776_();
        Map<UUID, Entry> table = clientSide ? CLIENT_SIDE : SERVER_SIDE;
        long now = player.m_9236_().m_46467_();
        Entry entry = table.get(player.m_20148_());

        // Recompute when there is no entry, the Player object changed, game time moved backwards,
        // or the interval elapsed. Example: a client entry from tick 200 is stale at tick 210.
        boolean stale = entry == null
                || entry.player != player
                || now < entry.computedAtGameTime // game time went backwards
                || now - entry.computedAtGameTime >= (clientSide ? CLIENT_REFRESH_TICKS : SERVER_SAFETY_REFRESH_TICKS);
        if (stale) {
            // A stale server entry goes through refresh so the swim modifier is resynced too.
            // refresh always stores an entry under this UUID, so the lookup below is non-null.
            if (!clientSide && player instanceof ServerPlayer serverPlayer) {
                refresh(serverPlayer);
                return SERVER_SIDE.get(player.m_20148_()).bonuses;
            }
            // Client-side (or non-ServerPlayer) entries are cached only; attributes are never
            // touched here.
            if (entry == null) {
                entry = new Entry();
                table.put(player.m_20148_(), entry);
            }
            entry.player = player;
            entry.bonuses = compute(player);
            entry.computedAtGameTime = now;
        }
        return entry.bonuses;
    }

    /** Number of distinct pieces of {@code setId} the player wears. */
    public static int getEquippedPieces(Player player, String setId) {
        return get(player).getEquippedPieces(setId);
    }

    /**
     * Server-side: recompute, store, and re-apply the swim-speed attribute modifier.
     */
    public static void refresh(ServerPlayer player) {
        if (player == null) return;
        Entry entry = SERVER_SIDE.computeIfAbsent(player.m_20148_(), ignored -> new Entry());
        entry.player = player;
        // With no set config the bonuses become NONE, and applyAttributes then syncs the modifier
        // to NONE's swim value.
        entry.bonuses = EquipmentSetBonusConfigLoader.isEmpty()
                ? PlayerActiveEquipmentSetBonuses.NONE
                : compute(player);
        entry.computedAtGameTime = player.m_9236_().m_46467_();
        applyAttributes(player, entry.bonuses);
    }

    /** Drop the cached entry for this player on its side. */
    public static void forget(Player player) {
        if (player == null) return;
        (player.m_9236_().m_5776_() ? CLIENT_SIDE : SERVER_SIDE).remove(player.m_20148_());
    }

    /** Clear all client-side entries. */
    public static void forgetClientSide() {
        CLIENT_SIDE.clear();
    }

    // ── Computation ──────────────────────────────────────────────────────────────

    /** Live resolution over worn slots, the weapon slot and equipped curios. */
    private static PlayerActiveEquipmentSetBonuses compute(Player player) {
        // A one-element array lets the curio lambda below reassign the map, since lambdas may only
        // capture effectively final locals.
        Map<EquipmentSetDefinition, Set<Item>>[] found = new Map[] { null };
        for (EquipmentSlot slot : WORN_SLOTS) {
            // Only worn slots pass the WornItemStatRules usability filter; the weapon item and
            // curios are counted unfiltered.
            found[0] = consider(WornItemStatRules.usableBy(player, player.m_6844_(slot)), found[0]);
        }
        found[0] = consider(PlayerResourceFullRestorer.getWeaponSlotItem(player), found[0]);
        CuriosCompatGate.forEachEquippedCurio(player, stack -> found[0] = consider(stack, found[0]));
        return tally(found[0]);
    }

    /**
     * Preview resolution over the SUPPLIED pieces, without the usability check applied
     * to worn items. Null entries are skipped.
     */
    public static PlayerActiveEquipmentSetBonuses computeForPieces(ItemStack[] pieces) {
        if (pieces == null || EquipmentSetBonusConfigLoader.isEmpty()) {
            return PlayerActiveEquipmentSetBonuses.NONE;
        }
        Map<EquipmentSetDefinition, Set<Item>> found = null;
        for (ItemStack piece : pieces) {
            found = consider(piece, found);
        }
        return tally(found);
    }

    private static PlayerActiveEquipmentSetBonuses tally(Map<EquipmentSetDefinition, Set<Item>> found) {
        // A null map means no considered piece belonged to any set.
        if (found == null) return PlayerActiveEquipmentSetBonuses.NONE;
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Counts are distinct Items per set, not stack or slot counts.
        found.forEach((definition, pieces) -> counts.put(definition.getId(), pieces.size()));
        PlayerActiveEquipmentSetBonuses bonuses = new PlayerActiveEquipmentSetBonuses(counts);

        found.forEach((definition, pieces) -> {
            int equipped = pieces.size();
            // Tiers are read in order and the loop stops at the first unmet one, so tiers must
            // ascend by requiredPieces. Effects of every met tier accumulate. Example: tiers
            // needing 2 and 4 with 3 pieces grant only the 2-piece effects.
            for (EquipmentSetDefinition.Tier tier : definition.getTiers()) {
                if (equipped < tier.requiredPieces()) break;
                for (EquipmentSetEffect effect : tier.effects()) {
                    bonuses.add(effect);
                }
            }
        });
        return bonuses;
    }

    /** Accumulate one piece: counts DISTINCT pieces of each set (a duplicated item in
     *  two slots cannot double-count). */
    private static Map<EquipmentSetDefinition, Set<Item>> consider(ItemStack stack,
            Map<EquipmentSetDefinition, Set<Item>> found) {
        // The map is allocated only once a piece matches a set, so it stays null when nothing
        // matches.
        if (stack == null || stack.m_41619_()) return found;
        EquipmentSetDefinition definition = EquipmentSetBonusConfigLoader.getSetForItem(stack.m_41720_());
        if (definition == null) return found;
        if (found == null) found = new HashMap<>();
        // Keyed by Item in a HashSet, so the same item in two slots counts once.
        found.computeIfAbsent(definition, ignored -> new HashSet<>()).add(stack.m_41720_());
        return found;
    }

    // ── Attribute application ────────────────────────────────────────────────────

    private static void applyAttributes(ServerPlayer player,
            PlayerActiveEquipmentSetBonuses bonuses) {
        AttributeInstance swim = player.m_21051_(ForgeMod.SWIM_SPEED.get());
        if (swim == null) return;
        // Percent becomes a MULTIPLY_BASE fraction: 25 gives 0.25, i.e. +25% of base swim speed.
        double wanted = bonuses.getSwimSpeedPercent() / 100d;
        AttributeModifier current = swim.m_22111_(SWIM_SPEED_MODIFIER_UUID);
        if (current != null) {
            // Exact match means nothing changes. Otherwise the old modifier is removed first, so
            // only one modifier with this UUID ever exists.
            if (current.m_22218_() == wanted) return; // already synced
            swim.m_22120_(SWIM_SPEED_MODIFIER_UUID);
        }
        // A zero bonus leaves no modifier on the attribute.
        if (wanted != 0d) {
            swim.m_22118_(new AttributeModifier(
                    SWIM_SPEED_MODIFIER_UUID, SWIM_SPEED_MODIFIER_NAME, wanted,
                    AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }
}
