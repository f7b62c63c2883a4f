/*
 * Defines one key mapping and opens a new CharacterSheetScreen when it is pressed on the client.
 * The same static KeyMapping is registered by the nested subscriber and polled by the outer class
 * on each key input event. That handler does nothing unless f_91074_ is set and f_91080_ is null.
 */
package com.calnotia.aylelrpgleveling.client.gui;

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
public class CharacterSheetKeyBindingHandler {

    /**
     * Defaults to the C key; the two translation keys name the binding and its category in the
     * controls list.
     */
    public static final KeyMapping OPEN_CHARACTER_SHEET = new KeyMapping(
            "key.aylelrpgleveling.character_sheet",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            "key.categories.aylelrpgleveling"
    );

    /**
     * The key mapping registration event is delivered on the mod bus, so it needs this separate
     * subscriber apart from the outer class's key input handler.
     */
    @Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class RegisterKeys {
        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(OPEN_CHARACTER_SHEET);
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        if (OPEN_CHARACTER_SHEET.m_90859_()) {
            mc.m_91152_(new CharacterSheetScreen());
        }
    }
}
