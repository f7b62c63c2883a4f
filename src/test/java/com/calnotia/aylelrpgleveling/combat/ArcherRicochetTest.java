/*
 * Forces Ricochet by writing a 100 percent level-1 chance into archer_config.json and reloading,
 * then shoots arrows at one zombie until one bounces onto a second. A Forge listener records each
 * Arrow owned by the archer as it joins the level, so the second arrow recorded in a shot is the
 * ricochet. Each ricochet is checked for its flags, its damage and a heading toward the second
 * zombie, and the farther zombie must end unhurt. The original config text is written back and
 * reloaded in the finally block.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.classes.config.ArcherConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.archer.ArcherRicochetSkill;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An Archer's arrow bouncing to the nearest visible enemy with Ricochet. */
class ArcherRicochetTest {

    @Test
    void anArchersArrowRicochetsTowardTheNearestEnemy() throws Exception {
        Launcher host = TestHost.start();
        Path file = TestHost.configFile("archer_config.json");
        String original = Files.readString(file);
        JsonObject config = JsonParser.parseString(original).getAsJsonObject();
        // Even at 100 percent chance, the retry loop below still allows for shots that produce no
        // ricochet.
        config.addProperty("ricochet_chance_percent_level_1", 100.0);
        Files.writeString(file, config.toString());
        // Reloading right after the write makes the loader use the edited chance before the archer
        // logs in.
        ArcherConfigLoader.createOrMergeDefaultConfig();
        try {
            ServerPlayer archer = host.login("RicochetArcher");
            // Tier 2 unlocks Ricochet at its first level.
            Cards.equip(archer, ModItems.ARCHER_CARD.get(), 2);
            ItemStack bow = new ItemStack(ModItems.BOW_RPG.get());
            RPGItemStatRoller.rollBasicStatsIfMissing(bow);
            assertTrue(RPGItemNBTHelper.getRangedDamage(bow) > 0, "a rolled bow");
            archer.m_150109_().f_35974_.set(0, bow);
            ServerLevel level = host.server.m_129783_();
            archer.m_6034_(-400, 64, -400);
            Zombie first = Mobs.spawnZombie(level, -396, 64, -400);
            // The second stands on a diagonal from the first, so the ricochet arrow starts within the
            // box that arrows are tested against on the first.
            Zombie second = Mobs.spawnZombie(level, -393, 64, -397);
            // Measured from the first zombie, the second is √(3² + 3²) ≈ 4.24 away and this one
            // 4.5, so the second is the nearest.
            Zombie farther = Mobs.spawnZombie(level, -396, 64, -404.5);
            List<Arrow> arrows = new ArrayList<>();
            // The shot's own arrow joins first and the ricochet second, which is what the size
            // checks below rely on.
            MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
                if (e.getEntity() instanceof Arrow a && a.m_19749_() == archer) arrows.add(a);
            });

            // Arrows as the bow's release shoots them, at the first zombie, until one (not dodged)
            // ricochets onto the second.
            Arrow ricochet = null;
            float secondHealth = second.m_21223_();
            // Up to 10 shots, stopping as soon as the second zombie's health falls below its value
            // read before the loop.
            for (int shot = 0; shot < 10 && second.m_21223_() == secondHealth; shot++) {
                arrows.clear();
                first.m_21153_(first.m_21233_());
                Arrow arrow = new Arrow(level, archer);
                // Aims from the new arrow's position to the centre of the first zombie's box.
                Vec3 aim = first.m_20191_().m_82399_().m_82546_(arrow.m_20182_());
                arrow.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 3.0F, 0.0F);
                level.m_7967_(arrow);
                // Ticks up to 10 times or until a second arrow appears; a shot that yields fewer
                // than 2 arrows moves straight on to the next shot.
                for (int i = 0; i < 10 && arrows.size() < 2; i++) host.tick();
                if (arrows.size() < 2) continue;
                // More than one ricochet in a shot would fail here.
                assertEquals(2, arrows.size(), "one ricochet arrow");
                ricochet = arrows.get(1);
                assertTrue(ArcherRicochetSkill.isRicochetArrow(ricochet));
                assertTrue(ArcherRicochetSkill.getRicochetBaseDamage(ricochet) > 0);
                assertSame(AbstractArrow.Pickup.DISALLOWED, ricochet.f_36705_);
                Vec3 toSecond = second.m_20191_().m_82399_().m_82546_(ricochet.m_20182_()).m_82541_();
                // Both vectors are normalised, so a dot product above 0.95 means the ricochet
                // heads within about 18 degrees of the second zombie's centre.
                assertTrue(ricochet.m_20184_().m_82541_().m_82526_(toSecond) > 0.95, "flies at the nearest enemy");
                // Waits up to 10 ticks for the ricochet arrow to be removed, so its hit counts
                // before the loop condition reads the second zombie's health again.
                for (int i = 0; i < 10 && !ricochet.m_213877_(); i++) host.tick();
                assertTrue(ricochet.m_213877_(), "the ricochet arrow landed");
            }
            assertTrue(ricochet != null, "an arrow ricocheted");
            assertTrue(second.m_21223_() < secondHealth, "a ricochet hit the second zombie");
            // The farther zombie has to stay at full health, which shows the bounce chose the
            // nearer target.
            assertEquals(farther.m_21233_(), farther.m_21223_());
            first.m_146870_();
            second.m_146870_();
            farther.m_146870_();
        } finally {
            // Writing back the original text and reloading restores the normal chance for other
            // tests.
            Files.writeString(file, original);
            ArcherConfigLoader.createOrMergeDefaultConfig();
        }
    }
}
