/*
 * Uses the server-side gameplay API the way another mod would once the game is running: item stats
 * and stack factories, summons copying owner stats, spell damage and heals, status effects and
 * dodges, pre-spawn mob profiles, parties, dimension and block-protection rules, and magic rain
 * zones. The host and its world are shared by every test in the JVM. For that reason each test
 * logs in its own uniquely named player and discards the zombies it spawns. Listeners added to the
 * Forge bus are never removed, so each one keeps only events that involve its own players.
 */
package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPartyChangedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerDodgedAttackEvent;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Another mod using the gameplay API after the start and hearing the party and dodge events. */
class GameplayApiTest {

    /**
     * Spawns the zombie 2 blocks along x from the player, at the player's height and z, in the
     * player's level cast to ServerLevel.
     */
    private static Zombie zombieNear(ServerPlayer p) {
        return Mobs.spawnZombie((ServerLevel) p.m_9236_(), p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
    }

    @Test
    void itemsCarryTheirRarityUnsellableMarkAndTheOtherModsStackFactory() {
        TestHost.start();
        ItemStack sword = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        // The rarity name passed here is the one getItemRarityName must read back below.
        CalnotiaRPGAPI.rollRPGItemStats(sword, "LEGENDAIRE", 4, 6, 0, 0, 1, 2, 0, 0);
        assertEquals("LEGENDAIRE", CalnotiaRPGAPI.getItemRarityName(sword));

        assertFalse(CalnotiaRPGAPI.isUnsellable(sword));
        CalnotiaRPGAPI.markUnsellable(sword);
        assertTrue(CalnotiaRPGAPI.isUnsellable(sword));

        // The factory tags every stack it builds with an othermod_origin string, which is how the
        // test tells the factory's stacks from plain ones.
        CalnotiaRPGAPI.registerItemStackFactory(ModItems.TRAINING_DUMMY.get(), () -> {
            ItemStack made = new ItemStack(ModItems.TRAINING_DUMMY.get());
            made.m_41784_().m_128359_("othermod_origin", "quest");
            return made;
        });
        try {
            ItemStack made = CalnotiaRPGAPI.createItemStack(ModItems.TRAINING_DUMMY.get(), 3);
            assertEquals("quest", made.m_41783_().m_128461_("othermod_origin"));
            // Three items are asked for, but the count is capped by the item's max stack size, so
            // an item that stacks to 1 gives a count of 1.
            assertEquals(Math.min(3, made.m_41741_()), made.m_41613_());
        } finally {
            // The factory is replaced with null in finally, so later tests on the shared host do
            // not build training dummies through it.
            CalnotiaRPGAPI.registerItemStackFactory(ModItems.TRAINING_DUMMY.get(), null);
        }
    }

    @Test
    void aSummonOfAnotherModTakesItsOwnersStats() {
        Launcher host = TestHost.start();
        ServerPlayer owner = host.login("SummonerPlayer");
        EntityType<Zombie> imp = Mobs.otherModType("othermod", "imp");
        CalnotiaRPGAPI.registerStatCarrierType(imp);
        Zombie summon = imp.m_20615_(owner.m_9236_());
        summon.m_6034_(owner.m_20185_() + 1, owner.m_20186_(), owner.m_20189_());
        owner.m_9236_().m_7967_(summon);

        CalnotiaRPGAPI.markAsSummon(summon, owner.m_20148_());
        assertEquals(owner.m_20148_(), CalnotiaRPGAPI.getSummonerUuid(summon));
        // 0.5 is the share of the owner's stats the summon takes; the next check expects exactly
        // half the owner's max mana, e.g. 200 owner mana gives 100.
        assertTrue(CalnotiaRPGAPI.applySummonStatsFromOwner(summon, owner, 0.5));
        assertEquals(0.5 * PlayerResourceFullRestorer.maxMana(RPGCombatHandler.getCombatStats(owner)),
                CalnotiaRPGAPI.getSummonMaxMana(summon), 1.0E-3);
        // The summon's mob level must equal its owner's player level.
        assertEquals(CalnotiaRPGAPI.getPlayerLevel(owner), CalnotiaRPGAPI.getMobLevel(summon));
        summon.m_146870_();
    }

    @Test
    void spellDamageAndHealsGoThroughTheCombatRules() {
        Launcher host = TestHost.start();
        ServerPlayer caster = host.login("ApiSpellCaster");
        Zombie zombie = zombieNear(caster);
        float hp = zombie.m_21223_();
        assertTrue(CalnotiaRPGAPI.dealSpellDamage(caster, zombie, null, 6.0, 100.0, false, "fire"));
        // The damage dealt is read back after the hit, because the combat rules decide it; the
        // zombie's health must have dropped by exactly that amount.
        double dealt = CalnotiaRPGAPI.getLastSpellHitDamage();
        assertTrue(dealt > 0.0);
        assertEquals(hp - dealt, zombie.m_21223_(), 1.0E-3);

        // Health is set 10 below the max so the heal has room; the returned amount must be exactly
        // what was added, e.g. max 20 leaves 10, and a heal of 4 gives 14.
        caster.m_21153_(caster.m_21233_() - 10F);
        float healed = CalnotiaRPGAPI.healWithMagicPower(caster, caster, 4.0, 0.0, false);
        assertTrue(healed > 0F);
        assertEquals(caster.m_21233_() - 10F + healed, caster.m_21223_(), 1.0E-3F);
        zombie.m_146870_();
    }

    @Test
    void statusEffectsLandAndAGrantedDodgeIsHeardByListeners() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ApiStatusPlayer");
        Zombie zombie = zombieNear(p);
        // Fear is applied for 60 ticks, and while it holds a taunt on the same zombie is refused.
        assertTrue(CalnotiaRPGAPI.applyFear(p, zombie, 60));
        assertTrue(CalnotiaRPGAPI.isFeared(zombie));
        // A feared mob can't be taunted; another one can.
        assertFalse(CalnotiaRPGAPI.applyTaunt(p, zombie, 60));
        Zombie other = zombieNear(p);
        assertTrue(CalnotiaRPGAPI.applyTaunt(p, other, 60));
        assertTrue(CalnotiaRPGAPI.isTaunted(other));
        other.m_146870_();
        // Chill stacks up; true only for the hit that freezes.
        assertFalse(CalnotiaRPGAPI.addFrostStacks(p, zombie, 2));
        assertEquals(2, CalnotiaRPGAPI.getFrostStacks(zombie));

        List<CalnotiaPlayerDodgedAttackEvent> dodges = new CopyOnWriteArrayList<>();
        // The listener does not receive cancelled events and records only dodges by this player.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CalnotiaPlayerDodgedAttackEvent.class,
                e -> { if (e.getPlayer() == p) dodges.add(e); });
        // A feared mob can't strike: the dodge is met by a fresh attacker.
        Zombie attacker = zombieNear(p);
        // The guaranteed dodge lasts 40 ticks. The fresh attacker's 5-point hit must be refused,
        // leave health unchanged and post exactly one dodge event that names that attacker.
        CalnotiaRPGAPI.grantGuaranteedDodge(p, 40);
        float hp = p.m_21223_();
        assertFalse(p.m_6469_(p.m_9236_().m_269111_().m_269333_(attacker), 5.0F));
        assertEquals(hp, p.m_21223_());
        assertEquals(1, dodges.size());
        assertEquals(attacker, dodges.get(0).getAttacker());
        zombie.m_146870_();
        attacker.m_146870_();
    }

    @Test
    void aMobGivenALevelAndRankBeforeItSpawnsKeepsThem() {
        Launcher host = TestHost.start();
        ServerLevel level = host.server.m_129783_();
        Zombie elite = Mobs.zombieType().m_20615_(level);
        // The level and rank are imposed while the zombie is created but not yet added to the
        // level, which is when the call succeeds.
        assertTrue(CalnotiaRPGAPI.imposeMobLevelBeforeSpawn(elite, 12, CalnotiaRPGAPI.MOB_RANK_ELITE, 1.0));
        elite.m_6034_(300, 64, 300);
        level.m_7967_(elite);
        Zombie plain = Mobs.spawnZombie(level, 302, 64, 300);

        assertEquals(12, CalnotiaRPGAPI.getMobLevel(elite));
        assertEquals(CalnotiaRPGAPI.MOB_RANK_ELITE, CalnotiaRPGAPI.getMobRank(elite));
        assertFalse(CalnotiaRPGAPI.isBoss(elite));
        // Once spawned, the profile is fixed.
        assertFalse(CalnotiaRPGAPI.imposeMobLevelBeforeSpawn(elite, 40, CalnotiaRPGAPI.MOB_RANK_BOSS, 1.0));
        assertEquals(12, CalnotiaRPGAPI.getMobLevel(elite));
        // The level-12 elite must give more XP than a plain zombie spawned 2 blocks away.
        assertTrue(CalnotiaRPGAPI.getMobXpReward(elite) > CalnotiaRPGAPI.getMobXpReward(plain));
        elite.m_146870_();
        plain.m_146870_();
    }

    @Test
    void aPartyFormedByCommandIsSeenThroughTheApiAndItsEvents() {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("ApiPartyLead");
        ServerPlayer mate = host.login("ApiPartyMate");
        List<CalnotiaPartyChangedEvent.Change> changes = new CopyOnWriteArrayList<>();
        // A change is kept when the member list contains the mate or the event's player is the
        // leader, so events seen from either side count.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CalnotiaPartyChangedEvent.class,
                e -> { if (e.getMemberIds().contains(mate.m_20148_()) || leader.m_20148_().equals(e.getPlayerId())) changes.add(e.getChange()); });
        // The two players start as non-allies, so the later true answer must come from the party.
        assertFalse(CalnotiaRPGAPI.areAllies(leader, mate));

        // The invite names the mate by player name; the accept names the leader by UUID string.
        host.command(leader, "groupe inviter ApiPartyMate");
        host.command(mate, "groupe accepter " + leader.m_20148_());

        assertTrue(CalnotiaRPGAPI.isInParty(mate));
        assertTrue(CalnotiaRPGAPI.arePartyMembers(leader, mate));
        assertEquals(leader.m_20148_(), CalnotiaRPGAPI.getPartyLeaderId(mate));
        // Leader plus mate gives two member ids.
        assertEquals(2, CalnotiaRPGAPI.getPartyMemberIds(leader).size());
        assertTrue(CalnotiaRPGAPI.areAllies(leader, mate));
        assertTrue(changes.contains(CalnotiaPartyChangedEvent.Change.JOINED), changes.toString());
    }

    @Test
    void dimensionRulesStopTooLowPlayersAndBlockProtectionAnswersForTheOtherMod() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ApiTraveller");
        ResourceKey<Level> sky = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("othermod", "sky"));
        // The sky dimension requires level 5, and getRequiredLevelForDimension reads it back from
        // the namespaced id string.
        CalnotiaRPGAPI.registerDimensionRules(sky, new CalnotiaRPGAPI.DimensionRules(5, true, 10.0, 0.0));
        assertEquals(5, CalnotiaRPGAPI.getRequiredLevelForDimension("othermod:sky"));

        // The message count before travel marks where the reply starts for TestHost.told.
        int from = p.messages().size();
        // The freshly logged-in player is below level 5, so the travel event comes back cancelled
        // and the player is told by translation key.
        EntityTravelToDimensionEvent travel = host.post(new EntityTravelToDimensionEvent(p, sky));
        assertTrue(travel.isCanceled());
        String told = TestHost.told(p, from);
        assertTrue(told.contains("message.aylelrpgleveling.dimension_level_required"), told);
        ResourceKey<Level> garden = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("othermod", "garden"));
        // The garden requires level 0, so the same player's travel there is not cancelled.
        CalnotiaRPGAPI.registerDimensionRules(garden, new CalnotiaRPGAPI.DimensionRules(0, false, 0.0, 0.0));
        assertFalse(host.post(new EntityTravelToDimensionEvent(p, garden)).isCanceled());

        BlockPos shrine = new BlockPos(1000, 70, 1000);
        // The predicate matches only the shrine's exact position, so the block above it answers
        // false.
        CalnotiaRPGAPI.registerBlockProtection((level, pos) -> pos.equals(shrine));
        assertTrue(CalnotiaRPGAPI.isBlockProtected(host.server.m_129783_(), shrine));
        assertFalse(CalnotiaRPGAPI.isBlockProtected(host.server.m_129783_(), shrine.m_7494_()));
    }

    @Test
    void aMagicRainZoneDoesNotOutliveItsServer() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ApiRainMaker");
        // The last argument is set large so the zone is still active when read back right away.
        CalnotiaRPGAPI.setMagicRainZone(p, 4.0, 2.0, false, 1_000_000);
        assertTrue(CalnotiaRPGAPI.isInMagicRain(p));
        // A zone's expiry is in its own world's time: none is carried into the next world.
        host.post(new ServerStoppedEvent(host.server));
        assertFalse(CalnotiaRPGAPI.isInMagicRain(p));
    }
}
