/*
 * Drives the client through rendered frames, key presses and screen clicks, then checks visible
 * strings, render-event poses, fog events, tooltip lines and item tint. The helpers share one
 * flow. tr gives a key's translated text for comparison, frame renders once and returns its
 * strings, and press and click simulate input on the current screen. awayFromSpawn moves the
 * host's player far off and then back. Tests that spawn mobs, equip items or rewrite the set-bonus
 * config undo those changes in finally blocks.
 */
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.OtherMod;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.client.boss.BossBarAndRankDisplayClientCache;
import com.calnotia.aylelrpgleveling.client.target.TargetLockClientState;
import com.calnotia.aylelrpgleveling.combat.Mobs;
import com.calnotia.aylelrpgleveling.config.EquipmentSetBonusConfigLoader;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestClassChange;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientCombatFloatingText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Grimoire sheet 2, the mob card and model scale, boss bars, tooltips, world text, fog and leather tint. */
class ClientOverlayTest {

    /**
     * Builds a component from the key and returns its string, so expectations follow the loaded
     * translations rather than hard-coded text.
     */
    private static String tr(String key) {
        return Component.m_237115_(key).getString();
    }

    /**
     * Renders a single frame and returns every string that became visible in it.
     */
    private static List<String> frame(Launcher host) {
        return host.renderFrame().visibleStrings();
    }

    /**
     * A full press then release, with no tick in between, as used for keys handled on the press.
     */
    private static void press(Launcher host, int key) {
        host.client.pressKey(key);
        host.client.releaseKey(key);
    }

    /**
     * Clicks the centre of the first widget of the open screen whose message string equals label.
     * If no widget matches, it throws AssertionError so a missing button fails the test.
     */
    private static void click(Launcher host, String label) {
        for (AbstractWidget w : host.client.f_91080_.m_6702_()) {
            if (w.m_6035_().getString().equals(label)) {
                host.client.clickScreen(w.m_252754_() + w.width() / 2.0, w.m_252907_() + w.height() / 2.0, 0);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Runs {@code play} with the host's player walked away from the spawn, where others stand (the client follows on a tick). */
    private static void awayFromSpawn(Launcher host, Runnable play) {
        // Saves the exact position first so the finally block can put the player back.
        ServerPlayer dev = host.player;
        double x = dev.m_20185_(), y = dev.m_20186_(), z = dev.m_20189_();
        // Shifts +700 on x and −700 on z and keeps y, then ticks once so the client follows.
        dev.m_6034_(x + 700, y, z - 700);
        host.tick();
        try {
            play.run();
        } finally {
            // Restores the saved coordinates and ticks so the client returns too, even if play
            // failed.
            dev.m_6034_(x, y, z);
            host.tick();
        }
    }

    @Test
    void grimoireSecondSheetListsTheEquippedCardsSkills() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("GrimoireSkillsPlayer");
        OtherMod.asClient(host, p, () -> {
            // Puts a tier-1 Bard card in inventory slot 20, which the class-change packet then
            // names.
            p.m_150109_().f_35974_.set(20, ModItems.BARD_CARD.get().createCard(1));
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestClassChange(20));
            press(host, GLFW.GLFW_KEY_C);
            try {
                // "►" turns the Grimoire to its second sheet.
                click(host, "►");
                List<String> page = frame(host);
                // Expected skills come from the registry for tier 1. The non-empty check keeps the
                // loop below from passing with nothing to check.
                List<IClassSkill> skills = ClassCardRegistry.get(ModItems.BARD_CARD.get().getCardId()).getSkillsForTier(1);
                assertFalse(skills.isEmpty());
                for (IClassSkill skill : skills) {
                    // Each skill must be listed as "✦ " followed by its translated name.
                    assertTrue(page.contains("✦ " + tr(skill.getNameKey())), page.toString());
                }
                // The placeholder shown when no card is equipped must be absent.
                assertFalse(page.contains(tr("aylelrpgleveling.grimoire.skills.no_card")));
            } finally {
                host.client.m_91152_(null);
            }
        });
    }

    @Test
    void aLockedMobShowsItsCardAndAnEliteIsDrawnLarger() {
        Launcher host = TestHost.start();
        awayFromSpawn(host, () -> {
            // The plain zombie stands 4 blocks ahead. The elite is placed 6 blocks off on −x, so
            // it is not the one ahead.
            Zombie zombie = Mobs.spawnZombieAhead(host.player, 4.0);
            ServerLevel level = (ServerLevel) host.player.m_9236_();
            Zombie elite = Mobs.zombieType().m_20615_(level);
            // Level and elite rank are imposed before the elite is added to the level.
            CalnotiaRPGAPI.imposeMobLevelBeforeSpawn(elite, 3, CalnotiaRPGAPI.MOB_RANK_ELITE, 1.0);
            elite.m_6034_(host.player.m_20185_() - 6, host.player.m_20186_(), host.player.m_20189_());
            level.m_7967_(elite);
            try {
                // TAB is held across one tick and released across another. The lock must land on
                // the zombie ahead, not on the elite.
                host.client.pressKey(GLFW.GLFW_KEY_TAB);
                host.tick();
                host.client.releaseKey(GLFW.GLFW_KEY_TAB);
                host.tick();
                assertEquals(zombie.m_19879_(), TargetLockClientState.getLockedEnemyId());
                // The elite's pose as the game draws it (after the mod's Pre) and once drawn (after its Post).
                List<Float> eliteScales = new ArrayList<>();
                // Records m00 of the pose matrix on each render event for the elite only. LOWEST
                // priority means it reads the pose after the mod's own handlers.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderLivingEvent.class,
                        e -> { if (e.getEntity() == elite) eliteScales.add(e.getPoseStack().m_85850_().m_252922_().m00()); });
                List<String> hud = frame(host);
                String levelLine = Component.m_237110_("aylelrpgleveling.hud.mob_level", CalnotiaRPGAPI.getMobLevel(zombie)).getString();
                // Matched with endsWith because the HUD line may carry text before the level part.
                assertTrue(hud.stream().anyMatch(s -> s.endsWith(levelLine)), hud.toString());
                // Health is shown with one decimal as "current / max".
                assertTrue(hud.contains(String.format("%.1f / %.1f", zombie.m_21223_(), zombie.m_21233_())), hud.toString());

                float scale = BossBarAndRankDisplayClientCache.getEliteModelScale();
                assertTrue(scale > 1F);
                // Exactly two events are expected: the enlarged scale in the pre-render pose, and
                // 1 again after drawing.
                assertEquals(List.of(scale, 1F), eliteScales);
            } finally {
                press(host, GLFW.GLFW_KEY_TAB);
                host.tick();
                zombie.m_146870_();
                elite.m_146870_();
            }
        });
    }

