/*
 * Lengthens water fog on the client when the camera follows the client's f_91074_ entity and its
 * equipment set tracker reports underwater vision. Each fog event of another type, or for any
 * other camera entity, is left untouched.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(
        modid = "aylelrpgleveling",
        value = Dist.CLIENT
)
public final class EquipmentSetUnderwaterVisionFogHandler {

    /**
     * Lower bound for the water far plane. A larger far plane already set on the event is kept.
     */
    private static final float UNDERWATER_FAR_PLANE = 96.0F;

    private EquipmentSetUnderwaterVisionFogHandler() {
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.WATER) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null
                || event.getCamera().m_90592_() != minecraft.f_91074_) {
            return;
        }

        if (!PlayerEquipmentSetBonusTracker
                .get(minecraft.f_91074_)
                .hasUnderwaterVision()) {
            return;
        }

        // Example: a far plane of 40 becomes 96, while 120 stays at 120.
        event.setNearPlaneDistance(-8.0F);
        event.setFarPlaneDistance(
                Math.max(event.getFarPlaneDistance(),
                        UNDERWATER_FAR_PLANE)
        );
        // Forge applies the changed plane distances only when this event is cancelled.
        event.setCanceled(true);
    }
}
