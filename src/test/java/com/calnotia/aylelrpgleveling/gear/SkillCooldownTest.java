/*
 * Equips a level-2 Paladin card on one player, then posts two lethal damage events from a second
 * player, one tick apart. The first hit is cut to 0 and starts the protection skill's cooldown at
 * its configured length. The second, while that cooldown runs, comes back at its full 50, and the
 * remaining count has fallen by exactly the one tick between the hits. The cooldown is read by
 * skill id from the player's data through SkillCooldownManager.
 */
package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.classes.config.PaladinConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.paladin.PaladinProtectionAngeliqueSkill;
import com.calnotia.aylelrpgleveling.cooldown.SkillCooldownManager;
import com.calnotia.aylelrpgleveling.handler.PlayerClassChangeHandler;
import com.calnotia.aylelrpgleveling.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Skill cooldowns kept per skill id in the player's data, through the Paladin's lethal-hit save. */
class SkillCooldownTest {

    @Test
    void aSkillOnCooldownDoesNotFireAgain() {
        Launcher host = TestHost.start();
        ServerPlayer paladin = host.login("CooldownPaladin");
        ServerPlayer foe = host.login("CooldownFoe");
        assertTrue(PlayerClassChangeHandler.onCardEquipped(paladin, ModItems.PALADIN_CARD.get().createCard(2)), "card equipped");
        DamageSource hit = paladin.m_9236_().m_269111_().m_269075_(foe);

        // Health 1 makes a 50-point hit lethal; it is set again before the second hit so both meet
        // the same condition.
        paladin.m_21153_(1.0F);
        assertEquals(0.0F, host.post(new LivingDamageEvent(paladin, hit, 50.0F)).getAmount(), "first lethal hit saved");
        assertEquals(PaladinConfigLoader.getProtectionCooldownTicks(),
                SkillCooldownManager.getRemainingTicks(paladin, PaladinProtectionAngeliqueSkill.ID));

        // Worked count: with a configured cooldown of N ticks, this one tick leaves N - 1 for the
        // check below.
        host.tick();
        paladin.m_21153_(1.0F);
        assertEquals(50.0F, host.post(new LivingDamageEvent(paladin, hit, 50.0F)).getAmount(), "second one, on cooldown");
        assertEquals(PaladinConfigLoader.getProtectionCooldownTicks() - 1,
                SkillCooldownManager.getRemainingTicks(paladin, PaladinProtectionAngeliqueSkill.ID));
    }
}
