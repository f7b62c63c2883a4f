package com.calnotia.aylelrpgleveling.enchantment;

import com.calnotia.aylelrpgleveling.combat.EnchantmentStatBonusRules;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Mending ajuste</b> : l'XP ramassee ne repare plus l'equipement. A la place, a chaque intervalle
 * ({@link StatsConfigLoader#getMendingIntervalSeconds()}), chaque piece EQUIPEE portant Mending
 * recupere un % de sa durabilite maximale ({@link StatsConfigLoader#getMendingRepairPercent()}),
 * module par la <i>puissance</i> de l'enchantement.
 *
 * <p>Ramassage de l'XP :
 * <ul>
 *   <li>le ramassage vanilla est <b>annule</b> ({@link PlayerXpEvent.PickupXp}, priorite LOW) ;</li>
 *   <li>on <b>simule</b> le ramassage {@code player.take(orb, 1)} et on donne l'XP de l'orbe au joueur,
 *       sans reparation ;</li>
 *   <li>un seul point de l'orbe est consomme : les points restants y sont conserves.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class MendingTimedRepairRules {

    private MendingTimedRepairRules() {}

    private static final String MENDING_ID = "minecraft:mending";

    /** Slots equipes examines (mains + armure) ; {@link #repair} ignore les vides/sans Mending. */
    private static final EquipmentSlot[] REPAIRED_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };

    // ── Cles de synchronisation de la table client. ──
    private static final String SYNC_KEY_REPAIR_PERCENT = "mending.repair_percent";
    private static final String SYNC_KEY_INTERVAL_SECONDS = "mending.interval_seconds";

    // ══════════════════════ Simulation du ramassage + prise de l'XP ══════════════════════

    /**
     * Remplace le ramassage d'une orbe quand le joueur porte une piece endommagee avec Mending :
     * l'XP va au joueur sans reparer, et un seul point de l'orbe est consomme.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPickupXp(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // Seul un joueur portant une piece endommagee avec Mending est concerne ; sinon le chemin
        // vanilla s'applique.
        if (EnchantmentHelper.m_44839_(Enchantments.f_44962_, player, ItemStack::m_41768_) == null) return;

        ExperienceOrb orb = event.getOrb();

        // Annule le ramassage vanilla : l'XP est donnee au joueur sans reparer l'equipement.
        event.setCanceled(true);
        // Simule le ramassage 1 par 1 : `take(orb, 1)` declenche l'animation de ramassage.
        player.f_36101_ = 2;
        player.m_7938_(orb, 1);
        // The orb's whole value is granted on each pickup while only one Count point is consumed.
        // Example: value 7 with Count 3 yields three pickups and 21 XP. A value of 0 grants
        // nothing.
        if (orb.f_20770_ > 0) player.m_6756_(orb.f_20770_);

        // Un point de l'orbe est consomme ; les autres restent dans l'orbe.
        CompoundTag nbt = new CompoundTag();
        // Count is read from and written back through a tag.
        orb.m_7380_(nbt);
        int count = nbt.m_128451_("Count");
        // A Count of 0 or 1 discards the orb instead of writing a zero or negative Count.
        if (count <= 1) {
            // Dernier point : l'entite disparait.
            orb.m_146870_();
        } else {
            nbt.m_128405_("Count", count - 1);
            orb.m_7378_(nbt);
        }
    }

    // ══════════════════════ Minuterie ══════════════════════

    /** Auto-repare, a chaque intervalle, les pieces EQUIPEES portant Mending. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Plancher d'1 s : une valeur nulle ou negative ne doit pas geler le mod.
        int intervalTicks = (int) Math.max(
                20, (long) Math.round(StatsConfigLoader.getMendingIntervalSeconds() * 20.0));
        // Example: 2.5 s becomes 50 ticks and repairs run every 50th tick. 0.3 s rounds to 6 and
        // is raised to the 20-tick floor.
        if (server.m_129921_() % intervalTicks != 0) return;

        // Fraction de la durabilite max reparee par intervalle ; 0 ou moins = rien.
        double fraction = StatsConfigLoader.getMendingRepairPercent() / 100.0;
        // Exits before iterating players when nothing would be repaired.
        if (fraction <= 0) return;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_6084_() || player.m_5833_()) continue; // jamais auto-repare spectateur/mort
            // All six slots are checked each interval. Empty items or items without Mending are
            // skipped inside repair.
            for (EquipmentSlot slot : REPAIRED_SLOTS) repair(player.m_6844_(slot), fraction);
        }
    }

    /**
     * Repare {@code stack} de {@code fraction} de sa durabilite max (au moins 1 point) si elle est
     * endommageable, abimee et porte Mending.
     */
    private static void repair(ItemStack stack, double fraction) {
        if (stack.m_41619_() || !stack.m_41763_() || !stack.m_41768_()) return; // rien a reparer
        if (!hasMending(stack)) return;
        // Modulee par la puissance de l'enchantement.
        fraction *= EnchantmentStatBonusRules.potencyFactor(stack);
        // Example: max durability 250, fraction 0.05 and factor 1 gives 12.5, which rounds to 13.
        // The floor of 1 keeps very small fractions from repairing nothing.
        int amount = Math.max(1, (int) Math.round(stack.m_41776_() * fraction));
        // Damage never goes below 0, so over-repair cannot make damage negative.
        stack.m_41721_(Math.max(0, stack.m_41773_() - amount));
    }

    // ══════════════════════ Helpers ══════════════════════

    /** Vrai si {@code stack} porte Mending avec un niveau strictement positif. */
    public static boolean hasMending(ItemStack stack) {
        if (!stack.m_41782_()) return false;
        ListTag enchantments = stack.m_41785_();
        for (int i = 0; i < enchantments.size(); i++) {
            CompoundTag tag = enchantments.m_128728_(i);
            // Only a stored level above 0 counts. An entry with level 0 is ignored.
            if (MENDING_ID.equals(tag.m_128461_("id")) && tag.m_128448_("lvl") > 0) return true;
        }
        return false;
    }

    // ══════════════════════ Synchronisation client (table) ══════════════════════

    /** Valeurs de Mending recues du serveur ; -1 = pas encore recues. */
    private static volatile double clientRepairPercent = -1;
    private static volatile double clientIntervalSeconds = -1;
    /**
     * Both values come from the current configuration at call time.
     */
    public static void putSyncTable(Map<String, Double> table) {
        table.put(SYNC_KEY_REPAIR_PERCENT, StatsConfigLoader.getMendingRepairPercent());
        table.put(SYNC_KEY_INTERVAL_SECONDS, StatsConfigLoader.getMendingIntervalSeconds());
    }
    /**
     * A missing key resets to -1, so a value from an earlier sync is not kept.
     */
    public static void applyClientTable(Map<String, Double> table) {
        Double percent = table.get(SYNC_KEY_REPAIR_PERCENT);
        Double interval = table.get(SYNC_KEY_INTERVAL_SECONDS);
        clientRepairPercent = percent != null ? percent : -1;
        clientIntervalSeconds = interval != null ? interval : -1;
    }
    public static double getClientRepairPercent() { return clientRepairPercent; }
    public static double getClientIntervalSeconds() { return clientIntervalSeconds; }
}
