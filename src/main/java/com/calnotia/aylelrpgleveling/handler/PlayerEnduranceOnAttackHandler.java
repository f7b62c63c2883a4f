package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.skill.guerrier.GuerrierEnduranceGuerriereSkill;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponWeightClassifier;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerResources;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Draine l'endurance selon la classification du poids de l'arme.
 *
 * Les armes magiques sont EXEMPTÉES en mêlée : pas de drain endurance à la frappe.
 * L'endurance_drain_per_attack sert de fallback si l'arme n'a pas de coût
 * de classification.
 *
 * Skill Guerrier "endurance_guerriere" : réduit le drain total selon son niveau.
 *
 * Se déclenche sur :
 *   - MELEE : AttackEntityEvent (coup au CaC, y compris à mains nues)
 *   - RANGED : ArrowLooseEvent (tir de flèche à l'arc / arbalète)
 */
@Mod.EventBusSubscriber
public class PlayerEnduranceOnAttackHandler {

    // ── MÊLÉE ────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Hits on non-living targets never drain endurance.
        if (!(event.getTarget() instanceof LivingEntity)) return;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {

            // Exemption armes magiques : le joueur se bat avec des sorts, pas de drain endurance
            ItemStack weapon = player.m_21205_();
            // A weapon is exempt only when it has RPG stats, magic damage above 0 and physical
            // damage exactly 0. Mixed weapons still drain.
            if (RPGItemNBTHelper.hasRPGStats(weapon)
                    && RPGItemNBTHelper.getMagicDamage(weapon)    > 0
                    && RPGItemNBTHelper.getPhysicalDamage(weapon) == 0) {
                return;
            }

            // Coût de base selon le type d'arme en main principale
            float drain = (float) RPGWeaponWeightClassifier.getEnduranceCost(weapon);
            // A classification cost of 0 or less, as with a bare hand, uses the configured
            // per-attack drain instead.
            if (drain <= 0.0f) {
                // Fallback : main nue ou arme non classifiée
                drain = (float) StatsConfigLoader.getResourceRegen("endurance_drain_per_attack");
            }

            // Arme secondaire : son coût de classification s'ajoute UNIQUEMENT si c'est
            // une arme physique — exclus :
            //   - boucliers (UseAnim.BLOCK ou instance de ShieldItem) : ce sont des défenses,
            //     pas des armes offensives ;
            //   - vide : aucun coût ;
            //   - magiques.
            ItemStack offhandStack = player.m_6844_(EquipmentSlot.OFFHAND);
            // A shield is recognised by its class or by the BLOCK use animation. Blocking items
            // that do not extend ShieldItem are therefore excluded too.
            boolean offhandIsShield = offhandStack.m_41720_() instanceof ShieldItem
                    || offhandStack.m_41780_() == UseAnim.BLOCK;
            if (!offhandStack.m_41619_() && !offhandIsShield) {
                boolean offhandIsMagic = RPGItemNBTHelper.hasRPGStats(offhandStack)
                        && RPGItemNBTHelper.getMagicDamage(offhandStack)    > 0
                        && RPGItemNBTHelper.getPhysicalDamage(offhandStack) == 0;
                if (!offhandIsMagic) {
                    float offhandDrain = (float) RPGWeaponWeightClassifier.getEnduranceCost(offhandStack);
                    // An unclassified offhand adds nothing, because the config fallback applies
                    // only to the main hand. For example, a main hand of 3 and an offhand of 2
                    // drain 5.
                    if (offhandDrain > 0.0f) {
                        drain += offhandDrain;
                    }
                }
            }

            applyDrain(player, data, drain);
        });
    }

    // ── TIR DE FLÈCHE (arc / arbalète) ───────────────────────────────────────
    @SubscribeEvent
    public static void onPlayerShootBow(ArrowLooseEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A shot without ammo costs no endurance.
        if (!event.hasAmmo()) return; // tir blanc : ne consomme rien

        // Coût selon la classification de l'arc, fallback sinon
        float drain = (float) RPGWeaponWeightClassifier.getEnduranceCost(event.getBow());
        if (drain <= 0.0f) {
            drain = (float) StatsConfigLoader.getResourceRegen("endurance_drain_per_attack");
        }
        // The lambda needs an effectively final copy of drain.
        final float finalDrain = drain;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(rpgData ->
                applyDrain(player, rpgData, finalDrain));
    }

    // ── Applique le drain réduit par le skill et broadcast ──────────────────
    private static void applyDrain(ServerPlayer player, PlayerRPGData data, float drain) {
        // Skill Guerrier "endurance_guerriere" : réduit le drain selon le niveau
        ItemStack equippedCard = data.getEquippedCardStack();
        IClassCard classCard = ClassCardItem.getClassCard(equippedCard);
        if (classCard != null) {
            int cardTier = ClassCardItem.getCardLevel(equippedCard);
            // The skill is looked up by id among the skills of the card's tier. With no card, the
            // full drain applies.
            boolean hasSkill = classCard.getSkillsForTier(cardTier).stream()
                    .anyMatch(s -> s.getId().equals("guerrier.endurance_guerriere"));
            if (hasSkill) {
                int skillLevel = GuerrierEnduranceGuerriereSkill.INSTANCE.getSkillLevel(cardTier);
                float reduction = GuerrierEnduranceGuerriereSkill.getReduction(skillLevel);
                // With a reduction of 0.25, a drain of 4 becomes 3.
                drain *= (1.0f - reduction);
            }
        }

        float curEnd = data.getCurrentEndurance();
        // Protection contre une valeur négative
        if (curEnd < 0) curEnd = 0f;
        // Endurance is clamped at 0. An attack with too little endurance still goes through and
        // leaves 0, not a negative value.
        curEnd = Math.max(curEnd - drain, 0f);
        data.setCurrentEndurance(curEnd);
        syncResourcesToClient(player, data);
    }

    /**
     * Tente de parer un coup de bouclier en consommant l'endurance.
     * Le coût est un % de l'endurance MAX du joueur ({@code max_endurance * shield_block_endurance_cost_percent / 100}).
     * Seul l'endurance est débité ; la mana n'est jamais touchée.
     *
     * @return true si le joueur a payé le coût et peut parer ;
     *         false s'il a moins que le coût en endurance actuelle.
     */
    public static boolean trySpendShieldBlockEndurance(ServerPlayer player) {
        PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
        if (data == null) return true; // pas de données RPG → pas de mécanique d'endurance, parade autorisée

        Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(player, data);
        float maxEnd = PlayerResourceFullRestorer.maxEndurance(derived);
        // With a max endurance of 100 and a configured 15 percent, the cost is 15.
        float cost = (float) (maxEnd * StatsConfigLoader.getShieldBlockEnduranceCostPercent() / 100.0);
        // A percent of 0 or less makes every block free.
        if (cost <= 0f) return true;

        float curEnd = Math.max(data.getCurrentEndurance(), 0f);
        // The full cost is required. With less, nothing is spent and the block is refused.
        if (curEnd < cost) {
            return false;
        }

        data.setCurrentEndurance(curEnd - cost);
        syncResourcesToClient(player, data);
        return true;
    }

    private static void syncResourcesToClient(ServerPlayer player, PlayerRPGData data) {
        Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(player, data);
        float maxMana = PlayerResourceFullRestorer.maxMana(derived);
        float maxEnd  = PlayerResourceFullRestorer.maxEndurance(derived);
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientSyncPlayerResources(
                        data.getCurrentMana(), data.getCurrentEndurance(), maxMana, maxEnd));
        // The dirty flag is cleared only after the packet has been sent.
        data.clearResourcesDirty();
    }
}
