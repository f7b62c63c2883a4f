package com.calnotia.aylelrpgleveling.classes.skill.bard;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.BardConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.BardSkillTierTable;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientShieldBurstEffect;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.network.PacketDistributor;

/**
 * Bard — passif « Muse » : un {@link BardConfigLoader#getMuseBonusPercent bonus} de
 * soutien selon le niveau de la compétence, et une {@link #releaseBurst rafale} de son
 * qui inflige des dégâts de sort aux ennemis autour d'un point. Le tuning vit dans
 * {@link BardConfigLoader}.
 */
public class BardMuseSkill implements IPassiveSkill {

    public static final BardMuseSkill INSTANCE = new BardMuseSkill();

    public static final String ID = "bard.muse";
    private static final String NAME = "skill.aylelrpgleveling.bard.muse.name";

    /** Élément des dégâts de la rafale. */
    private static final String ELEMENT = "son";

    /** Distance à laquelle les clients reçoivent l'effet visuel de la rafale. */
    private static final double EFFECT_VIEW_DISTANCE = 48.0;

    /** Durée (ticks) pendant laquelle un coup porté à un ami compte comme combat : {@link #isFightingBard(ServerPlayer, int, LivingEntity)}. */
    private static final int FIGHT_MEMORY_TICKS = 100;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return NAME; }
    @Override public int getRequiredTier() { return BardSkillTierTable.INSTANCE.getUnlockTier(ID); }
    @Override public int getSkillLevel(int cardTier) { return BardSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier); }

    /** Bonus de la muse, en pourcentage. */
    public static double getBonusPercent(int skillLevel) {
        return BardConfigLoader.getMuseBonusPercent(skillLevel);
    }

    /** Multiplicateur de soutien, {@code 1.0} si la muse n'est pas sur la carte équipée. */
    public static double getSupportMultiplier(Player player) {
        int level = getEquippedLevel(player);
        // A 20% bonus gives a multiplier of 1.2. Without the skill the value is exactly 1.0, so
        // callers can multiply unconditionally.
        return level <= 0 ? 1.0 : 1.0 + getBonusPercent(level) / 100.0;
    }

    /**
     * Fraction de rafale selon le niveau de la muse. {@code 0.0} si la muse n'est pas
     * sur la carte équipée.
     */
    public static double getBurstFraction(Player player) {
        int level = getEquippedLevel(player);
        // A burst percent of 30 gives 0.3.
        return level <= 0 ? 0.0 : BardConfigLoader.getMuseBurstPercent(level) / 100.0;
    }

    private static int getEquippedLevel(Player player) {
        if (player == null) return 0;
        // A player without the capability, or with no card equipped, counts as level 0.
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA)
                .map(data -> {
                    ItemStack card = data.getEquippedCardStack();
                    if (card == null || card.m_41619_()) return 0;
                    return ClassCardItem.getSkillLevel(card, ID);
                }).orElse(0);
    }

    /**
     * Déclenche la rafale autour de (x, y, z) : chaque ennemi dans le rayon prend
     * {@code damage} en dégâts de sort et, s'il est touché, un ralentissement de
     * {@code slowTicks}. Joue le son et envoie l'effet visuel aux clients proches.
     * Rien ne se passe si le bard est absent, dans un autre monde, ou si
     * {@code damage <= 0}.
     *
     * @param targetId l'id de l'entité porteuse, écartée des cibles
     */
    public static void releaseBurst(ServerLevel level, double x, double y, double z, UUID bardId,
                                    int targetId, double damage, int slowTicks, int slowAmplifier) {
        MinecraftServer server = level.m_7654_();
        // The bard is looked up by UUID, so a burst released after the bard has left, or in
        // another world, does nothing at all, not even the sound.
        ServerPlayer bard = server.m_6846_().m_11259_(bardId);
        if (bard == null || bard.m_9236_() != level || damage <= 0.0) return;

        double radius = BardConfigLoader.getMuseBurstRadius();
        // The box is padded by one block sideways and reaches from y - 1 to y + radius + 1. It
        // only narrows the query; canBeHit applies the exact bounds. With radius 5 at y 64, the
        // box spans y 63 to 70.
        AABB area = new AABB(x - radius - 1.0, y - 1.0, z - radius - 1.0,
                x + radius + 1.0, y + radius + 1.0, z + radius + 1.0);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                candidate -> canBeHit(bard, targetId, candidate, x, y, z, radius));
        // Every target takes the full damage; nothing is split between them.
        for (LivingEntity target : targets) {
            // Dégâts de sort d'élément son, puis ralentissement si la cible a été touchée.
            boolean hit = CalnotiaRPGAPI.dealSpellDamage(bard, target, null, damage, 0.0, false, ELEMENT);
            // The slow is applied only if the spell landed and the target survived it, and the
            // bard is credited as its source.
            if (hit && slowTicks > 0 && target.m_6084_()) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        slowTicks, slowAmplifier, false, true, true), bard);
            }
        }

        // Son et effet visuel pour les clients proches.
        level.m_6263_(null, x, y + 1.0, z, CalnotiaRPGLevelingMod.BARD_SHIELD_BURST.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        // The packet goes to clients within 48 blocks in the same dimension and is sent even when
        // no target was hit.
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        x, y, z, EFFECT_VIEW_DISTANCE * EFFECT_VIEW_DISTANCE, level.m_46472_())),
                new PacketServerToClientShieldBurstEffect(x, y, z, (float) radius));
    }

    /**
     * The checks run in order: exclusions, then shape, then friends, then combat, then hostility.
     * Because friends are tested before combat, a friend attacking another friend is never hit.
     * Vertically, the target's top must reach y - 1 and its feet must not be above y + radius.
     */
    private static boolean canBeHit(ServerPlayer bard, int targetId, LivingEntity target,
                                    double x, double y, double z, double radius) {
        // Jamais le bard, jamais l'entité porteuse.
        if (target == bard || target.m_19879_() == targetId) return false;
        // Ni les morts, ni les spectateurs, ni les supports d'armure.
        if (!target.m_6084_() || target.m_5833_() || target instanceof ArmorStand) return false;
        // Distance horizontale au centre, en tenant compte de la largeur de la cible.
        double dx = target.m_20185_() - x;
        double dz = target.m_20189_() - z;
        // Adding half the target's width lets an entity whose edge touches the circle count. With
        // radius 4 and width 1.4, the limit is 4.7.
        double rim = radius + target.m_20205_() * 0.5;
        if (dx * dx + dz * dz > rim * rim) return false;
        // Bornes verticales de la zone.
        if (target.m_20191_().f_82292_ < y - 1.0 || target.m_20186_() > y + radius) return false;
        // Les amis du bard ne sont jamais touchés.
        if (isFriendOfBard(bard, targetId, target)) return false;
        // Toute entité en combat avec un ami du bard est touchée.
        if (isFightingBard(bard, targetId, target)) return true;
        // Sinon : hostiles, sauf les neutres non irrités.
        return target instanceof Enemy
                && (!(target instanceof NeutralMob neutral) || neutral.m_21660_());
    }

    /** Le bard, l'entité porteuse, ses familiers, ses invocations et ses alliés. */
    private static boolean isFriendOfBard(ServerPlayer bard, int targetId, LivingEntity entity) {
        // A null entity, such as a mob with no target, is never a friend.
        if (entity == null) return false;
        // The carrier entity counts as a friend, so the combat checks treat attacks on it as
        // attacks on the bard's side.
        if (entity == bard || entity.m_19879_() == targetId) return true;
        UUID bardId = bard.m_20148_();
        // Dompté vanille.
        if (entity instanceof OwnableEntity owned && bardId.equals(owned.m_21805_())) return true;
        // Invocation du bard.
        if (bardId.equals(CalnotiaRPGAPI.getSummonerUuid(entity))) return true;
        // Allié du bard.
        return CalnotiaRPGAPI.areAllies(bard, entity);
    }

    /**
     * Vrai si la cible vise un ami du bard, ou en a frappé un dans les
     * {@link #FIGHT_MEMORY_TICKS} derniers ticks.
     */
    private static boolean isFightingBard(ServerPlayer bard, int targetId, LivingEntity target) {
        if (target instanceof Mob mob && isFriendOfBard(bard, targetId, mob.m_5448_())) return true;
        LivingEntity victim = target.m_21214_();
        // Both values use the target's own tick counter, so a friend hit fewer than 100 of its
        // ticks ago still counts as combat.
        return victim != null && target.f_19797_ - target.m_21215_() < FIGHT_MEMORY_TICKS
                && isFriendOfBard(bard, targetId, victim);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        int level = getSkillLevel(cardTier);
        return List.of(Component.m_237110_(
                "skill.aylelrpgleveling.bard.muse.desc",
                BardMelodieRestaurationSkill.format(getBonusPercent(level)),
                BardMelodieRestaurationSkill.format(BardConfigLoader.getMuseBurstPercent(level)),
                BardMelodieRestaurationSkill.format(BardConfigLoader.getMuseBurstRadius())));
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() { return Event.class; }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int equippedTier) {
    }
}
