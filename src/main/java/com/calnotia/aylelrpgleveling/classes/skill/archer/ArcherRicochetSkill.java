/*
 * Turns a hit into a chain arrow. If a chance roll set by the card's skill level passes, it fires
 * a new player-owned arrow from just outside the first target toward the nearest eligible entity
 * around it. The arrow stores a configured percent of the pre-armor damage in its persistent data
 * under RICOCHET_BASE_KEY, and isRicochetArrow and getRicochetBaseDamage read that key back.
 * isEnemyOf decides who qualifies as the second target. onEvent does nothing, so this skill acts
 * only through the static methods.
 */
package com.calnotia.aylelrpgleveling.classes.skill.archer;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.ArcherConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.mage_eau.MageEauFaveurDesFlotsSkill;
import com.calnotia.aylelrpgleveling.classes.tier.ArcherSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.party.PartyManager;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Vector3f;

/**
 * Archer Ricochet — on a hit, has a chance to spawn a chain arrow from the target toward
 * another nearby enemy (see {@link #tryRicochet(ServerPlayer, ItemStack, LivingEntity, double)}).
 */
public class ArcherRicochetSkill implements IPassiveSkill {

    public static final ArcherRicochetSkill INSTANCE = new ArcherRicochetSkill();
    public static final String ID = "archer.ricochet";
    private static final String NAME = "skill.aylelrpgleveling.archer.ricochet.name";
    /**
     * This key both marks an arrow as a ricochet and holds its base damage.
     */
    private static final String RICOCHET_BASE_KEY = "aylelrpgleveling_ricochet_base";

    private static final DustParticleOptions AMBER_DUST =
            new DustParticleOptions(new Vector3f(0.80F, 0.46F, 0.18F), 1.10F);

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return ArcherSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return ArcherSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    public static boolean isRicochetArrow(AbstractArrow arrow) {
        return arrow.getPersistentData().m_128441_(RICOCHET_BASE_KEY);
    }

    public static double getRicochetBaseDamage(AbstractArrow arrow) {
        // Clamped so that a negative stored value reads as 0.
        return Math.max(0.0D, arrow.getPersistentData().m_128459_(RICOCHET_BASE_KEY));
    }

    /**
     * Spawns nothing on a null or empty card, non-positive damage, no skill level, a failed roll,
     * a non-server level, no second target, or target centres that nearly coincide.
     */
    public static void tryRicochet(ServerPlayer player, ItemStack card, LivingEntity firstTarget, double preArmorDamage) {
        if (card == null || card.m_41619_() || preArmorDamage <= 0.0) return;
        int skillLevel = ClassCardItem.getSkillLevel(card, ID);
        if (skillLevel <= 0) return;

        // The roll is scaled to 0..100. With a 25 percent chance, a roll of 20 proceeds and a roll
        // of 30 stops.
        if (player.m_217043_().m_188500_() * 100.0 >= ArcherConfigLoader.getRicochetChancePercent(skillLevel)) return;
        if (!(firstTarget.m_9236_() instanceof ServerLevel level)) return;

        LivingEntity second = findSecondTarget(player, firstTarget);
        if (second == null) return;

        Vec3 from = firstTarget.m_20191_().m_82399_();
        Vec3 to = second.m_20191_().m_82399_();
        Vec3 dir = to.m_82546_(from);
        // Near-coincident centres give no usable direction, so the method stops before normalizing
        // a near-zero vector.
        if (dir.m_82556_() < 1.0E-4) return;
        // The unit direction sets the spawn offset. A first target 0.6 wide puts the start
        // 0.6*0.75+0.3 = 0.75 blocks from its centre.
        dir = dir.m_82541_();
        // Spawn just outside the first target's hitbox so the arrow doesn't hit it again
        Vec3 start = from.m_82549_(dir.m_82490_(firstTarget.m_20205_() * 0.75 + 0.3));

        Arrow arrow = new Arrow(level, player);
        arrow.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // For example, 10 pre-armor damage at a 50 percent setting stores 5.0.
        arrow.getPersistentData().m_128347_(RICOCHET_BASE_KEY,
                preArmorDamage * ArcherConfigLoader.getRicochetDamagePercent() / 100.0);
        // Aims from the offset start, not from the first target's centre, with zero spread.
        Vec3 aim = to.m_82546_(start);
        arrow.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, (float) ArcherConfigLoader.getRicochetArrowSpeed(), 0.0F);
        level.m_7967_(arrow);

