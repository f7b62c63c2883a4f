// Stand-in for Minecraft's ModelPart: only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A baked model part: its boxes (in pixels), pose and children. Rendering emits the box faces. */
public final class ModelPart {
    /** A box: texture offset, origin and size in pixels. */
    public record Cube(int texU, int texV, float x, float y, float z, float w, float h, float d) {
    }

    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private final PartPose pose;

    /** An empty part (no boxes, no children). */
    public ModelPart() {
        this(List.of(), Map.of(), PartPose.f_171404_);
    }

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = new ArrayList<>(cubes);
        this.children = new LinkedHashMap<>(children);
        this.pose = pose;
    }

    // render: each box's six faces go to the consumer, through the pose
    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
        // Unlike Minecraft, a part with no boxes and no children is still pushed and walked.
        poseStack.m_85836_();
        poseStack.m_252880_(pose.x / 16.0F, pose.y / 16.0F, pose.z / 16.0F);
        if (pose.zRot != 0.0F || pose.yRot != 0.0F || pose.xRot != 0.0F) {
            poseStack.m_252781_(new org.joml.Quaternionf().rotationZYX(pose.zRot, pose.yRot, pose.xRot));
        }
        PoseStack.Pose last = poseStack.m_85850_();
        for (Cube cube : cubes) {
            emit(cube, last.m_252922_(), last.m_252943_(), consumer, packedLight, packedOverlay);
        }
        for (ModelPart child : children.values()) {
            child.m_104301_(poseStack, consumer, packedLight, packedOverlay);
        }
        poseStack.m_85849_();
    }

    private static void emit(Cube c, Matrix4f m, Matrix3f n, VertexConsumer vc, int light, int overlay) {
        float x0 = c.x / 16.0F, y0 = c.y / 16.0F, z0 = c.z / 16.0F;
        float x1 = (c.x + c.w) / 16.0F, y1 = (c.y + c.h) / 16.0F, z1 = (c.z + c.d) / 16.0F;
        float[][] faces = {
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0},
                {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0},
                {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1},
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0},
                {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0}};
        for (float[] f : faces) {
            for (int v = 0; v < 4; v++) {
                // Each face gets the whole 0-to-1 texture square in white, and texU and texV go
                // unread, while Minecraft maps each face to its own patch of the texture.
                vc.m_252986_(m, f[v * 3], f[v * 3 + 1], f[v * 3 + 2]).m_85950_(1.0F, 1.0F, 1.0F, 1.0F)
                        .m_7421_(v == 1 || v == 2 ? 1.0F : 0.0F, v >= 2 ? 1.0F : 0.0F).m_86008_(overlay)
                        .m_85969_(light).m_252939_(n, f[12], f[13], f[14]).m_5752_();
            }
        }
    }
}
