package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Attack speed from the weapon posture and the bow draw speed. */
class AttackSpeedPostureTest {

    @Test
    void aSecondWeaponInTheOffHandSlowsTheAttacks() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("PostureDuelist");
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.WOOD_SWORD_RPG.get()));
        host.tick();
        double oneHanded = PlayerStatPointSpender.getAttacksPerSecond(player);
        player.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(ModItems.WOOD_SWORD_RPG.get()));
        host.tick();
        double dualWield = PlayerStatPointSpender.getAttacksPerSecond(player);
        // dual_wield is x0.85 in stats_config.json, one_handed x1.0.
        assertTrue(dualWield < oneHanded, oneHanded + " -> " + dualWield);
    }

    @Test
    void theDrawOfACrossbowFollowsTheAttackRate() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("PostureArcher");
        ItemStack crossbow = new ItemStack(ModItems.CROSSBOW_RPG.get());
        player.m_8061_(EquipmentSlot.MAINHAND, crossbow);
        host.tick();
        double factor = AutoAttackRules.drawSpeedFactor(PlayerStatPointSpender.getAttacksPerSecond(player));
        host.post(new LivingEntityUseItemEvent.Start(player, crossbow, 100));
        int remaining = 100;
        for (int i = 0; i < 20; i++) {
            // The game posts Tick with the ticks left, then counts one down.
            remaining = host.post(new LivingEntityUseItemEvent.Tick(player, crossbow, remaining)).getDuration() - 1;
        }
        // 20 ticks of draw at the factor take 20 * factor ticks off the use, give or take the tick in progress.
        assertTrue(factor != 1.0, "neutral factor");
        assertEquals(100 - 20 * factor, remaining, 1.0);
    }
}
