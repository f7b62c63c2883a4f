package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.IPlayerItemSource;
import com.calnotia.aylelrpgleveling.api.PlayerItemSourceSnapshotEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Registre des sources d'objets disponibles pour un joueur, et helpers
 * génériques (collecte, retrait, comptage) qui itèrent dessus.
 *
 * <p>D'autres mods y ajoutent leurs propres sources via {@link #register}
 * et leurs filtres d'objets via {@link #registerFilter}.
 */
public final class PlayerItemSourceRegistry {

    private PlayerItemSourceRegistry() {}

    /** Identifiant de l'inventaire (source par défaut, toujours présente). */
    public static final String INVENTORY_SOURCE_ID = "aylelrpgleveling:inventory";

    /** Slot exclu quand l'arme n'est pas incluse : premier emplacement de la
     *  hotbar. */
    private static final int EXCLUDED_HOTBAR_SLOT = 0;

    /** Listers enregistrés via l'API publique, sûrs en lecture concurrente. */
    private static final List<IPlayerItemSource.Lister> LISTERS = new CopyOnWriteArrayList<>();

    /** Filtres d'objets enregistrés par les autres mods, par identifiant. */
    private static final Map<String, Predicate<ItemStack>> FILTERS = new ConcurrentHashMap<>();

    /**
     * Enregistre un lister de sources d'objets supplémentaires.
     * Idempotent : un lister déjà enregistré n'est pas ajouté une seconde fois.
     */
    public static void register(IPlayerItemSource.Lister lister) {
        // Null is ignored; duplicates are decided by the lister's equals.
        if (lister != null && !LISTERS.contains(lister)) {
            LISTERS.add(lister);
        }
    }

    /**
     * Enregistre un filtre d'objets sous un identifiant. Un identifiant
     * identique remplace le filtre précédent.
     */
    public static void registerFilter(String filterId, Predicate<ItemStack> filter) {
        // Null or empty ids and null filters are ignored, so this can never remove an existing
        // filter.
        if (filterId == null || filterId.isEmpty() || filter == null) return;
        FILTERS.put(filterId, filter);
    }

    /** @return le filtre enregistré pour {@code filterId}, ou {@code null}. */
    public static Predicate<ItemStack> getFilter(String filterId) {
        return filterId == null ? null : FILTERS.get(filterId);
    }

    /**
     * @return toutes les sources du joueur (sans le slot de l'arme) :
     *         l'inventaire d'abord, puis celles de chaque lister enregistré.
     *         Recalculé à chaque appel pour refléter l'état courant. Un lister
     *         en erreur est isolé et journalisé, les autres continuent.
     */
    public static List<IPlayerItemSource> getSources(ServerPlayer player) {
        return getSources(player, false);
    }

    /**
     * Variante permettant d'inclure le slot de l'arme (hotbar[0]) dans
     * l'inventaire.
     */
    public static List<IPlayerItemSource> getSources(ServerPlayer player, boolean includeWeaponSlot) {
        List<IPlayerItemSource> out = new ArrayList<>();
        // Inventory always comes first, so snapshots and removals drain the main inventory before
        // any other mod's source.
        out.add(new InventorySource(player, includeWeaponSlot)); // source par défaut, toujours en premier
        for (IPlayerItemSource.Lister lister : LISTERS) {
            try {
                // Listers append to the shared list, so a lister that throws keeps whatever it
                // added before failing.
                lister.collect(player, out);
            } catch (Exception e) {
                CalnotiaRPGLevelingMod.LOGGER.error("[CalnotiaRPGLeveling] Source d'objets en erreur", e);
            }
        }
        return out;
    }

    /** @return la source dont l'identifiant est {@code sourceId}, ou {@code null}. */
    public static IPlayerItemSource findSource(ServerPlayer player, String sourceId) {
        return findSource(player, sourceId, false);
    }

