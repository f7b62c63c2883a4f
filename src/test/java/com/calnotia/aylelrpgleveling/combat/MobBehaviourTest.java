/*
 * Checks mob behaviour on a live test host, with zombies given a fixed level and rank through
 * persistent tags before they join the level so their profiles are predictable. One test compares
 * a zombie's stats after mounting a chicken with a twin given the chicken jockey profile directly.
 * Others check that a melee goal's cooldown matches the attack pace computed from the mob's
 * derived stats, and that a much higher zombie evades when it cannot reach the player. The rest
 * check that a sneaking player carrying a test-registered shadow card stays untargeted at range,
 * and that an iron golem targets a caught pickpocket again. Each test starts its own host, and
 * state shared between tests is held in the static card registration.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGData;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.DiscretionConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.assassin.PasDeLOmbreSkill;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jockeys, attack pace, out-of-reach evasion, stealth and golem grudges. */
class MobBehaviourTest {

    /**
     * Returns null when the zombie has no RPG capability, so callers dereferencing it fail right
     * away in that case.
     */
    private static MobRPGData data(Zombie zombie) {
        return zombie.getCapability(MobRPGDataProvider.MOB_RPG_DATA).orElse(null);
    }

    /**
     * Both tags are written before the zombie is added to the level, so the spawn handler sees
     * them and builds the profile at exactly this level with rank 0 instead of rolling one.
     */
    private static Zombie zombieAtLevel(ServerLevel level, double x, double y, double z, int mobLevel) {
        Zombie zombie = Mobs.zombieType().m_20615_(level);
        zombie.m_6034_(x, y, z);
        zombie.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_LEVEL_TAG, mobLevel);
        zombie.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_RANK_TAG, 0);
        level.m_7967_(zombie);
        return zombie;
    }

    @Test
    void aZombieMountingAChickenTakesTheChickenJockeyProfileAtItsLevel() {
        Launcher host = TestHost.start();
        ServerLevel level = host.server.m_129783_();
        Zombie rider = zombieAtLevel(level, 50, 64, 50, 5);
        // The twin stands beside the rider with the same level and rank; it serves as the
        // reference for what the jockey profile gives.
        Zombie twin = zombieAtLevel(level, 52, 64, 50, 5);
        float zombieHealth = rider.m_21233_();
        Chicken chicken = Mobs.vanillaType("chicken", Chicken::new, MobCategory.MISC, 4.0D).m_20615_(level);
        chicken.m_6034_(50, 64, 50);
        level.m_7967_(chicken);

        assertTrue(rider.m_20329_(chicken));
        // What the jockey entry gives at the same level and rank.
        MobLevelOnSpawnHandler.applyMobProfile(twin, "aylelrpgleveling:chicken_jockey", 5, 0);
        assertEquals(5, data(rider).getLevel());
        // Max health must change on mounting, so the jockey profile differs from the plain zombie
        // one at level 5.
        assertNotEquals(zombieHealth, rider.m_21233_());
        assertEquals(twin.m_21233_(), rider.m_21233_(), 1.0E-4);
        assertEquals(data(twin).getDerivedStat("physical_damage"), data(rider).getDerivedStat("physical_damage"), 1.0E-9);
    }

    @Test
    void aZombiesMeleeCooldownFollowsItsRpgAttackSpeed() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("PacedVictim");
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 54, 64, 50);
        MeleeAttackGoal goal = null;
        // Scans every registered goal and keeps the last melee attack goal; if there were none,
        // the reflective read below would fail on null.
        for (WrappedGoal wrapped : zombie.f_21345_.m_148105_()) {
            if (wrapped.m_26015_() instanceof MeleeAttackGoal melee) {
                goal = melee;
            }
        }
        // The cooldown is a private field of the goal, read by reflection; it is 0 before any
        // swing.
        Field cooldown = MeleeAttackGoal.class.getDeclaredField("f_25548_");
        cooldown.setAccessible(true);
        assertEquals(0, cooldown.getInt(goal));

        // The zombie swings at the player (landed or dodged, the pace is set).
        player.m_6469_(level.m_269111_().m_269333_(zombie), 5.0F);
        double perSecond = AutoAttackRules.attacksPerSecondFromBase(
                data(zombie).getDerivedStat("attack_speed_base"), data(zombie).getDerivedStat("attack_speed"));
        // The expected pace is recomputed from the same two derived stats the mob uses, so the
        // test follows config changes instead of pinning a number.
        int expected = AutoAttackRules.ticksBetweenAttacks(perSecond);
        assertTrue(expected > 0);
        assertEquals(expected, cooldown.getInt(goal));
    }

    @Test
    void aFarHigherZombieThatCannotReachThePlayerEvadesAndHealsOnce() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("TowerSniper");
        ServerLevel level = host.server.m_129783_();
        // The player stands on a tower 10 blocks above a zombie 30 levels higher.
        Zombie zombie = zombieAtLevel(level, 60, 64, 60, 30);
        player.m_6034_(61, 74, 60);
        assertTrue(hitsUntilEvaded(host, player, zombie));
        // Health back at max after an evade shows the zombie healed in full, not just partly.
        assertEquals(zombie.m_21233_(), zombie.m_21223_(), 1.0E-3, "healed in full on evading");
        assertTrue(TestHost.messagesSince(player, 0).stream().anyMatch(m -> m.equals(
                net.minecraft.network.chat.Component.m_237115_("message.aylelrpgleveling.out_of_reach.evade").getString())));

        // The same zombie at the player's height can walk up to the player: it never evades.
        Zombie reachable = zombieAtLevel(level, 70, 64, 60, 30);
        ServerPlayer ground = host.login("GroundFighter");
        ground.m_6034_(71, 64, 60);
        assertFalse(hitsUntilEvaded(host, ground, reachable));
    }

    /**
     * Hurts the zombie to half, then the player swings at it once a second for six seconds (past
     * the out-of-reach window): true once a swing is evaded (cancelled while the zombie is hurt).
     */
    private static boolean hitsUntilEvaded(Launcher host, ServerPlayer player, Zombie zombie) {
        for (int second = 0; second < 6; second++) {
            // Health is reset to half before every swing, so any rise above half can only come
            // from the evade heal.
            zombie.m_21153_(zombie.m_21233_() / 2.0F);
            zombie.f_19802_ = 0;
            zombie.m_6469_(zombie.m_9236_().m_269111_().m_269075_(player), 5.0F);
            // A swing that lands lowers health below half, so health above half means the swing
            // was cancelled and the zombie healed.
            if (zombie.m_21223_() > zombie.m_21233_() / 2.0F) {
                return true;
            }
            // Twenty ticks make one game second, so the six outer passes span the out-of-reach
            // window.
            for (int t = 0; t < 20; t++) {
                host.tick();
            }
        }
        return false;
    }

    /** Another mod's class card offering the "Pas de l'ombre" passive (no built-in card lists it). */
    static final class ShadowCard implements IClassCard {
        static final String ID = "othermod_shadow";
        /**
         * Cached after the first registration, so later calls return the same item instead of
         * registering the card and item again.
         */
        private static ClassCardItem item;

        @Override public String getCardId() { return ID; }
        @Override public String getTranslationKey() { return "othermod.card.shadow"; }
        @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.RARE; }
        @Override public Map<MajorStatType, Integer> getStatBonuses(int classLevel) { return Map.of(MajorStatType.AGILITE, 1); }
        /**
         * For example, class level 1 gives a maximum of 10.
         */
        @Override public int getMaxClassLevel(int classLevel) { return classLevel * 10; }
        /**
         * Every tier offers only this skill, so equipping the card at level 1 gives the passive
         * that the stealth test reads.
         */
        @Override public List<IClassSkill> getSkillsForTier(int classLevel) { return List.of(PasDeLOmbreSkill.INSTANCE); }

        /** Registers the card and its item once, as the other mod's setup would. */
        static synchronized ClassCardItem register() {
            if (item == null) {
                ClassCardRegistry.register(new ShadowCard());
                // An anonymous subclass whose only override is the card id, so the item resolves
                // to this card.
                item = new ClassCardItem() {
                    @Override public String getCardId() { return ID; }
                };
                ForgeRegistries.ITEMS.register(new ResourceLocation("othermod", "shadow_card"), item);
            }
            return item;
        }
    }

    @Test
    void aSneakingPlayerOutOfDetectionRangeIsNotTargeted() {
        Launcher host = TestHost.start();
        ServerPlayer sneak = host.login("ShadowStep");
        Cards.equip(sneak, ShadowCard.register(), 1);
        // The detection range comes from config at the skill level that a level-1 card gives.
        double range = DiscretionConfigLoader.getRangeBlocks(PasDeLOmbreSkill.INSTANCE.getSkillLevel(1));
        ServerLevel level = host.server.m_129783_();
        sneak.m_6034_(80, 64, 80);
        // Placed three blocks past that range along x, so the sneaking player is out of detection.
        Zombie zombie = Mobs.spawnZombie(level, 80 + range + 3.0, 64, 80);

        sneak.m_20260_(true); // the shift key
        zombie.m_6710_(sneak);
        // While sneaking, the target request is refused and the zombie keeps no target.
        assertNull(zombie.m_5448_());

        sneak.m_20260_(false);
        zombie.m_6710_(sneak);
        // The same request while standing is accepted, so the refusal depends on sneaking.
        assertSame(sneak, zombie.m_5448_());
    }

    @Test
    void anIronGolemGoesBackAfterACaughtPickpocket() {
        Launcher host = TestHost.start();
        ServerPlayer thief = host.login("CaughtThief");
        ServerLevel level = host.server.m_129783_();
        thief.m_6034_(100, 64, 100);
        IronGolem golem = Mobs.vanillaType("iron_golem", IronGolem::new, MobCategory.MISC, 100.0D).m_20615_(level);
        golem.m_6034_(110, 64, 100);
        level.m_7967_(golem);
        // Each try is on a fresh buyer (a victim who caught the thief refuses him): until one catches him.
        for (int i = 0; i < 40 && !golem.getPersistentData().m_128441_("aylelrpg_aggro_uuid"); i++) {
            ItemBuyerEntity buyer = ModEntities.ITEM_BUYER.get().m_20615_(level);
            buyer.m_6034_(101, 64, 100);
            level.m_7967_(buyer);
            CalnotiaRPGAPI.tryPickpocket(thief, buyer);
        }
        assertTrue(golem.getPersistentData().m_128441_("aylelrpg_aggro_uuid"), "caught once");
        // The golem loses sight of the thief; within its next check (every 200 ticks) it comes back for him.
        golem.m_6710_(null);
        // 201 ticks cover one full 200-tick check interval plus one.
        for (int t = 0; t < 201 && golem.m_5448_() == null; t++) {
            host.tick();
        }
        assertSame(thief, golem.m_5448_());
    }
}
