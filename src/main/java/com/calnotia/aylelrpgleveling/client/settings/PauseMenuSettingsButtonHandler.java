/*
 * Adds a button to the pause screen that opens the HUD settings screen. The pause screen is passed
 * as the parent, so closing the settings screen returns to it.
 */
package com.calnotia.aylelrpgleveling.client.settings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = {Dist.CLIENT}, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PauseMenuSettingsButtonHandler {
	
	private static final int BTN_W = 90;
	private static final int BTN_H = 20;
	private static final int MARGIN = 4;

	private PauseMenuSettingsButtonHandler() {
	}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		Screen screen = event.getScreen();
		if (!(screen instanceof PauseScreen pause)) return;

		// Pause screens whose m_6702_() list is empty get no button.
		if (pause.m_6702_().isEmpty()) return;

		// Anchored MARGIN pixels from the left and bottom edges. With f_96544_ at 240, the
		// button's top sits at 240 - 20 - 4 = 216.
		Button button = Button.m_253074_(Component.m_237115_("aylelrpgleveling.settings.pause_button"), (btn) -> {
			Minecraft mc = Minecraft.m_91087_();
			mc.m_91152_(new CalnotiaRPGSettingsScreen(pause));
		}).m_252987_(MARGIN, pause.f_96544_ - BTN_H - MARGIN, BTN_W, BTN_H).m_253136_();

		event.addListener(button);
	}
}
