/*
 * Renders the snow powder burst entity with GeckoLib. An anonymous GeoModel returns the same
 * geometry, texture and animation resources for every instance, and draws them with a translucent
 * render type. The constructor also turns off the ground shadow.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.SnowPowderBurstEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for {@link SnowPowderBurstEntity}, rendered with the
 * {@link RenderType#m_110473_ entity-translucent} render type and no shadow.
 */
public class SnowPowderBurstRenderer extends GeoEntityRenderer<SnowPowderBurstEntity> {

    public SnowPowderBurstRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<SnowPowderBurstEntity>() {
            // These three locations are built once per model and reused, so each getter returns
            // the same object for every entity.
            private final ResourceLocation geo = rl("geo/snow_powder_burst.geo.json");
            private final ResourceLocation tex = rl("textures/entity/snow_powder_burst.png");
            private final ResourceLocation anim = rl("animations/snow_powder_burst.animation.json");

            @Override
            public ResourceLocation getModelResource(SnowPowderBurstEntity e) {
                return geo;
            }

            @Override
            public ResourceLocation getTextureResource(SnowPowderBurstEntity e) {
                return tex;
            }

            @Override
            public ResourceLocation getAnimationResource(SnowPowderBurstEntity e) {
                return anim;
            }

            // Translucent rendering lets partly transparent texture pixels blend with whatever is
            // behind them.
            @Override
            public RenderType getRenderType(SnowPowderBurstEntity animatable, ResourceLocation texture) {
                return RenderType.m_110473_(texture);
            }
        });
        // A shadow radius of zero means no shadow is drawn under the burst.
        this.f_114477_ = 0f;
    }

    /**
     * Every path is placed in the aylelrpgleveling namespace, e.g.
     * "geo/snow_powder_burst.geo.json" becomes aylelrpgleveling:geo/snow_powder_burst.geo.json.
     */
    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }
}
