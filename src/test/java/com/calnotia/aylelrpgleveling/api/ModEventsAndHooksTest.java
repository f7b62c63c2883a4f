/*
 * Acts as another mod that calls the class-skill hooks, the pet and repair helpers and the site
 * ranking API, and that listens on the Forge bus for the events this mod posts. The listen helpers
 * add a NORMAL-priority listener that keeps only the events its predicate accepts and runs an
 * optional action on each one; that action is how tests cancel, mark or answer an event. Listeners
 * are never removed, so each predicate checks for the test's own player or entity. The two tests
 * that rewrite a config file restore its original text in finally and run the loader or export
 * command again.
 */
package com.calnotia.aylelrpgleveling.api;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaFrozenEndedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaNpcSpellCastEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPetWornItemsChangedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPickpocketFailedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassXPLossOnDeathEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerGearRepairPulseEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaSpellCooldownReductionRequestEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStaffAutoAttackEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.ArcherConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.MageConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.archer.ArcherOeilDuChasseurSkill;
import com.calnotia.aylelrpgleveling.classes.skill.voleur.VoleurInstinctDuTueurSkill;
import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.entity.ClassMasterSpellProjectileEntity;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.handler.PlayerClassChangeHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerStaffAutoAttack;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Another mod using the class-skill hooks for spell mods and the site ranking API, and
 * hearing the events the mod posts for other mods on the Forge bus.
 */
class ModEventsAndHooksTest {

    /**
     * Builds a card of the given tier from the item and equips it through the class change
     * handler; the test fails at once if equipping is refused.
     */
    private static void equip(ServerPlayer p, ClassCardItem card, int tier) {
        assertTrue(PlayerClassChangeHandler.onCardEquipped(p, card.createCard(tier)), "card equipped");
    }

