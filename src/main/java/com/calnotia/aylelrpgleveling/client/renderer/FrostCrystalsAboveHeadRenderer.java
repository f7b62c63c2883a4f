/*
 * Draws client-side frost visuals on living entities after their normal render, using per-entity
 * stack and frozen state held in FrostEffectManager. receive writes server-sent values into that
 * manager by entity id, and onRenderLiving reads them back each frame. An entity with stacks that
 * is not frozen gets an ice shell, falling flakes, a rotating floor decal, a ring of spikes at its
 * feet, and one floating crystal per stack above its head. Most layers scale with an intensity
 * derived from the stack count and with the entity's size relative to a 0.6 by 1.95 preview box.
 * Client ticks prune the manager about once per 20 world ticks while it has entries, and logging
 * out clears it.
 */
package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrostCrystalsAboveHeadRenderer {

    /**
     * Public model location; crystals looks it up through the model manager on every frame that
     * draws crystals.
     */
    public static final ResourceLocation CRYSTAL_MODEL =
            new ResourceLocation("aylelrpgleveling", "effect/frost_crystal");

    private static final ResourceLocation ICE_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/ice.png");
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final ResourceLocation FLAKE =
            new ResourceLocation("aylelrpgleveling", "textures/entity/frost_chill_flake.png");
    private static final ResourceLocation FLOOR =
            new ResourceLocation("aylelrpgleveling", "textures/entity/frost_chill_floor.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("aylelrpgleveling", "textures/entity/frost_prison_glow.png");

    /**
     * Pale tint for the base layers; the second, bluer set is multiplied by a small factor and
     * drawn at alpha 1, so its strength comes from the scaled colour rather than from alpha.
     */
    private static final float ICE_W_R = 0.85F, ICE_W_G = 0.97F, ICE_W_B = 1.00F;
    private static final float ICE_R = 0.55F, ICE_G = 0.88F, ICE_B = 1.00F;
    /**
     * Packed light value passed to every draw here, so brightness does not follow the world light
     * at the entity.
     */
    private static final int FULL = 0x00F000F0;

    private static final float CRYSTAL_SIZE = 0.34F;
    private static final float CRYSTAL_SPACING = 0.24F;
    private static final float HEIGHT_ABOVE_HEAD = 0.42F;

    /**
     * Reference size: an entity 0.6 wide and 1.95 tall gets sw and sh of exactly 1.
     */
    private static final float PREVIEW_WIDTH = 0.6F;
    private static final float PREVIEW_HEIGHT = 1.95F;

    /**
     * Per-spike data for feetIce, one row per spike: an angle offset in radians, a radius factor,
     * and a height that is later multiplied by intensity.
     */
    private static final float[][] FEET_SMALL = {
        {-0.0964F, 1.0056F, 0.2526F}, {0.1397F, 0.8557F, 0.1846F},
        {-0.1411F, 0.8675F, 0.2601F}, {-0.1479F, 0.9594F, 0.1821F},
        {-0.0821F, 0.9295F, 0.2756F}, {0.0434F, 0.8043F, 0.1914F},
        {-0.1413F, 1.0614F, 0.2715F},
    };

    private FrostCrystalsAboveHeadRenderer() {
    }

    /**
     * The lookup result is passed on even when no entity with this id is loaded in the client
     * level.
     */
    public static void receive(int entityId, int stacks, int stackTicks, int frozenTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity entity = mc.f_91073_.m_6815_(entityId);
        FrostEffectManager.clientApply(entity, stacks, stackTicks, frozenTicks);
    }

    /**
     * Maps stacks onto 0.4..1.0. With a max of 5 stacks, top is 4, so 1 stack gives 0.4, 2 gives
     * 0.4 + 0.6 * 1/3 = 0.6, and 4 or more clamp to 1.0. Any max of 2 or less skips the ramp and
     * returns 1.
     */
    private static float intensity(int stacks) {
        int top = Math.max(1, FrostEffectManager.getMaxStacks() - 1);
        if (top <= 1) return 1.0F;
        return Mth.m_14036_(0.4F + 0.6F * ((stacks - 1) / (float) (top - 1)), 0.4F, 1.0F);
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        int stacks = FrostEffectManager.getStacksClient(entity);
        // Nothing is drawn without stacks, or while the entity is frozen.
        if (stacks <= 0 || FrostEffectManager.isFrozenClient(entity)) return;

        Minecraft mc = Minecraft.m_91087_();
        float partialTick = event.getPartialTick();
        // Seconds of the entity's age, at 20 ticks per second, interpolated within the tick.
        float t = (entity.f_19797_ + partialTick) / 20.0F;
        float a = intensity(stacks);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        // Size factors have a floor of 0.3: an entity 0.12 wide gives 0.2, which is raised to 0.3,
        // so tiny mobs still get visible effects.
        float sw = Math.max(0.3F, entity.m_20205_() / PREVIEW_WIDTH);
        float sh = Math.max(0.3F, entity.m_20206_() / PREVIEW_HEIGHT);

        if (!entity.m_20145_()) {
            // The sine term swings the shell alpha between 0.4a and 1.0a, with a period of about
            // 1.05 seconds.
            iceShell(event, entity, pose, buffers, partialTick, a * (0.7F + 0.3F * Mth.m_14031_(t * 6.0F)));
        }
        fallingFlakes(mc, entity, pose, buffers, t, a * 0.9F, sw, sh);
        // Angle t * 10 turns the floor decal 10 degrees per second.
        frostFloor(pose, buffers, 0.75F * sw, a * 0.8F, t * 10.0F, 0.016F);
        feetIce(pose, buffers, a, sw);
        crystals(mc, entity, pose, buffers, stacks, entity.f_19797_ + partialTick);
    }

    /**
     * Redraws the entity's own model 6% larger, once as a translucent white-blue layer at alpha
     * 0.22a and once with colour scaled by 0.10a at alpha 1. The flip and the -1.501 offset mirror
     * the living renderer's setup so the copy lines up with the body.
     */
    private static void iceShell(RenderLivingEvent.Post<?, ?> event, LivingEntity entity, PoseStack pose,
            MultiBufferSource buffers, float pt, float a) {
        if (a <= 0.0F || entity.m_5803_() || entity.m_21255_() || entity.m_21209_()) return;
        EntityModel<?> model = event.getRenderer().m_7200_();
        float bodyRot = Mth.m_14189_(pt, entity.f_20884_, entity.f_20883_);
        float half = entity.m_20206_() * 0.5F;

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        // Scaling is wrapped in a move to mid-height and back so the shell grows evenly around the
        // body centre rather than upward from the feet.
        pose.m_252880_(0.0F, half, 0.0F);
        pose.m_85841_(1.06F, 1.06F, 1.06F);
        pose.m_252880_(0.0F, -half, 0.0F);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);

        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110473_(WHITE)), FULL,
                OverlayTexture.f_118083_, ICE_W_R, ICE_W_G, ICE_W_B, 0.22F * a);
        float ia = 0.10F * a;
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(WHITE)), FULL,
                OverlayTexture.f_118083_, ICE_R * ia, ICE_G * ia, ICE_B * ia, 1.0F);
        pose.m_85849_();
    }

    /**
     * Ten flakes with a layout seeded by the entity id, so each entity keeps a stable pattern.
     * Each flake's phase x cycles through [0, 1) every 1.6 seconds and sets its height h * (1 -
     * x). For example, at t = 0.8 with an offset of 0.3, x is 0.8, the flake sits at 0.2h, and it
     * fades to about 0.59a.
     */
    private static void fallingFlakes(Minecraft mc, LivingEntity entity, PoseStack pose, MultiBufferSource buffers,
            float t, float a, float sw, float sh) {
        if (a <= 0.0F) return;
        Quaternionf camera = mc.m_91290_().m_253208_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(FLAKE));
        long seed = entity.m_19879_() * 31L + 11L;
        float r = 0.7F * sw;
        float h = 2.2F * sh;
        for (int i = 0; i < 10; i++) {
            float x = ((t / 1.6F) + rand(seed, i, 0)) % 1.0F;
            float ang = rand(seed, i, 1) * 6.28F;
            float rr = r * (0.4F + 0.6F * rand(seed, i, 2));
            float la = a * Mth.m_14031_(Mth.PI * x);
            // sin(PI * x) is 0 at x = 0, so a flake is skipped at the instant it respawns at the
            // top.
            if (la <= 0.0F) continue;
            pose.m_85836_();
            pose.m_252880_(Mth.m_14089_(ang) * rr + Mth.m_14031_(t * 3.0F + i) * 0.08F, h * (1.0F - x),
                    Mth.m_14031_(ang) * rr);
            // Turns the quad toward the camera, then spins it about its own axis.
            pose.m_252781_(camera);
            pose.m_252781_(Axis.f_252403_.m_252961_(t * 2.0F + i));
            FrostPrisonRenderer.billboard(vc, pose.m_85850_(), 0.12F, ICE_W_R * la, ICE_W_G * la, ICE_W_B * la);
            pose.m_85849_();
        }
    }

    private static void frostFloor(PoseStack pose, MultiBufferSource buffers, float radius, float a, float angDeg,
            float y) {
        if (a <= 0.0F) return;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(angDeg));
        float la = 0.75F * a;
        // Drawn inside the rotated pose, so only this decal turns.
        FrostPrisonRenderer.flat(buffers.m_6299_(RenderType.m_110488_(FLOOR)), pose.m_85850_(), radius, y,
                ICE_W_R * la, ICE_W_G * la, ICE_W_B * la);
        pose.m_85849_();
        float ga = 0.35F * a;
        // The glow uses the restored pose and does not rotate; it is 80% of the radius and lifted
        // 0.002 so it does not overlap the floor decal at the same depth.
        FrostPrisonRenderer.flat(buffers.m_6299_(RenderType.m_110488_(GLOW)), pose.m_85850_(), radius * 0.8F,
                y + 0.002F, ICE_R * ga, ICE_G * ga, ICE_B * ga);
    }

    /**
     * Spreads the spikes evenly around the feet, each jittered by its row's angle offset. Every
     * spike is drawn twice: textured ice at alpha 0.85, then a bluish copy scaled by k. Spike
     * radius shrinks with intensity, from 0.07 at a = 1 to 0.049 at a = 0.4.
     */
    private static void feetIce(PoseStack pose, MultiBufferSource buffers, float a, float sw) {
        if (a <= 0.0F) return;
        VertexConsumer ice = buffers.m_6299_(RenderType.m_110473_(ICE_TEXTURE));
        VertexConsumer white = buffers.m_6299_(RenderType.m_110488_(WHITE));
        PoseStack.Pose last = pose.m_85850_();

        int n = FEET_SMALL.length;
        float rad = 0.07F * (0.5F + 0.5F * a);
        float k = 0.25F * a;
        for (int i = 0; i < n; i++) {
            float ang = i * 6.2831855F / n + FEET_SMALL[i][0];
            float r = 0.26F * FEET_SMALL[i][1] * sw;
            float c = Mth.m_14089_(ang), s = Mth.m_14031_(ang);
            float h = FEET_SMALL[i][2] * a;
            float cx = c * r, cz = s * r;
            float tx = -c * 0.35F, ty = 1.0F, tz = -s * 0.35F;
            FrostPrisonRenderer.spike(ice, last, cx, 0.0F, cz, rad, h, tx, ty, tz, 5,
                    ang, ICE_W_R, ICE_W_G, ICE_W_B, 0.85F, FULL);
            FrostPrisonRenderer.spike(white, last, cx, 0.0F, cz, rad, h, tx, ty, tz, 5,
                    ang, ICE_R * k, ICE_G * k, ICE_B * k, 1.0F, FULL);
        }
    }

    /**
     * Lays out one crystal per stack in a row above the head, turned about the vertical axis by
     * the negated cameraYaw value. Each crystal bobs by up to 0.04 and sways slightly, and
     * per-index offsets keep neighbours out of phase.
     */
    private static void crystals(Minecraft mc, LivingEntity entity, PoseStack pose, MultiBufferSource buffers,
            int stacks, float age) {
        BakedModel model = mc.m_91304_().getModel(CRYSTAL_MODEL);
        float cameraYaw = mc.f_91063_.m_109153_().m_90590_();

        pose.m_85836_();
        pose.m_252880_(0.0F, entity.m_20206_() + HEIGHT_ABOVE_HEAD, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(-cameraYaw));

        // Centres the row: 3 stacks give x positions -0.24, 0 and 0.24.
        float start = -(stacks - 1) * CRYSTAL_SPACING * 0.5F;
        for (int i = 0; i < stacks; i++) {
            pose.m_85836_();
            pose.m_252880_(start + i * CRYSTAL_SPACING, Mth.m_14031_(age * 0.15F + i * 1.3F) * 0.04F, 0.0F);
            pose.m_252781_(Axis.f_252403_.m_252961_(Mth.m_14031_(age * 0.1F + i) * 0.12F));
            pose.m_85841_(CRYSTAL_SIZE, CRYSTAL_SIZE, CRYSTAL_SIZE);
            // After scaling, this shift centres the unit-cube model on the crystal's point.
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            mc.m_91291_().m_115189_(model, ItemStack.f_41583_, FULL, OverlayTexture.f_118083_, pose,
                    buffers.m_6299_(Sheets.m_110792_()));
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    // Hash-based pseudo-random value in [0, 1) for a given seed, index and channel.
    private static float rand(long seed, int index, int channel) {
        // Mixes the three inputs into one 64-bit value with two xor-shift and multiply rounds,
        // then keeps the top 24 bits (0..16777215) and divides by 2^24.
        long h = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL + channel * 0x165667B19E3779F9L;
        h ^= (h >>> 33);
        h *= 0xFF51AFD7ED558CCDL;
        h ^= (h >>> 33);
        return (float) ((h >>> 40) / 16_777_216.0F);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, and only while the manager holds entries.
        if (event.phase != TickEvent.Phase.END || !FrostEffectManager.hasClientEntries()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        long now = mc.f_91073_.m_46467_();
        // A world time that is a multiple of 20 prunes about once per second of game time.
        if (now % 20 == 0) FrostEffectManager.clientPrune(now);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops all client frost state on logout, so entries from one connection do not persist
        // into the next.
        FrostEffectManager.clientClear();
    }
}