        level.m_8767_(AMBER_DUST, from.f_82479_, from.f_82480_, from.f_82481_, 10, 0.15, 0.15, 0.15, 0.02);
        double length = to.m_82554_(start);
        // The trail places one particle about every 0.30 blocks, capped at 40 steps. A 6-block
        // path gives 21 particles, and a 15-block path is capped at 41. Math.max(1, points) keeps
        // a zero-length path from dividing by zero.
        int points = (int) Math.min(40, Math.ceil(length / 0.30));
        for (int i = 0; i <= points; i++) {
            Vec3 p = start.m_82549_(to.m_82546_(start).m_82490_(i / (double) Math.max(1, points)));
            level.m_8767_(AMBER_DUST, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_12514_, SoundSource.PLAYERS, 0.55F, 1.6F);
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_144048_, SoundSource.PLAYERS, 0.50F, 1.9F);

    }

    /**
     * Searches a box grown by radius around the first target and keeps the closest candidate whose
     * m_20280_ value is within radius squared and that passes firstTarget.m_142582_. This drops
     * the box corners beyond the radius. On equal distance, the later entity in the list wins.
     */
    private static LivingEntity findSecondTarget(ServerPlayer player, LivingEntity firstTarget) {
        double radius = ArcherConfigLoader.getRicochetRadiusBlocks();
        // pvp is true only when the first target is itself a player and the server's m_129799_
        // check passes. Other players can therefore become the second target only when the hit was
        // on a player.
        boolean pvp = firstTarget instanceof Player && player.f_8924_.m_129799_();
        List<LivingEntity> around = firstTarget.m_9236_().m_6443_(
                LivingEntity.class,
                firstTarget.m_20191_().m_82400_(radius),
                e -> e != firstTarget
                        && e != player
                        && e.m_6084_()
                        && !e.m_5833_()
                        && e.m_6097_()
                        && isEnemyOf(player, e, pvp));
        LivingEntity best = null;
        double bestDistance = radius * radius;
        for (LivingEntity e : around) {
            double d = e.m_20280_(firstTarget);
            if (d <= bestDistance && firstTarget.m_142582_(e)) {
                best = e;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Checks run in order: allies and party members, then entities owned by this player, then
     * players (allowed only under pvp), then any Enemy, and last any Mob whose m_5448_() is this
     * player.
     */
    private static boolean isEnemyOf(ServerPlayer player, LivingEntity e, boolean pvp) {
        if (e.m_7307_(player) || PartyManager.areAllies(player, e)) return false;
        if (e instanceof OwnableEntity owned
                && player.m_20148_().equals(owned.m_21805_())) return false;
        if (e instanceof Player) return pvp;
        if (e instanceof Enemy) return true;
        return e instanceof Mob mob && mob.m_5448_() == player;
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int skillLevel = getSkillLevel(cardTier);
        return List.of(Component.m_237110_("skill.aylelrpgleveling.archer.ricochet.desc",
                new Object[]{
                        MageEauFaveurDesFlotsSkill.format(ArcherConfigLoader.getRicochetChancePercent(skillLevel)),
                        MageEauFaveurDesFlotsSkill.format(ArcherConfigLoader.getRicochetRadiusBlocks()),
                        MageEauFaveurDesFlotsSkill.format(ArcherConfigLoader.getRicochetDamagePercent())
                }));
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) { }
}
