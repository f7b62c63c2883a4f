package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.entity.projectile.RPGMageBoltEntity;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mana-staff auto-attack: holding attack (bound to a keyboard key) fires bolt after bolt. */
class StaffAutoAttackTest {

    @Test
    void holdingAttackWithAManaStaffFiresBoltsRepeatedly() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.player;
        KeyMapping attack = host.client.f_91066_.f_92096_;
        InputConstants.Key vanillaBinding = attack.getKey();
        // The player bound attack to the F key in the options (the mouse would need a real window).
        attack.m_90848_(new InputConstants.Key(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F));
        Set<RPGMageBoltEntity> bolts = new HashSet<>();
        try {
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.MAGE_STAFF_ADVANCED.get()));
            host.client.m_91152_(null);
            host.tick();
            host.client.pressKey(GLFW.GLFW_KEY_F);
            for (int i = 0; i < 120 && bolts.size() < 2; i++) {
                host.tick();
                bolts.addAll(player.m_9236_().m_45976_(RPGMageBoltEntity.class, player.m_20191_().m_82400_(400.0)));
            }
        } finally {
            host.client.releaseKey(GLFW.GLFW_KEY_F);
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            bolts.forEach(RPGMageBoltEntity::m_146870_);
            host.tick();
            attack.m_90848_(vanillaBinding);
        }
        // One press, then the held key: a second bolt once the staff's cooldown is over.
        assertTrue(bolts.size() >= 2, bolts.size() + " bolt(s)");
    }
}
