package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.combat.TauntEffectManager;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a small bold "!" mark above every entity that
 * {@link TauntEffectManager} reports as taunted on the client.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TauntMarkAboveHeadRenderer {

	private TauntMarkAboveHeadRenderer() {}

	private static final int GOLD = 0xFFE8B93A;

	private static final int DARK_RED = 0xFF6E1414;

	private static final float SCALE = 0.06f;

	private static final float HEIGHT_ABOVE_HEAD = 0.55f;

	private static FormattedCharSequence mark;

	/**
	 * Applies a taunt received from the server to the entity with the given id.
	 */
	public static void receive(int entityId, int ticks) {
		Minecraft mc = Minecraft.m_91087_();
		// With no client world there is nothing to look an entity up in, for example after a
		// disconnect.
		if (mc.f_91073_ == null)
			return;
		TauntEffectManager.clientApply(mc.f_91073_.m_6815_(entityId), ticks);
	}

	@SubscribeEvent
	public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
		LivingEntity entity = event.getEntity();
		// This check runs first, so untaunted entities cost no pose work.
		if (!TauntEffectManager.isTauntedClient(entity))
			return;
		// The "!" is built once and then reused for every frame and entity.
		if (mark == null)
			mark = Component.m_237113_("!").m_130940_(ChatFormatting.BOLD).m_7532_();
		Minecraft mc = Minecraft.m_91087_();
		Font font = mc.f_91062_;
		// Billboarded mark above the head with a gentle time-based bob.
		float age = entity.f_19797_ + event.getPartialTick();
		PoseStack pose = event.getPoseStack();
		pose.m_85836_();
		// The bob is 0.04 blocks high; at 0.25 rad per tick one cycle takes about 25 ticks.
		pose.m_252880_(0f, entity.m_20206_() + HEIGHT_ABOVE_HEAD + Mth.m_14031_(age * 0.25f) * 0.04f, 0f);
		pose.m_252781_(mc.m_91290_().m_253208_());
		// The negative x and y flip the glyph upright for the font's downward y axis.
		pose.m_85841_(-SCALE, -SCALE, SCALE);
		font.m_168645_(mark, -font.m_92724_(mark) / 2f, -font.f_92710_ / 2f, GOLD,
			DARK_RED, pose.m_85850_().m_252922_(), event.getMultiBufferSource(), 0xF000F0);
		pose.m_85849_();
	}

	/** Fires when the client disconnects from the server. */
	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Client taunt state is dropped so marks do not persist into the next session.
		TauntEffectManager.clientClear();
	}
}