    /** The other mod's listener on the Forge bus: keeps the events {@code mine} accepts, then lets {@code act} answer them. */
    private static <E extends Event> List<E> listen(Class<E> type, Predicate<E> mine, Consumer<E> act) {
        List<E> heard = new CopyOnWriteArrayList<>();
        // Passing receiveCancelled as false means an event already cancelled by an earlier
        // listener does not reach this one.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, e -> {
            if (mine.test(e)) {
                heard.add(e);
                // The event is recorded before the action runs, so the test later inspects the
                // same object the action changed.
                act.accept(e);
            }
        });
        // The list is returned empty and fills up as matching events are posted.
        return heard;
    }

    private static <E extends Event> List<E> listen(Class<E> type, Predicate<E> mine) {
        // A no-op action for tests that only count or inspect events.
        return listen(type, mine, e -> { });
    }

    private static void kill(ServerPlayer killer, Zombie zombie) {
        // Health is set to 0.1 so a single hit should kill; the loop strikes up to 40 times while
        // the zombie is still alive, then requires it dead.
        zombie.m_21153_(0.1F);
        for (int i = 0; i < 40 && zombie.m_6084_(); i++) {
            zombie.m_6469_(killer.m_9236_().m_269111_().m_269075_(killer), 5.0F);
        }
        assertFalse(zombie.m_6084_());
    }

    @Test
    void spellModHooksChargeTheMagesArcaneStacksAndTheArchersEye() {
        Launcher host = TestHost.start();
        ServerPlayer mage = host.login("HookMage");
        equip(mage, ModItems.MAGE_CARD.get(), 2);
        // With no charges held, the mana cost multiplier is exactly 1.0.
        assertEquals(1.0, CalnotiaRPGAPI.getArcaneManaCostMultiplier(mage));
        assertEquals(1, CalnotiaRPGAPI.addArcaneCharges(mage, 1));
        // The per-charge rise is read from the API after one charge, so a full stack is expected
        // at 1.0 + max * perCharge, e.g. a max of 5 at 0.1 each gives 1.5.
        double perCharge = CalnotiaRPGAPI.getArcaneManaCostMultiplier(mage) - 1.0;
        assertTrue(perCharge > 0.0);
        // Grants stop at the cap; the cost rises per charge held; the alias reads and spends the same stack.
        int max = MageConfigLoader.getChargesMax();
        // Asking for max + 5 charges returns the capped count, not the number requested.
        assertEquals(max, CalnotiaRPGAPI.addArcaneCharges(mage, max + 5));
        assertEquals(max, CalnotiaRPGAPI.getAlternanceStacks(mage));
        assertEquals(1.0 + max * perCharge, CalnotiaRPGAPI.getArcaneManaCostMultiplier(mage), 1.0E-9);
        // Consuming under the alternance name returns the whole stack and empties it, so the
        // arcane count then reads 0 and a second consume returns 0.
        assertEquals(max, CalnotiaRPGAPI.consumeAlternanceStacks(mage));
        assertEquals(0, CalnotiaRPGAPI.getArcaneCharges(mage));
        assertEquals(0, CalnotiaRPGAPI.consumeArcaneCharges(mage));

        // Without the mage's skill a grant does nothing; the archer's eye takes extra stacks up to its max.
        ServerPlayer archer = host.login("HookArcher");
        equip(archer, ModItems.ARCHER_CARD.get(), 1);
        // The archer lacks the mage's skill, so granting 2 charges returns 0.
        assertEquals(0, CalnotiaRPGAPI.addArcaneCharges(archer, 2));
        // 99 stacks overshoot the eye's max, so the multiplier below expects the max, e.g. 5
        // stacks at 4 percent each give 1.2.
        CalnotiaRPGAPI.grantHunterEyeStacks(archer, 99);
        // The archer's next hit is boosted by the full eye.
        assertEquals(1.0 + ArcherConfigLoader.getEyeMaxStacks() * ArcherConfigLoader.getEyePercentPerStack(1) / 100.0,
                ArcherOeilDuChasseurSkill.applyAndStack(archer), 1.0E-9);
    }

    @Test
    void aMarkedTargetsDeathAsksOtherModsToShortenTheThiefsSpellCooldowns() {
        Launcher host = TestHost.start();
        ServerPlayer thief = host.login("HookThief");
        equip(thief, ModItems.VOLEUR_CARD.get(), 2);
        // Only requests for this thief are kept, since the shared bus also carries other tests'
        // events.
        List<CalnotiaSpellCooldownReductionRequestEvent> requests =
                listen(CalnotiaSpellCooldownReductionRequestEvent.class, e -> e.getPlayer() == thief);
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 64, 64, 800);
        CalnotiaRPGAPI.addThiefBladeMark(thief, zombie, 1.0);
        assertEquals(1, CalnotiaRPGAPI.getThiefBladeMarks(thief, zombie));

        // Killing the marked zombie must post exactly one cooldown request, with the instinct
        // skill's id as its source and the percent VoleurConfigLoader gives for argument 1.
        kill(thief, zombie);
        assertEquals(1, requests.size());
        assertEquals(VoleurInstinctDuTueurSkill.ID, requests.get(0).getSourceId());
        assertEquals(VoleurConfigLoader.getInstinctCooldownPercent(1), requests.get(0).getPercentOfFullCooldown());
    }

    @Test
    void aFailedPickpocketIsHeardAsAFailedStealthActionAndAFailedPickpocket() {
        Launcher host = TestHost.start();
        ServerPlayer thief = host.login("ClumsyThief");
        // The thief wears the mage card and the victim the adventurer card; the test expects this
        // pairing to lose and post both failure events.
        equip(thief, ModItems.MAGE_CARD.get(), 1);
        ServerPlayer victim = host.login("WatchfulVictim");
        equip(victim, ModItems.ADVENTURER_CARD.get(), 1);
        // The two players stand one block apart on z.
        thief.m_6034_(0, 64, 820);
        victim.m_6034_(0, 64, 821);
        List<CalnotiaStealthActionFailedEvent> caught =
                listen(CalnotiaStealthActionFailedEvent.class, e -> e.getThief() == thief);
        List<CalnotiaPickpocketFailedEvent> failed =
                listen(CalnotiaPickpocketFailedEvent.class, e -> e.getThief() == thief);

        // A spells mod's pickpocket spell: no agility or dexterity against the adventurer's luck loses the duel.
        CalnotiaRPGAPI.tryPickpocket(thief, victim);
        assertEquals(1, caught.size());
        assertEquals(CalnotiaStealthActionFailedEvent.Action.PICKPOCKET, caught.get(0).getAction());
        assertSame(victim, caught.get(0).getTarget());
        assertEquals(1, failed.size());
        assertEquals(CalnotiaPickpocketFailedEvent.FailureCause.ATTEMPT_FAILED, failed.get(0).getCause());
        assertTrue(failed.get(0).wasTargetPlayer());
    }

    @Test
    void aListenerCancellingTheDeathXpLossSparesTheClassXp() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("DyingAdept");
        equip(p, ModItems.GUERRIER_CARD.get(), 1);
        // Half a level of class XP is granted so there is XP to lose.
        CalnotiaRPGAPI.grantPlayerXpFractionOfLevel(p, 0.5);
        // The capability is resolved once, and the same data object is read after each death.
        PlayerRPGData data = p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow();
        long xp = data.getCurrentXP();
        // One flag lets the same listener first cancel the loss and later let it through, without
        // adding a second listener.
        AtomicBoolean spare = new AtomicBoolean(true);
        List<CalnotiaPlayerClassXPLossOnDeathEvent> losses = listen(CalnotiaPlayerClassXPLossOnDeathEvent.class,
                e -> e.getPlayer() == p, e -> e.setCanceled(spare.get()));
        Zombie zombie = Mobs.spawnZombie(host.server.m_129783_(), 66, 64, 830);

        // The death is posted straight to the bus with the zombie as the killer; because the
        // listener cancels the loss, the XP stays unchanged.
        host.post(new LivingDeathEvent(p, p.m_9236_().m_269111_().m_269333_(zombie)));
        assertEquals(1, losses.size());
        assertEquals(xp, data.getCurrentXP());

        spare.set(false);
        host.post(new LivingDeathEvent(p, p.m_9236_().m_269111_().m_269333_(zombie)));
        // Expected loss is the floor of the level-1 requirement times the loss percent over 100,
        // capped at the XP held; e.g. 100 required at 10 percent gives 10, and 50 held leaves 40.
        long loss = Math.min(xp, (long) Math.floor(CalnotiaRPGAPI.getXPRequiredForNextLevel(1)
                * LevelingConfigLoader.getClassXpLossOnDeathPercent() / 100.0));
        assertTrue(loss > 0);
        // The second recorded event is the uncancelled death, and it reports the same loss the
        // data shows.
        assertEquals(loss, losses.get(1).getXpLost());
        assertEquals(xp - loss, data.getCurrentXP());
        zombie.m_146870_();
    }

    @Test
    void anotherModsManaStaffFiresThroughTheAutoAttackEvent() throws Exception {
        Launcher host = TestHost.start();
        ResourceLocation id = new ResourceLocation("othermod", "ember_staff");
        Item staff = new Item(new Item.Properties().m_41487_(1).m_41503_(100));
        ForgeRegistries.ITEMS.register(id, staff);
        // The server owner lists the other mod's staff as a staff (BATON) in the item stats file.
        Path file = TestHost.configFile("item_stats_config.json");
        // The original text is kept so finally can write it back byte for byte.
        String original = Files.readString(file);
        JsonObject root = JsonParser.parseString(original).getAsJsonObject();
        // The staff's id is mapped to BATON under weapon_types.by_item, and
        // createOrMergeDefaultConfig runs on the edited file before the caster logs in.
        root.getAsJsonObject("weapon_types").getAsJsonObject("by_item").addProperty(id.toString(), "BATON");
        Files.writeString(file, root.toString());
        ItemStatsConfigLoader.createOrMergeDefaultConfig();
        try {
            ServerPlayer caster = host.login("EmberCaster");
            caster.m_6034_(0, 64, 860);
            List<CalnotiaStaffAutoAttackEvent> shots = listen(CalnotiaStaffAutoAttackEvent.class,
                    e -> e.getPlayer() == caster, CalnotiaStaffAutoAttackEvent::markShot);
            ItemStack held = new ItemStack(staff);
            caster.m_8061_(EquipmentSlot.MAINHAND, held);

            // Held attack: two requests in a row; the second meets the staff's wait.
            OtherMod.asClient(host, caster, () -> {
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerStaffAutoAttack());
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerStaffAutoAttack());
            });
            assertEquals(1, shots.size());
            assertSame(held, shots.get(0).getStaff());
            // One shot must add one damage, put the staff item on cooldown, and leave no
            // RPGMageBoltEntity within 50 blocks of the caster.
            assertEquals(1, held.m_41773_(), "the shot wore the staff");
            assertTrue(caster.m_36335_().m_41519_(staff), "the staff waits before the next shot");
            assertTrue(caster.m_9236_().m_45976_(com.calnotia.aylelrpgleveling.entity.projectile.RPGMageBoltEntity.class,
                    caster.m_20191_().m_82400_(50.0)).isEmpty(), "no default bolt");
        } finally {
            // The original file is written back and merged again in finally, even when an
            // assertion fails, so later tests see the default weapon types.
            Files.writeString(file, original);
            ItemStatsConfigLoader.createOrMergeDefaultConfig();
        }
    }

    @Test
    void aClassMastersDefensiveSpellCanBeCastByAnotherMod() {
        Launcher host = TestHost.start();
        ServerLevel level = host.server.m_129783_();
        ServerPlayer watcher = host.login("MasterWatcher");
        watcher.m_6034_(500, 64, 495);
        // The master stands 5 blocks from the zombie and 2 from the pet, and the test expects it
        // to pick the zombie.
        ClassMasterEntity master = new ClassMasterEntity(ModEntities.CLASS_MASTER.get(), level);
        master.m_6034_(500, 64, 500);
        level.m_7967_(master);
        Zombie zombie = Mobs.spawnZombie(level, 505, 64, 500);
        // A pets mod's monster, nearer, is left alone.
        Zombie pet = Mobs.otherModType("aylelrpgpets", "shade").m_20615_(level);
        pet.m_6034_(502, 64, 500);
        level.m_7967_(pet);
        List<CalnotiaNpcSpellCastEvent> casts = listen(CalnotiaNpcSpellCastEvent.class,
                e -> e.getCaster() == master, CalnotiaNpcSpellCastEvent::setHandled);
        try {
            // Ticks at most 300 times and stops as soon as an EXECUTE event has been heard.
            for (int i = 0; i < 300 && casts.stream().noneMatch(e -> e.getMode() == CalnotiaNpcSpellCastEvent.Mode.EXECUTE); i++) {
                host.tick();
            }
            CalnotiaNpcSpellCastEvent cast = casts.stream()
                    .filter(e -> e.getMode() == CalnotiaNpcSpellCastEvent.Mode.EXECUTE).findFirst().orElseThrow();
            assertSame(zombie, cast.getTarget());
            // The other mod took the cast: no default projectile, and the zombie still stands.
            assertTrue(level.m_45976_(ClassMasterSpellProjectileEntity.class, new AABB(480, 44, 480, 520, 104, 520)).isEmpty());
            assertTrue(zombie.m_6084_());
        } finally {
            // All three entities are discarded in finally so the master does not go on casting
            // during later tests.
            master.m_146870_();
            zombie.m_146870_();
            pet.m_146870_();
        }
    }

    @Test
    void aGearRepairPulseReachesTheModThatRepairsThePlayersAndItsPetsGear() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("PulsePlayer");
        EntityType<Zombie> hound = Mobs.otherModType("othermod", "hound");
        CalnotiaRPGAPI.registerStatCarrierType(hound);
        Zombie pet = hound.m_20615_(p.m_9236_());
        pet.m_6034_(p.m_20185_() + 1, p.m_20186_(), p.m_20189_());
        p.m_9236_().m_7967_(pet);

        ItemStack sword = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        // Both swords start at damage 50, so the repair amount is easy to check.
        sword.m_41721_(50);
        p.m_8061_(EquipmentSlot.MAINHAND, sword);
        ItemStack fang = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        fang.m_41721_(50);
        // The array has one entry per worn slot, all empty except the weapon slot, which holds the
        // fang.
        ItemStack[] worn = new ItemStack[WornItemStatRules.SLOT_COUNT];
        Arrays.fill(worn, ItemStack.f_41583_);
        worn[WornItemStatRules.SLOT_WEAPON] = fang;
        assertTrue(CalnotiaRPGAPI.setPetWornItems(pet, worn));

        List<CalnotiaPetWornItemsChangedEvent> petChanges =
                listen(CalnotiaPetWornItemsChangedEvent.class, e -> e.getPet() == pet);
        // The other mod repairs what the pulse names: the player's held gear and its own pet's.
        List<CalnotiaPlayerGearRepairPulseEvent> pulses = listen(CalnotiaPlayerGearRepairPulseEvent.class,
                e -> e.getPlayer() == p, e -> {
                    CalnotiaRPGAPI.repairItemByFraction(e.getPlayer().m_21205_(), e.getFraction());
                    CalnotiaRPGAPI.repairPetWornItems(pet, e.getFraction());
                });
        // A pulse with a fraction of 0.0 reaches no listener, so no repair runs.
        CalnotiaRPGAPI.announcePlayerGearRepairPulse(p, 0.0);
        assertTrue(pulses.isEmpty());

        CalnotiaRPGAPI.announcePlayerGearRepairPulse(p, 0.1);
        assertEquals(1, pulses.size());
        // The restore is max durability times 0.1, rounded and at least 1; e.g. a max of 250 gives
        // 25, taking damage 50 down to 25.
        int restore = Math.max(1, (int) Math.round(sword.m_41776_() * 0.1));
        assertEquals(Math.max(0, 50 - restore), sword.m_41773_());
        // The pet's weapon is read back through the API and must have been repaired by the same
        // amount as the player's sword.
        assertEquals(Math.max(0, 50 - restore),
                CalnotiaRPGAPI.getPetWornItems(pet)[WornItemStatRules.SLOT_WEAPON].m_41773_());
        // The pet repair posts exactly one worn-items-changed event, and that event reports no
        // broken piece.
        assertEquals(1, petChanges.size());
        assertFalse(petChanges.get(0).isPieceBroken());
        pet.m_146870_();
    }

    @Test
    void aFrozenPrisonEndingEarlyOrOnItsOwnIsHeardWithItsFreezer() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("FrostCaster");
        ServerLevel level = host.server.m_129783_();
        Zombie early = Mobs.spawnZombie(level, 70, 64, 880);
        Zombie late = Mobs.spawnZombie(level, 74, 64, 880);
        List<CalnotiaFrozenEndedEvent> ended =
                listen(CalnotiaFrozenEndedEvent.class, e -> e.getEntity() == early || e.getEntity() == late);
        // 100 frost stacks in one call are enough to freeze, so both calls return true.
        assertTrue(CalnotiaRPGAPI.addFrostStacks(p, early, 100));
        assertTrue(CalnotiaRPGAPI.addFrostStacks(p, late, 100));

        // Milk on one: its prison ends early; the other's runs out.
        early.m_21195_(FrostEffectManager.frozen());
        // Ticks until the late zombie is no longer frozen, allowing 5 ticks past the freeze
        // length.
        for (int i = 0; i < FrostEffectManager.getFreezeTicks() + 5 && CalnotiaRPGAPI.isFrozen(late); i++) {
            host.tick();
        }
        // The early removal is heard first and flagged as early, then the natural end; both events
        // name the player who froze them.
        assertEquals(2, ended.size());
        assertSame(early, ended.get(0).getEntity());
        assertTrue(ended.get(0).isRemovedEarly());
        assertSame(late, ended.get(1).getEntity());
        assertFalse(ended.get(1).isRemovedEarly());
        assertSame(p, ended.get(0).getFreezer());
        assertSame(p, ended.get(1).getFreezer());
        early.m_146870_();
        late.m_146870_();
    }

    @Test
    void anotherModsRankingIsAddedToTheSiteExport() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer admin = host.login("SiteRankAdmin");
        host.command(admin, "CalnotiaRPG site export"); // creates site_export.json if missing
        Path file = TestHost.configFile("site_export.json");
        String original = Files.readString(file);
        List<String> bodies = new CopyOnWriteArrayList<>();
        // A JDK HttpServer on a free loopback port acts as the site: it stores each request body
        // and answers 200 with no body.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/rankings", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // The provider reads the champion at export time, so a later change shows up in the next
        // export.
        AtomicReference<String> champion = new AtomicReference<>("Ember");
        CalnotiaSiteRankingApi.registerRankingProvider(server -> {
            JsonObject ranking = new JsonObject();
            ranking.addProperty("id", "othermod_arena");
            JsonArray rows = new JsonArray();
            JsonObject row = new JsonObject();
            row.addProperty("nom", champion.get());
            // joueurs is taken from the server passed to the provider and checked against the same
            // call on the host server.
            row.addProperty("joueurs", server.m_6846_().m_11314_().size());
            rows.add(row);
            ranking.add("lignes", rows);
            return ranking;
        });
        try {
            JsonObject config = JsonParser.parseString(original).getAsJsonObject();
            // The config is enabled and pointed at the local receiver with a token; the export
            // command then sends the first body.
            config.addProperty("enabled", true);
            config.addProperty("url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/rankings");
            config.addProperty("token", "tok-arena");
            Files.writeString(file, config.toString());
            host.command(admin, "CalnotiaRPG site export");
            assertEquals("Ember", arenaRow(bodies, 1).get("nom").getAsString());
            assertEquals(host.server.m_6846_().m_11314_().size(), arenaRow(bodies, 1).get("joueurs").getAsInt());

            // The other mod asks for a new export once its ranking changed.
            champion.set("Frost");
            // requestExport must produce a second body carrying the new champion.
            CalnotiaSiteRankingApi.requestExport(host.server);
            assertEquals("Frost", arenaRow(bodies, 2).get("nom").getAsString());
        } finally {
            // The receiver is stopped, the original config is written back, and the export command
            // runs again so later tests find the file as it was.
            receiver.stop(0);
            Files.writeString(file, original);
            host.command(admin, "CalnotiaRPG site export");
        }
    }

    /** The other mod's row in the {@code count}-th body the receiver got (waiting for it). */
    private static JsonObject arenaRow(List<String> bodies, int count) throws InterruptedException {
        // Polls every 20 ms, up to 500 times (about 10 seconds), until at least count bodies have
        // arrived.
        for (int i = 0; i < 500 && bodies.size() < count; i++) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        assertTrue(bodies.size() >= count, bodies.size() + " export(s) received");
        // Searches the classements array of the count-th body for the ranking whose id is
        // othermod_arena and returns the first row of its lignes.
        for (JsonElement ranking : JsonParser.parseString(bodies.get(count - 1)).getAsJsonObject().getAsJsonArray("classements")) {
            JsonElement id = ranking.getAsJsonObject().get("id");
            if (id != null && "othermod_arena".equals(id.getAsString())) {
                return ranking.getAsJsonObject().getAsJsonArray("lignes").get(0).getAsJsonObject();
            }
        }
        // Reached only when no such ranking exists; the body is not null, so this assertion fails
        // with the message.
        assertNull(bodies.get(count - 1), "no othermod_arena ranking");
        return null;
    }
}
