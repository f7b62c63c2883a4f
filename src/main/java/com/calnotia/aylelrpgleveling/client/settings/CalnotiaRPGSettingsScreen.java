/*
 * Lets the player edit two HUD settings, a corner and a scale, held as working copies read from
 * HudClientConfigLoader when the screen is built. Each of the first two buttons cycles its own
 * value and rewrites its own label. Nothing is saved until m_7379_, which passes both values to
 * HudClientConfigLoader.updateAndSave and then switches to the parent screen.
 */
package com.calnotia.aylelrpgleveling.client.settings;

import com.calnotia.aylelrpgleveling.client.hud.HudClientConfigLoader;
import com.calnotia.aylelrpgleveling.client.hud.HudClientConfigLoader.HudCorner;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CalnotiaRPGSettingsScreen extends Screen {

	private final Screen parent;
	private HudClientConfigLoader.HudCorner corner;
	private int scale;

	private Button cornerButton;
	private Button scaleButton;

	private static final int BTN_W = 220;
	private static final int BTN_H = 20;
	private static final int ROW_H = 24;

	public CalnotiaRPGSettingsScreen(Screen parent) {
		super(Component.m_237115_("aylelrpgleveling.settings.title"));
		this.parent = parent;
		this.corner = HudClientConfigLoader.getCorner();
		this.scale = HudClientConfigLoader.getConfiguredScale();
	}

	@Override
	protected void m_7856_() {
		// A stored scale above the current limit is clamped, e.g. a saved 4 with a limit of 2
		// becomes 2. This happens before any label is built, so the scale label and nextScale both
		// start from a value inside the range.
		int max = this.maxScale();
		if (this.scale > max) {
			this.scale = max;
		}

		// Subtracting half of BTN_W centres the 220-wide buttons on f_96543_ / 2. Each row then
		// steps down by ROW_H, which leaves 4 pixels between the 20-high buttons.
		int x = this.f_96543_ / 2 - (BTN_W / 2);
		int y = this.f_96544_ / 4 + 12;

		this.cornerButton = this.m_142416_(Button.m_253074_(this.cornerLabel(), (btn) -> {
			this.corner = nextCorner(this.corner);
			btn.m_93666_(this.cornerLabel());
		}).m_252987_(x, y, BTN_W, BTN_H).m_253136_());

		y += ROW_H;

		this.scaleButton = this.m_142416_(Button.m_253074_(this.scaleLabel(), (btn) -> {
			this.scale = this.nextScale(this.scale);
			btn.m_93666_(this.scaleLabel());
		}).m_252987_(x, y, BTN_W, BTN_H).m_253136_());

		y += ROW_H;

		this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), (btn) -> {
			this.m_7379_();
		}).m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 32, 200, BTN_H).m_253136_());
	}

	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(g);
		g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 16777215);
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	/**
	 * The done button reaches this method, so leaving through it saves the edits before the parent
	 * screen is shown again.
	 */
	public void m_7379_() {
		HudClientConfigLoader.updateAndSave(this.corner, this.scale);
		this.f_96541_.m_91152_(this.parent);
	}

	private Component cornerLabel() {
		String key = this.corner == HudCorner.TOP_LEFT ? "aylelrpgleveling.settings.corner.top_left"
				: "aylelrpgleveling.settings.corner.top_right";
		return Component.m_237110_("aylelrpgleveling.settings.hud_corner", new Object[] { Component.m_237115_(key) });
	}

	private static HudCorner nextCorner(HudCorner current) {
		return current == HudCorner.TOP_LEFT ? HudCorner.TOP_RIGHT : HudCorner.TOP_LEFT;
	}

	private Component scaleLabel() {
		Component value = this.scale == 0 ? Component.m_237115_("aylelrpgleveling.settings.scale.auto")
				: Component.m_237113_(Integer.toString(this.scale));
		return Component.m_237110_("aylelrpgleveling.settings.hud_scale", new Object[] { value });
	}

	/**
	 * The m_85449_ value is truncated to an int and raised to at least 1, so the scale cycle
	 * always contains 1.
	 */
	private int maxScale() {
		int guiScale = (int) this.f_96541_.m_91268_().m_85449_();
		return guiScale < 1 ? 1 : guiScale;
	}

	/**
	 * Counts up from 0, which the label shows as auto, to the limit and then wraps. With a limit
	 * of 3 the order is 0, 1, 2, 3, 0, and any value already above the limit goes to 0.
	 */
	private int nextScale(int current) {
		return current >= this.maxScale() ? 0 : current + 1;
	}
}
