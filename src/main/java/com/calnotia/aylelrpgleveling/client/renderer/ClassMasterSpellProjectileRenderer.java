/*
 * Draws a spell projectile with a GeckoLib model holding three bone groups, of which only the one
 * matching the entity's element index is visible. Each frame, setCustomAnimations compares each
 * group's position in GROUPS with that index and hides every other group, so the array order has
 * to match the element numbering. The model is scaled by 1.4, casts a small shadow and gets a
 * glowing layer.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.ClassMasterSpellProjectileEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class ClassMasterSpellProjectileRenderer extends GeoEntityRenderer<ClassMasterSpellProjectileEntity> {

    /** Grupos del modelo (en orden = índice del elemento). */
    private static final String[] GROUPS = {"fire", "water", "wind"};

    public ClassMasterSpellProjectileRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation geo = rl("geo/class_master_spell.geo.json");
            private final ResourceLocation tex = rl("textures/entity/class_master_spell.png");
            private final ResourceLocation anim = rl("animations/class_master_spell.animation.json");

            @Override public ResourceLocation getModelResource(ClassMasterSpellProjectileEntity a) { return geo; }
            @Override public ResourceLocation getTextureResource(ClassMasterSpellProjectileEntity a) { return tex; }
            @Override public ResourceLocation getAnimationResource(ClassMasterSpellProjectileEntity a) { return anim; }

            @Override
            public void setCustomAnimations(ClassMasterSpellProjectileEntity animatable, long instanceId,
                                            AnimationState<ClassMasterSpellProjectileEntity> state) {
                // Example: element 1 shows the water group and hides fire and wind. An index
                // outside 0 to 2 hides all three.
                int shown = animatable.getElement();
                for (int i = 0; i < GROUPS.length; i++) {
                    CoreGeoBone bone = this.getAnimationProcessor().getBone(GROUPS[i]);
                    // A group missing from the model is skipped, and the other groups are still
                    // toggled.
                    if (bone != null) {
                        bone.setHidden(i != shown);
                        // The bone and its children get the same flag, so the whole group shows or
                        // hides together.
                        bone.setChildrenHidden(i != shown);
                    }
                }
            }
        });
        this.f_114477_ = 0.2F;
        this.withScale(1.4F);
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgleveling", path);
    }
}
