package com.calnotia.aylelrpgleveling.client.boss;

import com.calnotia.aylelrpgleveling.client.mob.MobRPGClientCache;

import java.util.ArrayDeque;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the configured <em>visual</em>-only model scale to Elite and Primal mobs.
 *
 * The scales are read from {@link BossBarAndRankDisplayClientCache}. The pose is pushed
 * and scaled uniformly in the Pre render event and popped in the matching Post event;
 * a stack of scaled entities keeps nested renders paired correctly.
 *
 * When the scale is about 1 nothing is pushed.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EliteAndPrimalModelScaleRenderer {

    private EliteAndPrimalModelScaleRenderer() {}

    /**
     * Stack-based tracker so nested LivingEntityRenderer calls don't fight each
     * other's push/pop pairing. Always push entities that we scaled and pop them
     * in reverse order in the matching Post.
     */
    private static final java.util.ArrayDeque<LivingEntity> SCALED = new java.util.ArrayDeque<>();

    /**
     * LOWEST priority makes this run after other listeners on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // Entities not tracked in the cache are never scaled.
        if (!MobRPGClientCache.isTracked(entity.m_19879_())) return;

        MobRPGClientCache.MobClientData data = MobRPGClientCache.get(entity.m_19879_());
        // Primal (rank 2) and Elite (rank 1) use their configured model scales; other ranks are unscaled.
        float scale = data.rank == 2 ? BossBarAndRankDisplayClientCache.getPrimalModelScale()
                : data.rank == 1 ? BossBarAndRankDisplayClientCache.getEliteModelScale() : 1.0f;
        // Near-1 scales push nothing, so the matching Post finds no entry for this entity.
        if (Math.abs(scale - 1.0f) < 0.001f) return;

        // push the entity onto the stack so we pop it in the right order in the Post listener
        event.getPoseStack().m_85836_();
        event.getPoseStack().m_85841_(scale, scale, scale);
        // The entity goes on the stack only after its pose push, so the stack top always marks an
        // open pose entry.
        SCALED.push(entity);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        // Only a Post for the exact entity on top pops. Posts for unscaled entities leave other
        // entities' pose entries in place.
        if (SCALED.isEmpty() || SCALED.peek() != event.getEntity()) return;

        SCALED.pop();
        event.getPoseStack().m_85849_();
    }
}
