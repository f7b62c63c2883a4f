/*
 * Tests class skills unlocked by cards: the Bard's aura shield, the Adventurer's slower
 * exhaustion, the Paladin's angelic save from a lethal hit, and the Guerrier's iron skin. Each
 * test logs in its own player, equips a card, then ticks the server or takes a landed zombie hit.
 * It compares the result with values worked out from the skills' own percentages or multipliers.
 */
package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.skill.adventurer.AdventurerResilienceSkill;
import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMelodieRestaurationSkill;
import com.calnotia.aylelrpgleveling.classes.skill.paladin.PaladinProtectionAngeliqueSkill;
import com.calnotia.aylelrpgleveling.handler.BardAuraRegenTickHandler;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Bard aura, slower hunger and class passives through their cards. */
class ClassSkillTest {

    private static PlayerRPGData data(ServerPlayer p) {
        return p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
    }

    @Test
    void aBardShieldsHimselfOnTheAuraPulse() {
        Launcher host = TestHost.start();
        ServerPlayer bard = host.login("AuraBard");
        Cards.equip(bard, ModItems.BARD_CARD.get(), 1);
        float shield = 0.0F;
        // The loop stops once a shield from the aura source is on the Bard, or after 201 ticks,
        // leaving shield at 0 if no pulse came.
        for (int i = 0; i < 201 && shield <= 0.0F; i++) {
            host.tick();
            shield = com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getShieldAmountFromSource(bard, bard, BardAuraRegenTickHandler.AURA_SHIELD_SOURCE_ID);
        }
        // Max mana is rebuilt from the Bard's derived stats, the same figure the shield percentage
        // should apply to.
        float maxMana = PlayerResourceFullRestorer.maxMana(PlayerResourceFullRestorer.buildDerivedStats(bard, data(bard)));
        assertTrue(maxMana > 0.0F);
        // Tier 1 has no Muse yet: the shield is the aura's % of the Bard's max mana.
        assertEquals(maxMana * BardMelodieRestaurationSkill.getShieldPercent(1) / 100.0, shield, 1.0E-3);
    }

    @Test
    void anAdventurerGainsHungerMoreSlowly() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("Hiker");
        Cards.equip(p, ModItems.ADVENTURER_CARD.get(), 1);
        host.tick();
        // Exhaustion is read after one tick with the card on, so the starting value is settled.
        float base = p.m_36324_().m_150380_();
        // The game adds exhaustion as the player runs and jumps.
        p.m_36324_().m_150378_(base + 2.0F);
        host.tick();
        float multiplier = AdventurerResilienceSkill.getExhaustionMultiplier(1);
        assertTrue(multiplier < 1.0F);
        // Only the added 2.0 is scaled. With a multiplier of 0.8, the expected value is base +
        // 1.6.
        assertEquals(base + 2.0F * multiplier, p.m_36324_().m_150380_(), 1.0E-4);
    }

    @Test
    void angelicProtectionSavesAPaladinFromALethalHit() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("Paladin2");
        Cards.equip(p, ModItems.PALADIN_CARD.get(), 2);
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 30, 64, 30);
        // At 1 health, a landed 5.0 hit would be lethal without the skill.
        p.m_21153_(1.0F);
        assertTrue(Mobs.hitUntilLanded(p, level.m_269111_().m_269333_(zombie), 5.0F));
        assertTrue(p.m_6084_());
        // The healed health is max health × percent / 100, but at least 1. With 20 max health and
        // 25%, that is 5.
        assertEquals(Math.max(1.0, p.m_21233_() * PaladinProtectionAngeliqueSkill.getHealPercent(1) / 100.0),
                p.m_21223_(), 1.0E-3);
    }

    @Test
    void ironSkinSpendsEnduranceToSoftenAHit() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("Guerrier1");
        Cards.equip(p, ModItems.GUERRIER_CARD.get(), 1);
        ServerLevel level = host.server.m_129783_();
        Zombie zombie = Mobs.spawnZombie(level, 32, 64, 30);
        // Endurance must start above 0, or iron skin would have nothing to spend.
        float endurance = data(p).getCurrentEndurance();
        float before = p.m_21223_();
        assertTrue(endurance > 0.0F);
        assertTrue(Mobs.hitUntilLanded(p, level.m_269111_().m_269333_(zombie), 5.0F));
        float lost = before - p.m_21223_();
        assertTrue(data(p).getCurrentEndurance() < endurance, "endurance spent");
        // The health lost must be below the zombie's recorded hit, so part of the hit was
        // absorbed.
        assertTrue(lost < RPGCombatHandler.getLastRpgHitAmount(zombie, p), "lost " + lost);
    }
}