    public static IPlayerItemSource findSource(ServerPlayer player, String sourceId, boolean includeWeaponSlot) {
        if (sourceId == null) return null;
        // Every source is rebuilt on each call; when ids repeat, the first in order wins.
        for (IPlayerItemSource source : getSources(player, includeWeaponSlot)) {
            if (source.getId().equals(sourceId)) return source;
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Helpers génériques (toutes sources confondues, slot de l'arme inclus)
    // -----------------------------------------------------------------------

    /**
     * Instantané figé (copies) de tous les objets correspondant à {@code filter}
     * toutes sources confondues.
     *
     * @param filter filtre d'objets ({@code null} → liste vide)
     * @return couples (source, slot, copie) de tous les objets correspondants
     */
    public static List<PlayerItemSourceSnapshotEntry> collectSnapshot(ServerPlayer player, Predicate<ItemStack> filter) {
        List<PlayerItemSourceSnapshotEntry> out = new ArrayList<>();
        if (filter == null) return out;
        for (IPlayerItemSource source : getSources(player, true)) {
            int size = source.getSlotCount();
            // The label is fetched lazily, once per source, and only when that source holds a
            // match.
            Component label = null;
            for (int slot = 0; slot < size; slot++) {
                ItemStack stack = source.getItem(slot);
                if (stack.m_41619_() || !filter.test(stack)) continue;
                if (label == null) label = source.getLabel();
                // A copy, so later changes to the live stack do not alter the snapshot.
                out.add(new PlayerItemSourceSnapshotEntry(source.getId(), label, slot, stack.m_41777_()));
            }
        }
        return out;
    }

    /** Compte le total d'objets correspondant à {@code filter} toutes sources confondues. */
    public static long countMatching(ServerPlayer player, Predicate<ItemStack> filter) {
        // A long total, so summing many full stacks cannot overflow an int.
        long total = 0L;
        for (IPlayerItemSource source : getSources(player, true)) {
            int size = source.getSlotCount();
            for (int slot = 0; slot < size; slot++) {
                ItemStack stack = source.getItem(slot);
                if (!stack.m_41619_() && filter.test(stack)) total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Retire jusqu'à {@code amount} objets correspondant à {@code filter},
     * source par source et slot par slot.
     *
     * @return le nombre d'objets effectivement retirés
     */
    public static long removeMatching(ServerPlayer player, Predicate<ItemStack> filter, long amount) {
        long remaining = amount;
        for (IPlayerItemSource source : getSources(player, true)) {
            int size = source.getSlotCount();
            // The remaining count is rechecked per slot, so scanning stops as soon as the target
            // is met.
            for (int slot = 0; slot < size && remaining > 0L; slot++) {
                ItemStack stack = source.getItem(slot);
                if (stack.m_41619_() || !filter.test(stack)) continue;
                // Bounded by the stack count, so the int cast holds even for large amounts.
                // Example: amount 100 over stacks of 64 and 64 takes 64, then 36.
                int take = (int) Math.min(remaining, stack.m_41613_());
                ItemStack taken = source.removeItem(slot, take);
                // Uses the count actually returned, since a source may remove fewer than asked.
                remaining -= taken.m_41613_();
            }
            if (remaining <= 0L) break;
        }
        // Zero or negative amounts remove nothing and return 0.
        return amount - remaining;
    }

    // -----------------------------------------------------------------------
    // Source par défaut : inventaire principal du joueur
    // -----------------------------------------------------------------------

    /** Source inventaire : inventaire principal du joueur, slot de l'arme
     *  exclu sauf demande explicite. */
    private record InventorySource(ServerPlayer player, boolean includeWeaponSlot) implements IPlayerItemSource {

        @Override
        public String getId() {
            return INVENTORY_SOURCE_ID;
        }

        @Override
        public Component getLabel() {
            return Component.m_237115_("gui.aylelrpgleveling.item_source.inventory");
        }

        @Override
        public int getSlotCount() {
            return player.m_150109_().f_35974_.size();
        }

        private boolean readable(int slot) {
            if (slot < 0 || slot >= getSlotCount()) return false;
            // The weapon slot reads as empty unless included, which also stops removeItem and
            // setItem from touching it.
            return includeWeaponSlot || slot != EXCLUDED_HOTBAR_SLOT;
        }

        @Override
        public ItemStack getItem(int slot) {
            return readable(slot) ? player.m_150109_().f_35974_.get(slot) : ItemStack.f_41583_;
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            // Going through getItem applies the bounds and weapon-slot rules before the inventory
            // is touched.
            if (getItem(slot).m_41619_() || count <= 0) return ItemStack.f_41583_;
            ItemStack removed = player.m_150109_().m_7407_(slot, count);
            player.m_150109_().m_6596_();
            sendSlot(slot);
            return removed;
        }

        @Override
        public boolean setItem(int slot, ItemStack stack) {
            // Only replaces an occupied, readable slot; empty slots and empty replacements are
            // refused, so this never fills or clears a slot.
            if (getItem(slot).m_41619_() || stack == null || stack.m_41619_()) return false;
            player.m_150109_().f_35974_.set(slot, stack);
            player.m_150109_().m_6596_();
            sendSlot(slot);
            return true;
        }

        /** Envoie la nouvelle valeur de ce slot au client pour garder son
         *  inventaire synchronisé. */
        private void sendSlot(int slot) {
            // Sent right after each change so the client shows the new slot content.
            player.f_8906_.m_9829_(
                    new ClientboundContainerSetSlotPacket(
                            -2, 0, slot, player.m_150109_().m_8020_(slot)));
        }
    }
}
