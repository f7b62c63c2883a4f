/*
 * Draws a textured skull model above living entities that FearEffectManager reports as feared on
 * the client. receive passes a fear duration in ticks for an entity id to
 * FearEffectManager.clientApply, and does nothing while there is no client level. onRenderLiving
 * checks isFearedClient for each rendered entity. On first use it looks up the mesh built by
 * createLayer via LAYER and caches it in skull, then draws it twice per frame, once with the base
 * texture and once with the glow texture. Logging out clears the fear state through clientClear.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.combat.FearEffectManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FearSkullAboveHeadRenderer {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("aylelrpgleveling", "fear_skull"), "main");
    private static final ResourceLocation TEXTURE = new ResourceLocation("aylelrpgleveling", "textures/entity/fear_skull.png");
    private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("aylelrpgleveling", "textures/entity/fear_skull_glow.png");
    private static final float SCALE = 0.85F;
    private static final float HEIGHT_ABOVE_HEAD = 0.45F;

    /**
     * Null until the first feared entity is rendered, then reused for every later draw.
     */
    private static ModelPart skull;

    private FearSkullAboveHeadRenderer() {}

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Two boxes on a 32×32 texture: a 6×5×6 main cube around the origin, and a 4×1×3 piece
        // under it that takes its texture from offset (0, 11).
        mesh.m_171576_().m_171599_("skull", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0F, -3.0F, -3.0F, 6.0F, 5.0F, 6.0F)
                .m_171514_(0, 11).m_171481_(-2.0F, 2.0F, 0.0F, 4.0F, 1.0F, 3.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    public static void receive(int entityId, int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        FearEffectManager.clientApply(mc.f_91073_.m_6815_(entityId), ticks);
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (!FearEffectManager.isFearedClient(entity)) return;
        if (skull == null) skull = Minecraft.m_91087_().m_167973_().m_171103_(LAYER);

        // The age in ticks includes the partial tick, so the bobbing and sway move smoothly
        // between ticks.
        float age = entity.f_19797_ + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The skull bobs up to 0.05 above or below a point 0.45 over the entity's height.
        pose.m_252880_(0.0F, entity.m_20206_() + HEIGHT_ABOVE_HEAD + Mth.m_14031_(age * 0.20F) * 0.05F, 0.0F);
        pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        // The skull is turned 180 degrees plus a sway of up to 12 degrees, then tilted by up to 6
        // degrees about a second axis; each motion runs at its own rate.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F + Mth.m_14031_(age * 0.15F) * 12.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(age * 0.23F) * 6.0F));
        // As with the combat labels, negating x and y flips the model upright relative to the
        // camera.
        pose.m_85841_(-SCALE, -SCALE, SCALE);

        MultiBufferSource buffers = event.getMultiBufferSource();
        skull.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), 0xF000F0, OverlayTexture.f_118083_);
        // The second pass repeats the same pose and light with the glow texture, layering it over
        // the base skull.
        skull.m_104301_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW_TEXTURE)), 0xF000F0, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FearEffectManager.clientClear();
    }
}
