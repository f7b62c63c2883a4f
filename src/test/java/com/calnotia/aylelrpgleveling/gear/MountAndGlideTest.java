/*
 * Checks the movement caps and the mount rules against PlayerMovementSpeedRules and
 * stats_config.json. Glide and mount caps are tested on client players, built by clientPlayer so
 * the client's own player is left unchanged. Each entity is given a previous position and then
 * moved, and a posted player tick must cut the horizontal move, measured by horizontalMove, down
 * to the rule's blocks per tick. horseType registers minecraft:horse on first use. The config test
 * adds the horse to forbidden_mounts and wild_flying_mounts, checks riding and spawning, and
 * restores the file in finally.
 */
package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Glide and mount speed caps, rockets while gliding, forbidden mounts and wild flying mounts. */
class MountAndGlideTest {

    /** The vanilla horse as the game registers it. */
    static final class Horse extends AbstractHorse {
        Horse(EntityType<Horse> type, Level level) {
            super(type, level);
        }
    }

    /**
     * The method is synchronized and checks containsKey, so the horse type is registered once (1.4
     * by 1.6 in size) and the same type is returned on later calls.
     */
    private static synchronized EntityType<?> horseType() {
        ResourceLocation id = new ResourceLocation("minecraft", "horse");
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            ForgeRegistries.ENTITY_TYPES.register(id,
                    EntityType.Builder.<Horse>m_20704_(Horse::new, MobCategory.MISC).m_20699_(1.4F, 1.6F).m_20712_("horse"));
        }
        return ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /** A client player of its own, so the client's player is left standing. */
    private static LocalPlayer clientPlayer(Launcher host, String name) {
        // The new player is built in the client's level with a random UUID.
        return new LocalPlayer(host.client.f_91073_, new GameProfile(UUID.randomUUID(), name), 0);
    }

    private static double horizontalMove(net.minecraft.world.entity.Entity e) {
        // The distance is measured from the position stored for the previous tick to the current
        // one, ignoring y; dx 3 and dz 4 give 5.
        double dx = e.m_20185_() - e.f_19854_;
        double dz = e.m_20189_() - e.f_19856_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Test
    void glidingIsCappedAndRocketsAreRefused() {
        Launcher host = TestHost.start();
        LocalPlayer glider = clientPlayer(host, "Glider");
        // m_36320_ is what turns the rocket result below from allowed to refused.
        glider.m_36320_();
        // The game moved the glider 5 blocks this tick, then posts the tick's END.
        glider.m_6034_(0.0, 120.0, 0.0);
        // Ticking at 0,120,0 makes that the previous position, so the END handler sees the full
        // 5-block move.
        glider.m_8119_();
        glider.m_6034_(5.0, 120.0, 0.0);
        host.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, glider));
        // The move must come out exactly at the glide cap for the player's f_22279_ value.
        assertEquals(PlayerMovementSpeedRules.glideMaxBlocksPerTick(glider.m_21133_(Attributes.f_22279_)),
                horizontalMove(glider), 1.0E-9);

        ServerPlayer rocketeer = host.login("RocketGlider");
        rocketeer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42688_));
        // Before m_36320_ the rocket use goes through.
        assertFalse(host.post(new PlayerInteractEvent.RightClickItem(rocketeer, InteractionHand.MAIN_HAND)).isCanceled());
        rocketeer.m_36320_();
        assertTrue(host.post(new PlayerInteractEvent.RightClickItem(rocketeer, InteractionHand.MAIN_HAND)).isCanceled());
    }

    @Test
    void aMountIsCappedToTheRidersSpeed() {
        Launcher host = TestHost.start();
        LocalPlayer rider = clientPlayer(host, "Rider");
        // The horse is created in the client's level and must accept the rider.
        AbstractHorse horse = (AbstractHorse) horseType().m_20615_(host.client.f_91073_);
        assertTrue(rider.m_20329_(horse));
        horse.m_6034_(0.0, 64.0, 0.0);
        horse.m_8119_();
        horse.m_6034_(0.0, 64.0, 6.0);
        // The mount is capped in the START phase, unlike the glide, which is capped at END.
        host.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, rider));
        // The mount cap depends on the horse type as well as on the rider's f_22279_ value.
        assertEquals(PlayerMovementSpeedRules.mountMaxBlocksPerTick(horseType(), rider.m_21133_(Attributes.f_22279_)),
                horizontalMove(horse), 1.0E-9);
    }

    @Test
    void forbiddenMountsAndWildFlyingMountsFollowTheConfig() throws Exception {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("HorseFan");
        EntityType<?> type = horseType();
        Path file = TestHost.configFile("stats_config.json");
        String saved = Files.readString(file);
        try {
            JsonObject root = JsonParser.parseString(saved).getAsJsonObject();
            JsonObject rules = root.getAsJsonObject("mount_rules");
            // forbidden_mounts is replaced by a list holding only the horse, while the horse is
            // appended to the existing wild_flying_mounts.
            JsonArray forbidden = new JsonArray();
            forbidden.add("minecraft:horse");
            rules.add("forbidden_mounts", forbidden);
            rules.getAsJsonArray("wild_flying_mounts").add("minecraft:horse");
            Files.writeString(file, root.toString());
            StatsConfigLoader.createOrMergeDefaultConfig();

            AbstractHorse tame = (AbstractHorse) type.m_20615_(player.m_9236_());
            // Placed at 30000,0, the spawn is far from the origin and goes through.
            tame.m_6034_(30000.0, 64.0, 0.0);
            assertTrue(player.m_9236_().m_7967_(tame), "far from 0,0");
            int from = player.messages().size();
            // Riding is refused, the player has no vehicle, and exactly one message, the
            // forbidden-mount text, is sent.
            assertFalse(player.m_20329_(tame));
            assertNull(player.m_20202_());
            assertEquals(List.of(Component.m_237115_("message.aylelrpgleveling.mount.forbidden").getString()),
                    TestHost.messagesSince(player, from));
            tame.m_146870_();

            AbstractHorse wild = (AbstractHorse) type.m_20615_(player.m_9236_());
            wild.m_6034_(100.0, 64.0, 100.0);
            // The same type is refused at 100,100, so the wild-flying listing blocks spawns near
            // the origin that it allowed far away.
            assertFalse(player.m_9236_().m_7967_(wild), "wild flying mount near 0,0");
        } finally {
            // The original config is written back and reloaded even if an assertion failed.
            Files.writeString(file, saved);
            StatsConfigLoader.createOrMergeDefaultConfig();
        }
    }
}
