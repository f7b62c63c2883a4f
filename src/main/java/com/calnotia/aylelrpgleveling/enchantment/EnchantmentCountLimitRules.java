package com.calnotia.aylelrpgleveling.enchantment;

import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Limite le nombre d'enchantements sur un objet.
 *
 * <ul>
 *   <li>Les ids listes dans {@value #NBT_OVER_ENCHANTS} (hors limite) et les maledictions ne
 *       comptent pas dans la limite.</li>
 *   <li>{@value #NBT_BONUS_ENCHANT_SLOTS} ajoute des places a la limite de base, dans la borne du
 *       plafond absolu.</li>
 *   <li>L'enclume refuse une combinaison qui depasserait la limite ({@link #onAnvilUpdate}) et son
 *       resultat est ecrete a la limite ({@link #trimToLimit}).</li>
 *   <li>Les <b>livres enchantes</b> ne sont jamais plafonnes.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class EnchantmentCountLimitRules {

    /** Ids des enchantements <b>hors limite</b> : ils ne comptent pas dans la limite. */
    public static final String NBT_OVER_ENCHANTS = "aylelrpg_over_enchants";
    /** Indice de <i>puissance</i> des enchantements de l'objet, dans [0..1]. */
    public static final String NBT_ENCHANT_POTENCY = "aylelrpg_enchant_potency";
    /** Places d'enchantement supplementaires accordees a l'objet. */
    public static final String NBT_BONUS_ENCHANT_SLOTS = "aylelrpg_bonus_enchant_slots";

    /**
     * Static helpers only; never instantiated.
     */
    private EnchantmentCountLimitRules() {}

    /** Limite de <b>base</b>, lue dans la configuration. */
    public static int maxEnchantments() {
        return StatsConfigLoader.getMaxEnchantmentsPerItem();
    }

    /** Plafond <b>absolu</b> par objet, places bonus incluses ; jamais inferieur a la limite de base. */
    public static int maxEnchantmentsWithBonus() {
        // The absolute cap never drops below the base limit. For example, base 3 with a configured
        // cap of 2 gives a cap of 3.
        return Math.max(maxEnchantments(), StatsConfigLoader.getMaxEnchantmentsWithBonus());
    }

    /** Places supplementaires accordees a cet objet (jamais negatif). */
    public static int bonusSlotsOf(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return 0;
        // A negative stored bonus is clamped to 0, so it can never lower the base limit.
        return Math.max(0, stack.m_41783_().m_128451_(NBT_BONUS_ENCHANT_SLOTS));
    }

    /** Limite de CET objet : la limite de base plus ses places bonus, bornee par le plafond absolu. */
    public static int maxEnchantmentsFor(ItemStack stack) {
        // Example: base 3, 4 bonus slots, absolute cap 5 gives min(5, 7) = 5.
        return Math.min(maxEnchantmentsWithBonus(), maxEnchantments() + bonusSlotsOf(stack));
    }

    // ──────────────── Affichage (client) ────────────────

    /** Limites recues du serveur, pour l'affichage cote client. -1 = pas encore recu. */
    private static volatile int clientBaseLimit = -1;
    private static volatile int clientMaxLimit = -1;

    /** Memorise les limites du serveur (base, maximum absolu). */
    public static void setClientLimits(int base, int max) {
        // The base is floored at 1, and the maximum is never below the base. Until this is called,
        // both stay at the -1 "not received" marker.
        clientBaseLimit = Math.max(1, base);
        clientMaxLimit = Math.max(clientBaseLimit, max);
    }

    /** Plafond absolu connu du client, ou celui de la configuration a defaut. */
    public static int displayMaxLimit() {
        int max = clientMaxLimit;
        // Any non-positive value, including the -1 marker, falls back to the local configuration.
        return max > 0 ? max : maxEnchantmentsWithBonus();
    }

    /** Limite de cet objet telle que le serveur l'a permise, places bonus incluses. */
    public static int displayLimitFor(ItemStack stack) {
        int base = clientBaseLimit;
        if (base <= 0) base = maxEnchantments();
        // Example: server base 3, 1 bonus slot, server max 5 gives min(5, 4) = 4.
        return Math.min(displayMaxLimit(), base + bonusSlotsOf(stack));
    }

    /** Puissance d'un objet, dans [0..1] (0 par defaut). */
    public static double potencyOf(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return 0.0;
        // Out-of-range stored values are clamped. For example, 1.5 reads as 1.0 and -0.2 reads as
        // 0.0.
        return Math.max(0.0, Math.min(1.0, stack.m_41783_().m_128459_(NBT_ENCHANT_POTENCY)));
    }

    /** Ids des enchantements hors limite d'un objet (vide si aucun). */
    public static Set<String> overEnchantIds(ItemStack stack) {
        // Returns a new set on every call, so changing it leaves the item untouched.
        Set<String> ids = new HashSet<>();
        // 9 = liste, 8 = chaine
        if (stack == null || stack.m_41619_() || !stack.m_41782_()
                || !stack.m_41783_().m_128425_(NBT_OVER_ENCHANTS, 9)) return ids;
        ListTag list = stack.m_41783_().m_128437_(NBT_OVER_ENCHANTS, 8);
        for (int i = 0; i < list.size(); i++) ids.add(list.m_128778_(i));
        return ids;
    }

    /** Vrai si cet enchantement precis est hors limite sur l'objet. */
    public static boolean isOverEnchant(ItemStack stack, String enchantmentId) {
        // Scans the list directly instead of building a set, for single-id lookups.
        if (enchantmentId == null || stack == null || stack.m_41619_() || !stack.m_41782_()
                || !stack.m_41783_().m_128425_(NBT_OVER_ENCHANTS, 9)) return false;
        ListTag list = stack.m_41783_().m_128437_(NBT_OVER_ENCHANTS, 8);
        for (int i = 0; i < list.size(); i++) {
            if (enchantmentId.equals(list.m_128778_(i))) return true;
        }
        return false;
    }

    /** Enchantements comptes par la limite = total - hors-limite - maledictions. */
    public static int countLimited(ItemStack stack) {
        // Items with no enchantments count as 0 and skip the over-list and registry lookups.
        if (stack == null || stack.m_41619_() || !stack.m_41793_()) return 0;
        Set<String> over = overEnchantIds(stack);
        ListTag enchantments = stack.m_41785_();
        int count = 0;
        for (int i = 0; i < enchantments.size(); i++) {
            // Matching is by exact id string, so ids in the over-limit list must be written in the
            // same form as the enchantment entries.
            String id = enchantments.m_128728_(i).m_128461_("id");
            if (over.contains(id)) continue;
            if (isCurse(id)) continue;
            count++;
        }
        return count;
    }

    private static boolean isCurse(String id) {
        // An id with no registered enchantment is not treated as a curse, so it counts toward the
        // limit.
        Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(ResourceLocation.m_135820_(id));
        return enchantment != null && enchantment.m_6589_();
    }

    /**
     * Retire les enchantements comptes au-dela de la limite de l'objet (les derniers de la liste) ;
     * les hors-limite et les maledictions sont conserves. Nettoie aussi la liste des hors-limite.
     * Les livres enchantes ne sont pas touches.
     *
     * @return vrai si l'objet a ete modifie.
     */
    public static boolean trimToLimit(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || stack.m_150930_(Items.f_42690_)) return false;
        // Cleanup runs before the enchantment check, so a stale over-limit list is pruned even on
        // an item with no enchantments left.
        boolean changed = cleanOverEnchantList(stack);
        if (!stack.m_41793_()) return changed;

        // Limite de l'objet, places bonus incluses.
        int limit = maxEnchantmentsFor(stack);
        // Read after cleanup, so only ids still present on the item are exempt.
        Set<String> over = overEnchantIds(stack);
        ListTag enchantments = stack.m_41785_();

        // The first `limit` counted enchantments in list order are kept, and later ones are
        // removed. Example: limit 2 and list [A, curse, B, D] keeps A, the curse and B, and
        // removes D. After a removal the index steps back, so the entry shifted into that position
        // is not skipped.
        int kept = 0;
        for (int i = 0; i < enchantments.size(); i++) {
            String id = enchantments.m_128728_(i).m_128461_("id");
            if (over.contains(id) || isCurse(id)) continue;
            if (kept < limit) { kept++; continue; }
            // Surplus : retire.
            enchantments.remove(i--);
            changed = true;
        }
        // Drops the emptied key so the item no longer carries an empty enchantment list.
        if (enchantments.isEmpty()) stack.m_41783_().m_128473_("Enchantments");
        return changed;
    }

    /** Retire de la liste des hors-limite les ids qui ne pointent plus vers un enchantement pose. */
    private static boolean cleanOverEnchantList(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // The tag may be null here. In that case there is nothing to prune.
        if (tag == null || !tag.m_128425_(NBT_OVER_ENCHANTS, 9)) return false;
        Set<String> present = new HashSet<>();
        ListTag enchantments = stack.m_41785_();
        for (int i = 0; i < enchantments.size(); i++) {
            present.add(enchantments.m_128728_(i).m_128461_("id"));
        }
        ListTag list = tag.m_128437_(NBT_OVER_ENCHANTS, 8);
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            // Stepping the index back after a removal keeps the next shifted entry from being
            // skipped.
            if (!present.contains(list.m_128778_(i))) { list.remove(i--); changed = true; }
        }
        // An empty list is removed and reported as a change, even if it was already empty on
        // entry.
        if (list.isEmpty()) { tag.m_128473_(NBT_OVER_ENCHANTS); changed = true; }
        return changed;
    }

    /** Marque un enchantement de l'objet comme hors limite (sans doublon). */
    public static void markOverEnchant(ItemStack stack, String enchantmentId) {
        if (stack == null || stack.m_41619_() || enchantmentId == null) return;
        // Guarantees at most one entry per id.
        if (isOverEnchant(stack, enchantmentId)) return;
        CompoundTag tag = stack.m_41784_();
        // An existing list is reused. Writing it back below also covers the freshly created one.
        ListTag list = tag.m_128425_(NBT_OVER_ENCHANTS, 9)
                ? tag.m_128437_(NBT_OVER_ENCHANTS, 8)
                : new ListTag();
        list.add(StringTag.m_129297_(enchantmentId));
        tag.m_128365_(NBT_OVER_ENCHANTS, list);
    }

    // ──────────────── Enclume ────────────────

    /**
     * Bloque la combinaison d'enchantements si le resultat depasse la limite. L'enclume
     * <b>n'ecrete pas</b> : elle bloque.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        // Books on the left are never checked, so book combinations are never blocked here.
        if (left.m_41619_() || right.m_41619_() || left.m_150930_(Items.f_42690_)) return;

        Map<Enchantment, Integer> rightEnchants = EnchantmentHelper.m_44831_(right);
        // Nothing is added from the right, so the count cannot grow.
        if (rightEnchants.isEmpty()) return;

        Map<Enchantment, Integer> leftEnchants = EnchantmentHelper.m_44831_(left);
        boolean creative = event.getPlayer() != null && event.getPlayer().m_150110_().f_35937_;

        // Starts from the left item's counted enchantments. Ids already on the left and curses add
        // nothing. An added enchantment counts only if it passes the check on the left item and
        // the pairwise check against every enchantment already there. In creative mode the
        // left-item check is skipped, but the pairwise check still applies.
        int count = countLimited(left);
        for (Enchantment added : rightEnchants.keySet()) {
            if (leftEnchants.containsKey(added)) continue; // deja present : ne compte pas
            if (added.m_6589_()) continue;
            boolean accepted = creative || added.m_6081_(left);
            if (accepted) {
                for (Enchantment existing : leftEnchants.keySet()) {
                    if (existing == added) continue;
                    if (!added.m_44695_(existing)) { accepted = false; break; }
                }
            }
            if (accepted) count++;
        }

        // Example: 3 counted on the left, 2 accepted from the right, limit 4 gives 5 > 4, so the
        // combination is cancelled.
        if (count <= maxEnchantmentsFor(left)) return;

        event.setCanceled(true);
        // The result slot is cleared only when the player's open menu is an anvil.
        if (event.getPlayer() != null && event.getPlayer().f_36096_ instanceof AnvilMenu anvil) {
            // Vide explicitement le slot de resultat pour qu'aucun apercu ne subsiste.
            anvil.m_38853_(ANVIL_RESULT_SLOT).m_5852_(ItemStack.f_41583_);
        }
    }

    /**
     * Index of the anvil's result slot.
     */
    private static final int ANVIL_RESULT_SLOT = 2;

    /** Garde-fou : ecrete le resultat de l'enclume a la limite (cf. {@link #trimToLimit}). */
    @SubscribeEvent
    public static void onAnvilRepair(AnvilRepairEvent event) {
        // Applied to the output as a backstop, whatever produced it. The return value is not
        // needed.
        trimToLimit(event.getOutput());
    }

    public static boolean isEnchantedBook(ItemStack stack) {
        // True for any item that is an enchanted book item or a subclass of one.
        return stack != null && stack.m_41720_() instanceof EnchantedBookItem;
    }
}
