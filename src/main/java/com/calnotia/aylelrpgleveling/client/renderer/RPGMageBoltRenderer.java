package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.projectile.RPGMageBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders nothing for the mage bolt: the bolt is shown only by the particles the entity spawns
 * (its trail in flight and its burst on impact).
 */
public class RPGMageBoltRenderer extends EntityRenderer<RPGMageBoltEntity> {

    /** Never bound, since nothing is drawn; returned only because the renderer must name one. */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("aylelrpgleveling", "textures/entity/mage_bolt.png");

    public RPGMageBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(RPGMageBoltEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(RPGMageBoltEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Rien à dessiner : le graphisme du bolt vient de ses particules.
    }
}
