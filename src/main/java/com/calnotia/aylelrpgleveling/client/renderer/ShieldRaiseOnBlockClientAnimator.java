package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * While an entity is marked as raised via {@link #raise(int)}, its shield is
 * shown in the blocking pose for third-person rendering (via the model's
 * block {@link HumanoidModel.ArmPose}) and first-person rendering (by
 * overriding the held-item transform).
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShieldRaiseOnBlockClientAnimator {

    private ShieldRaiseOnBlockClientAnimator() {}

    /**
     * Wall-clock time, so the window keeps running while the game is paused.
     */
    private static final long RAISE_MS = 500L;

    /**
     * Entity id -> wall-clock millis when the raised state expires.
     */
    private static final Map<Integer, Long> RAISED_UNTIL = new HashMap<>();

    /**
     * Marks {@code entityId} as blocking for the raise window.
     */
    public static void raise(int entityId) {
        // Raising again restarts the window from now instead of extending it; a raise at 1000 ms
        // lasts until 1500 ms.
        RAISED_UNTIL.put(entityId, System.currentTimeMillis() + RAISE_MS);
    }

    private static boolean isRaised(int entityId) {
        Long until = RAISED_UNTIL.get(entityId);
        if (until == null)
            return false;
        // Expired entries are only removed here, on the first lookup after expiry; entities that
        // are never looked up again stay in the map until logout.
        if (System.currentTimeMillis() >= until) {
            RAISED_UNTIL.remove(entityId);
            return false;
        }
        return true;
    }

    /**
     * Returns the arm (from {@code entity}'s perspective) holding a shield, or
     * {@code null} if neither hand holds one. Offhand takes precedence.
     */
    private static HumanoidArm shieldArm(LivingEntity entity) {
        if (WornItemStatRules.isShield(entity.m_21206_())) {
            return entity.m_5737_().m_20828_();
        }
        if (WornItemStatRules.isShield(entity.m_21205_())) {
            return entity.m_5737_();
        }
        return null;
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // With nothing raised, no entity renders do any id lookup.
        if (RAISED_UNTIL.isEmpty())
            return;
        LivingEntity entity = event.getEntity();
        if (!isRaised(entity.m_19879_()))
            return;
        // Only humanoid models have arm poses to change, so other renderers are left as they are
        // even while raised.
        if (!(event.getRenderer().m_7200_() instanceof HumanoidModel<?> model))
            return;
        HumanoidArm arm = shieldArm(entity);
        // A null arm, meaning no shield in either hand, changes neither pose.
        if (arm == HumanoidArm.LEFT) {
            model.f_102815_ = HumanoidModel.ArmPose.BLOCK;
        } else if (arm == HumanoidArm.RIGHT) {
            model.f_102816_ = HumanoidModel.ArmPose.BLOCK;
        }
    }

    /**
     * Shield arm offset from frame center, in pixels — target position in the
     * blocking pose.
     */
    private static final float[] BLOCK_T_RIGHT = {-15f, 5f, -11f};

    private static final float[] BLOCK_T_LEFT = {5f, 5f, -11f};

    /**
     * Shield yaw (Y-axis rotation, degrees), target.
     */
    private static final float BLOCK_ROT_Y = 180f;

    /**
     * Shield roll (Z-axis rotation, degrees), target; mirrored per hand.
     */
    private static final float BLOCK_ROT_Z = -5f;

    private static final float NORMAL_ROT_Y = 180f;

    private static final float NORMAL_ROT_Z = 5f;

    /**
     * Shield arm offset we start from (the normal idle position), mirrored per
     * hand.
     */
    private static final float[] NORMAL_T_RIGHT = {-10f, 2f, -10f};

    private static final float[] NORMAL_T_LEFT = {10f, 0, -10f};

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (RAISED_UNTIL.isEmpty())
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !isRaised(mc.f_91074_.m_19879_()))
            return;
        ItemStack stack = event.getItemStack();
        if (!WornItemStatRules.isShield(stack))
            return;

        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
            ? mc.f_91074_.m_5737_()
            : mc.f_91074_.m_5737_().m_20828_();
        boolean right = arm == HumanoidArm.RIGHT;
        float side = right ? 1f : -1f;

        // The default hand render is cancelled here, so every path below must draw the shield
        // itself and pop the pose.
        event.setCanceled(true);
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // The equip progress lowers the hand; at a progress of 0.5 it drops by 0.3.
        poseStack.m_252880_(side * 0.56f, -0.52f + event.getEquipProgress() * -0.6f, -0.72f);
        float[] blockT = right ? BLOCK_T_RIGHT : BLOCK_T_LEFT;
        float[] normalT = right ? NORMAL_T_RIGHT : NORMAL_T_LEFT;
        // Offsets are in pixels, divided by 16 to get blocks; the right hand's -15 becomes about
        // -0.94. Only x is multiplied by side.
        poseStack.m_252880_(side * blockT[0] / 16f, blockT[1] / 16f, blockT[2] / 16f);
        // 0.017453292 is pi/180, which converts degrees to radians.
        poseStack.m_252781_(new Quaternionf().rotationXYZ(0f, side * BLOCK_ROT_Y * 0.017453292f,
            side * BLOCK_ROT_Z * 0.017453292f));
        // The conjugate rotation and then the negated offset, applied in reverse order, cancel a
        // transform that translates by normalT and then rotates by the normal angles. The net pose
        // is the block pose.
        poseStack.m_252781_(new Quaternionf()
            .rotationXYZ(0f, side * NORMAL_ROT_Y * 0.017453292f, side * NORMAL_ROT_Z * 0.017453292f)
            .conjugate());
        poseStack.m_252880_(-side * normalT[0] / 16f, -normalT[1] / 16f, -normalT[2] / 16f);
        mc.m_91290_().m_234586_()
            .m_269530_(mc.f_91074_, stack,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, poseStack, event.getMultiBufferSource(), event.getPackedLight());
        // This pop must match the push above, because the default render that would have balanced
        // the stack was cancelled.
        poseStack.m_85849_();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids only hold within one connection, so raised ids must not carry into the next
        // world.
        RAISED_UNTIL.clear();
    }
}
