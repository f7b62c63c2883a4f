// Stand-in for Minecraft's HumanoidModel: only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart root;
    // leftArmPose
    public ArmPose f_102815_ = ArmPose.EMPTY;
    // rightArmPose
    public ArmPose f_102816_ = ArmPose.EMPTY;

    /**
     * Minecraft looks up the named head, body, arm and leg children here, but this stub keeps only
     * the root.
     */
    public HumanoidModel(ModelPart root) {
        this.root = root;
    }

    // renderToBuffer: the model's parts
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        root.m_104301_(poseStack, consumer, packedLight, packedOverlay);
    }

    public enum ArmPose {
        EMPTY,
        ITEM,
        BLOCK
    }
}
