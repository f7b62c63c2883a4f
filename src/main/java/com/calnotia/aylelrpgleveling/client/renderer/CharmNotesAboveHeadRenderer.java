/*
 * Draws a small ring of charm-note models above each living entity that CharmEffectManager reports
 * as charmed, hooking the post-render event of every living entity. receive resolves an entity id
 * in the current level and hands it, with a duration, to CharmEffectManager.clientApply, which
 * holds the state that isCharmedClient later reads back. Logging out calls clientClear.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.combat.CharmEffectManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a small rotating ring of {@link #CHARM_NOTE_MODEL} above every charmed mob's
 * head so the player can see at a glance which entities are charmed.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CharmNotesAboveHeadRenderer {

    /** {@code assets/aylelrpgleveling/models/effect/bard_charm_note.json}. */
    public static final ResourceLocation CHARM_NOTE_MODEL = new ResourceLocation("aylelrpgleveling", "effect/bard_charm_note");

    /**
     * Notes are spaced evenly around the orbit by 2π / NOTE_COUNT.
     */
    private static final int NOTE_COUNT = 3;
    private static final float NOTE_SIZE = 0.4f;
    private static final float ORBIT_RADIUS = 0.45f;
    private static final float HEIGHT_ABOVE_HEAD = 0.35f;

    private CharmNotesAboveHeadRenderer() {
    }

    /** Applies the client-side charm state to the given entity. */
    public static void receive(int entityId, int durationTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // The looked-up entity is passed on without a null check, so an unknown id is left to
        // clientApply to handle.
        Entity e = mc.f_91073_.m_6815_(entityId);
        CharmEffectManager.clientApply(e, durationTicks);
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (!CharmEffectManager.isCharmedClient(entity)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        BakedModel model = mc.m_91304_().getModel(CHARM_NOTE_MODEL);
        float yaw = mc.f_91063_.m_109153_().m_90590_();
        // Age combines f_19797_ with the partial tick, so each entity's ring turns on its own
        // counter rather than on level time.
        float age = entity.f_19797_ + event.getPartialTick();

        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        for (int i = 0; i < NOTE_COUNT; i++) {
            // The ring turns 0.15 rad per unit of age, and with three notes i adds 0, about 2.09
            // and about 4.19 rad, so the notes sit 120 degrees apart.
            float angle = age * 0.15f + i * 6.2831855F / NOTE_COUNT;
            ps.m_85836_();
            // Offsets are applied to the event's pose stack: the height is m_20206_ plus 0.35,
            // bobbing by up to 0.08 with a per-note phase of i.
            ps.m_252880_(Mth.m_14089_(angle) * ORBIT_RADIUS,
                    entity.m_20206_() + HEIGHT_ABOVE_HEAD
                            + Mth.m_14031_(age * 0.2f + i) * 0.08f,
                    Mth.m_14031_(angle) * ORBIT_RADIUS);
            // The yaw is read once per call, so every note of this entity gets the same turn.
            ps.m_252781_(Axis.f_252436_.m_252977_(-yaw));
            ps.m_252781_(Axis.f_252403_.m_252961_(Mth.m_14031_(age * 0.25f + i) * 0.3f));
            ps.m_85841_(NOTE_SIZE, NOTE_SIZE, NOTE_SIZE);
            ps.m_252880_(-0.5f, -0.5f, -0.5f);
            // A buffer is fetched from the event's source for each note, and nothing is flushed
            // here.
            mc.m_91291_().m_115189_(model, ItemStack.f_41583_, 15728880,
                    OverlayTexture.f_118083_, ps, buffers.m_6299_(Sheets.m_110791_()));
            ps.m_85849_();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CharmEffectManager.clientClear();
    }
}
