package com.calnotia.aylelrpgleveling.classes.skill.assassin;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.AssassinConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.AssassinSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Assassin — « Double d'ombre ».
 *
 * <p><b>Passif.</b> Chaque coup déclenche un roll de chance. À la réussite, l'ombre
 * frappe une cible :
 * <ul>
 *   <li>la cible du coup, si elle survit à ce coup,</li>
 *   <li>sinon l'ennemi le plus proche de cette cible, dans le rayon de reciblage
 *       configuré ; s'il n'y en a pas, l'ombre ne frappe pas.</li>
 * </ul>
 */
public class AssassinDoubleDOmbreSkill implements IPassiveSkill {

    public static final AssassinDoubleDOmbreSkill INSTANCE = new AssassinDoubleDOmbreSkill();

    public static final String ID = "assassin.double_d_ombre";
    private static final String NAME = "skill.aylelrpgleveling.assassin.double_d_ombre.name";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return AssassinSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return AssassinSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /**
     * Tire le roll de déclenchement, selon la chance configurée pour le niveau de la
     * compétence sur la carte équipée.
     *
     * @return le multiplicateur de dégâts du coup de l'ombre, ou
     *         {@code 0} si l'ombre ne frappe pas ce coup.
     */
    public static double roll(ServerPlayer player) {
        ItemStack card = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(PlayerRPGData::getEquippedCardStack).orElse(ItemStack.f_41583_);
        // With no equipped card or no skill level, it returns before drawing, so no random value
        // is consumed.
        if (card == null || card.m_41619_()) {
            return 0.0;
        }
        int level = ClassCardItem.getSkillLevel(card, ID);
        if (level <= 0) {
            return 0.0;
        }
        double chance = AssassinConfigLoader.getDoubleShadowChance(level);
        // The draw falls in [0, 100) and is compared to a percentage. A chance of 25 fires when
        // the draw is below 25, about one hit in four. A chance of 100 or more always fires, and 0
        // or less never does.
        if (ThreadLocalRandom.current().nextDouble(100.0) >= chance) {
            return 0.0;
        }
        // The configured percent becomes a multiplier, so 50 gives 0.5. Zero is reserved for "no
        // strike", so a configured 0 is indistinguishable from a failed roll.
        return AssassinConfigLoader.getDoubleShadowDamagePercent() / 100.0;
    }

    /**
     * Détermine la cible que l'ombre va frapper : la cible d'origine si elle survit au
     * coup, sinon l'ennemi le plus proche d'elle dans le rayon de reciblage.
     *
     * @param original la cible du coup d'origine
     * @param damage   les dégâts du coup d'origine
     * @return la cible de l'ombre, ou {@code null} s'il n'y a aucun ennemi à frapper dans
     *         le rayon autour de l'original
     */
    public static LivingEntity pickVictim(ServerPlayer player, LivingEntity original, float damage) {
        // The target counts as surviving only when its health is strictly above the damage passed
        // in. Damage equal to its health sends the shadow to a new target.
        if (original.m_6084_() && original.m_21223_() > damage) {
            return original; // La cible survit au coup : l'ombre la frappe
        }
        double radius = AssassinConfigLoader.getDoubleShadowRetargetRangeBlocks();
        // A radius of 0 or less turns retargeting off entirely.
        if (radius <= 0.0) {
            return null;
        }
        LivingEntity best = null;
        // Starting at radius² keeps only entities strictly inside the sphere. The inflated box
        // reaches farther at its corners, so with radius 4 a candidate at squared distance 16 or
        // more is dropped.
        double bestDistSq = radius * radius;
        for (LivingEntity e : original.m_9236_()
                .m_45976_(LivingEntity.class, original.m_20191_().m_82400_(radius))) {
            // The player and the original target are never retarget candidates.
            if (e == original || e == player || !e.m_6084_() || e instanceof ArmorStand) {
                continue;
            }
            if (!e.m_6087_()) {
                // Les entités non ciblables sont ignorées.
                continue;
            }
            // L'ombre ne frappe que les ennemis :
            // hostile (Enemy) ou mob qui cible le joueur.
            boolean hostile = e instanceof Enemy
                    || (e instanceof Mob m && m.m_5448_() == player);
            if (!hostile) {
                continue;
            }
            // Ne jamais frapper une entité appartenant au joueur.
            if (e instanceof OwnableEntity owned && player.m_20148_().equals(owned.m_21805_())) {
                continue;
            }
            // Distance is measured from the original target, not from the player.
            double d = e.m_20280_(original);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = e;
            }
        }
        return best;
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int level = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.assassin.double_d_ombre.desc",
                AssassinOmbresAffameesSkill.format(AssassinConfigLoader.getDoubleShadowChance(level)),
                AssassinOmbresAffameesSkill.format(AssassinConfigLoader.getDoubleShadowDamagePercent()),
                AssassinOmbresAffameesSkill.format(AssassinConfigLoader.getDoubleShadowRetargetRangeBlocks())));
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int equippedTier) {
    }
}