    @Test
    void aStyledBossNearbyGetsItsOwnHealthBar() {
        Launcher host = TestHost.start();
        ResourceLocation id = new ResourceLocation("minecraft", "warden");
        // Uses the registered minecraft:warden type if there is one. Otherwise it builds a
        // zombie-based type sized 0.9 by 2.9 under that name.
        @SuppressWarnings("unchecked")
        EntityType<Zombie> warden = ForgeRegistries.ENTITY_TYPES.containsKey(id)
                ? (EntityType<Zombie>) ForgeRegistries.ENTITY_TYPES.getValue(id)
                : EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.9F, 2.9F).m_20712_("warden");
        // Registers the type and copies the zombie's default attributes only when the id is
        // absent, so a second run reuses the first registration.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            ForgeRegistries.ENTITY_TYPES.register(id, warden);
            net.minecraft.world.entity.ai.attributes.DefaultAttributes.FORGE_SUPPLIERS.put(warden,
                    net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(Mobs.zombieType()));
        }
        awayFromSpawn(host, () -> {
            ServerLevel level = (ServerLevel) host.player.m_9236_();
            Zombie boss = warden.m_20615_(level);
            // Level 30 with boss rank, imposed before the boss is added to the level.
            CalnotiaRPGAPI.imposeMobLevelBeforeSpawn(boss, 30, CalnotiaRPGAPI.MOB_RANK_BOSS, 1.0);
            boss.m_6034_(host.player.m_20185_() + 10, host.player.m_20186_(), host.player.m_20189_());
            level.m_7967_(boss);
            try {
                assertTrue(CalnotiaRPGAPI.isBoss(boss));
                // One tick lets the client pick up the nearby boss before the frame is rendered.
                host.tick();
                List<String> hud = frame(host);
                // The bar's header combines the boss's display name and its level through the
                // bossbar translation key.
                String nameLine = Component.m_237110_("aylelrpgleveling.bossbar.name_level",
                        boss.m_5446_().getString(), CalnotiaRPGAPI.getMobLevel(boss)).getString();
                assertTrue(hud.contains(nameLine), hud.toString());
            } finally {
                boss.m_146870_();
                host.tick();
            }
        });
    }

    @Test
    void anEnchantedWeaponsTooltipShowsItsEnchantSlots() {
        Launcher host = TestHost.start();
        ItemStack sword = new ItemStack(ModItems.IRON_SWORD_RPG.get());
        ListTag enchantments = new ListTag();
        // A single Enchantments entry, fire_aspect at level 2, written straight into the stack's
        // tag.
        CompoundTag fireAspect = new CompoundTag();
        fireAspect.m_128359_("id", "minecraft:fire_aspect");
        fireAspect.m_128405_("lvl", 2);
        enchantments.add(fireAspect);
        sword.m_41784_().m_128365_("Enchantments", enchantments);

        List<Component> lines = new ArrayList<>();
        // The list starts with one line, as a tooltip would, and the posted event's listeners
        // append to it.
        lines.add(sword.m_41786_());
        host.post(new ItemTooltipEvent(sword, host.client.f_91074_, lines, () -> false));
        List<String> text = lines.stream().map(Component::getString).toList();
        String slots = tr("tooltip.aylelrpgleveling.bonus.enchant_slots");
        // The enchant-slot line must start with its translated label and contain ◆ exactly once
        // for this one-enchantment sword.
        assertTrue(text.stream().anyMatch(s -> s.startsWith(slots) && s.indexOf('◆') >= 0 && s.indexOf('◆') == s.lastIndexOf('◆')),
                text.toString());
    }

    @Test
    void combatTextAboveAnotherMobIsDrawnOverItsHead() {
        Launcher host = TestHost.start();
        awayFromSpawn(host, () -> {
            Zombie zombie = Mobs.spawnZombieAhead(host.player, 5.0);
            try {
                // Sends the dodge floating text for the zombie.
                PacketServerToClientCombatFloatingText.sendAbove(zombie, PacketServerToClientCombatFloatingText.KIND_DODGE_ALLY);
                Font font = host.client.f_91062_;
                // This first call discards world texts buffered earlier, so the second call
                // returns only what this frame drew.
                font.takeWorldTexts();
                host.renderFrame();
                List<String> drawn = font.takeWorldTexts().stream().map(Font.WorldText::text).toList();
                assertTrue(drawn.contains(tr("text.aylelrpgleveling.combat.dodged")), drawn.toString());
            } finally {
                zombie.m_146870_();
            }
        });
    }

    @Test
    void aSetWithUnderwaterVisionPushesTheWaterFogOut() throws Exception {
        Launcher host = TestHost.start();
        // The original config text is kept so the finally block can write it back unchanged.
        Path file = TestHost.configFile("equipment_set_bonus_config.json");
        String saved = Files.readString(file);
        ServerPlayer player = host.player;
        try {
            JsonObject root = JsonParser.parseString(saved).getAsJsonObject();
            // Adds a set named reef, made of the RPG leather helmet and boots. Its tier "2" grants
            // underwater_vision, matching the two pieces.
            root.getAsJsonObject("sets").add("reef", JsonParser.parseString("{\"pieces\": [\""
                    + ForgeRegistries.ITEMS.getKey(ModItems.LEATHER_HELMET_RPG.get()) + "\", \""
                    + ForgeRegistries.ITEMS.getKey(ModItems.LEATHER_BOOTS_RPG.get()) + "\"],"
                    + " \"tiers\": {\"2\": {\"effects\": [{\"type\": \"underwater_vision\"}]}}}"));
            Files.writeString(file, root.toString());
            // Reloads the set-bonus config so the added set takes effect.
            EquipmentSetBonusConfigLoader.createOrMergeDefaultConfig();
            host.tick();
            // Before the set is worn, the water fog event must pass through uncancelled.
            assertFalse(host.post(new ViewportEvent.RenderFog(FogType.WATER, host.client.f_91063_.m_109153_(), 1F, 0F, 24F)).isCanceled());

            // The player puts the set on; the client sees it once its bonuses are looked at again.
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.LEATHER_HELMET_RPG.get()));
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.LEATHER_BOOTS_RPG.get()));
            // Ten ticks give the equipment change time to be evaluated and reach the client.
            for (int i = 0; i < 10; i++) host.tick();
            ViewportEvent.RenderFog fog = host.post(new ViewportEvent.RenderFog(FogType.WATER,
                    host.client.f_91063_.m_109153_(), 1F, 0F, 24F));
            assertTrue(fog.isCanceled());
            // With the set worn, the fog is cancelled and its far plane moves from the 24 passed
            // in to 96.
            assertEquals(96F, fog.getFarPlaneDistance());
        } finally {
            // Removes both pieces and ticks, then writes back and reloads the original config, so
            // other tests see the original config.
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            host.tick();
            Files.writeString(file, saved);
            EquipmentSetBonusConfigLoader.createOrMergeDefaultConfig();
        }
    }

    @Test
    void dyedRpgLeatherIsTintedWithItsDye() {
        Launcher host = TestHost.start();
        ItemStack chest = new ItemStack(ModItems.LEATHER_CHESTPLATE_RPG.get());
        CompoundTag display = new CompoundTag();
        // The dye colour lives as an int under display.color in the stack's tag.
        display.m_128405_("color", 0x3366CC);
        chest.m_41784_().m_128365_("display", display);
        // Layer 0 is tinted with the dye colour, while layer 1 returns −1, which leaves it
        // untinted.
        assertEquals(0x3366CC, host.itemColors.colorOf(chest, 0));
        assertEquals(-1, host.itemColors.colorOf(chest, 1));
    }
}
