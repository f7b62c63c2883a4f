/*
 * Ties five client key mappings to skill-bar slots and, on each key input event, asks the server
 * to cast the skill id that PlayerRPGClientDataCache holds for every slot whose mapping reports
 * true from m_90859_. A mapping's array position is its slot number, which links the key list, the
 * cache lookup and the packet.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestCastSkill;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class SkillBarKeyBindingHandler {

    /**
     * Index is the slot number given to the cache: the default keys R, F, G, H and V map to slots
     * 0 to 4, all in one category.
     */
    public static final KeyMapping[] SKILL_KEYS = new KeyMapping[]{
        new KeyMapping("key.aylelrpgleveling.skill_slot_1",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.aylelrpgleveling"),
        new KeyMapping("key.aylelrpgleveling.skill_slot_2",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, "key.categories.aylelrpgleveling"),
        new KeyMapping("key.aylelrpgleveling.skill_slot_3",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.aylelrpgleveling"),
        new KeyMapping("key.aylelrpgleveling.skill_slot_4",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.aylelrpgleveling"),
        new KeyMapping("key.aylelrpgleveling.skill_slot_5",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.aylelrpgleveling"),
    };

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : SKILL_KEYS) {
            event.register(key);
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns early when mc.f_91080_ is set or mc.f_91074_ is null, so no cast request is sent
        // then.
        if (mc.f_91080_ != null) return;
        if (mc.f_91074_ == null) return;

        // Every slot is checked on each key event, so one event can send several cast requests.
        for (int slot = 0; slot < SKILL_KEYS.length; slot++) {
            if (!SKILL_KEYS[slot].m_90859_()) continue;
            String skillId = PlayerRPGClientDataCache.getSkillSlot(slot);
            // A null or empty id sends nothing; for example, slot 2 holding "" is skipped.
            if (skillId != null && !skillId.isEmpty()) {
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerRequestCastSkill(skillId));
            }
        }
    }
}
