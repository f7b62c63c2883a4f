package com.calnotia.aylelrpgleveling.client.renderer;

import com.calnotia.aylelrpgleveling.entity.NecromancerRemainsEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the necromancer's remains. The corpse pile sinks into the ground
 * over its last 15 ticks, and a bone pile trembles once its fuse has started.
 */
public class NecromancerRemainsRenderer extends EntityRenderer<NecromancerRemainsEntity> {
    public static final ModelLayerLocation CORPSE_LAYER = new ModelLayerLocation(
            new ResourceLocation("aylelrpgleveling", "necromancer_corpse"), "main");
    public static final ModelLayerLocation BONES_LAYER = new ModelLayerLocation(
            new ResourceLocation("aylelrpgleveling", "necromancer_bones"), "main");

    private static final ResourceLocation CORPSE_TEXTURE = new ResourceLocation(
            "aylelrpgleveling", "textures/entity/necromancer_corpse.png");
    private static final ResourceLocation BONES_TEXTURE = new ResourceLocation(
            "aylelrpgleveling", "textures/entity/necromancer_bones.png");

    /** Blocks the corpse pile sinks into the floor. */
    private static final float CORPSE_SINK_DEPTH = 0.35f;
    /** Base bone-pile tremor offset in blocks. */
    private static final float BONES_SHAKE = 0.05f;

    private final ModelPart corpse;
    private final ModelPart bones;

    public NecromancerRemainsRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.corpse = context.m_174023_(CORPSE_LAYER);
        this.bones = context.m_174023_(BONES_LAYER);
        this.f_114477_ = 0.5f; // shadow radius
    }

    @Override
    public ResourceLocation m_5478_(NecromancerRemainsEntity entity) {
        // Only kind 1 counts as bones, and any other value gets the corpse texture. The render
        // method uses the same test so the model and texture stay paired.
        return entity.getKind() == 1 ? BONES_TEXTURE : CORPSE_TEXTURE;
    }

    @Override
    public void m_7392_(NecromancerRemainsEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        boolean isBones = entity.getKind() == 1;
        // Adding partialTick keeps the tremor and sink smooth between ticks.
        float age = entity.f_19797_ + partialTick;

        // This push pairs with the pop after the model is drawn, and both branches must stay
        // between them.
        poseStack.m_85836_();
        if (isBones) {
            // Tremor that ramps up over the 10 ticks after the fuse starts.
            int fuseStart = entity.getFuseStart();
            // A negative fuse start means the fuse hasn't started, so the pile stays still.
            if (fuseStart >= 0) {
                float ramp = Mth.m_14036_((age - fuseStart) / 10.0f, 0.0f, 1.0f);
                // The shake is 0.025 at the moment the fuse starts and 0.075 from ten ticks later
                // on. For example, with fuseStart 40 and age 45, ramp is 0.5 and shake is 0.05.
                float shake = BONES_SHAKE * (0.5f + ramp); // constant jitter + ramp
                // Only the vertical term is wrapped in abs, so the pile only lifts and never dips
                // below the floor. The three axes use different frequencies so the motion doesn't
                // repeat in a straight line.
                poseStack.m_252880_(Mth.m_14031_(age * 2.7f) * shake, Math.abs(Mth.m_14031_(age * 3.3f)) * shake,
                        Mth.m_14089_(age * 3.1f) * shake);
            }
        } else {
            // Sink into the floor over the last 15 ticks of the lifetime.
            float sinkStart = entity.getLifetime() - 15;
            if (age > sinkStart) {
                // The divisor matches the 15-tick window, so the sink reaches the full 0.35
                // exactly at the end of the lifetime, and the clamp holds it there. For example,
                // lifetime 100 and age 92.5 give 7.5 / 15 * 0.35 = 0.175. A lifetime under 15
                // makes sinkStart negative, so the first frame is already part sunk.
                float sink = Mth.m_14036_((age - sinkStart) / 15.0f, 0.0f, 1.0f) * CORPSE_SINK_DEPTH;
                poseStack.m_252880_(0.0f, -sink, 0.0f);
            }
        }

        // Turn with the entity, flip into model space and drop so the model's y=24 rests on the entity position.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entityYaw));
        poseStack.m_85841_(-1f, -1f, 1f);
        // After the flip, this lifts the model 1.501 blocks, so its y=24 floor (24/16 = 1.5
        // blocks) ends 0.001 above the entity position rather than exactly on the floor plane.
        poseStack.m_252880_(0f, -1.501f, 0f);

        (isBones ? bones : corpse).m_104301_(poseStack,
                buffer.m_6299_(RenderType.m_110458_(m_5478_(entity))),
                packedLight, OverlayTexture.f_118083_);
        // The pose is popped before the super call so the tremor, sink and flip don't carry into
        // it.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Corpse model: stacked slabs with a loose bone and a drip. */
    public static LayerDefinition createCorpseLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The pivot at y=24 puts the underside of the pile on the floor. Each child offset is
        // relative to this pivot.
        PartDefinition pile = root.m_171599_("pile", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-5f, -2f, -4f, 10f, 2f, 8f),
                PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));
        // Smaller slabs stacked on top, each twisted against the one below.
        PartDefinition slab2 = pile.m_171599_("slab_2", CubeListBuilder.m_171558_()
                        .m_171514_(36, 0).m_171481_(-4f, -2f, -3f, 8f, 2f, 6f),
                PartPose.m_171423_(1f, -2f, 0f, 0f, 0.4363f, 0.0698f));
        // This is a child of slab_2, so it inherits that slab's twist and sits 2 pixels above it.
        slab2.m_171599_("slab_3", CubeListBuilder.m_171558_()
                        .m_171514_(0, 10).m_171481_(-3f, -2f, -2f, 6f, 2f, 4f),
                PartPose.m_171423_(-1f, -2f, 0f, 0f, -0.6109f, -0.0873f));

        // A long bone beside the pile with a knob at each end.
        root.m_171599_("bone", CubeListBuilder.m_171558_()
                        .m_171514_(20, 10).m_171481_(-1f, -1f, -4f, 2f, 2f, 8f)
                        .m_171514_(40, 10).m_171481_(-1.5f, -1.5f, -5f, 3f, 3f, 2f)
                        .m_171514_(50, 10).m_171481_(-1.5f, -1.5f, 3f, 3f, 3f, 2f),
                PartPose.m_171423_(-7f, 23f, 3f, 0f, 0.6109f, 0f));

        // Drip on the other side of the pile.
        root.m_171599_("drip", CubeListBuilder.m_171558_()
                        .m_171514_(0, 20).m_171481_(0f, -1f, 0f, 3f, 1f, 2f),
                PartPose.m_171423_(7f, 24f, -3f, 0f, 0.2618f, 0f));

        // The 64x64 size must match the texture, and every UV offset above must fit inside it.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Bone pile: long bones, small shards, a ribcage and a skull on a flat base. */
    public static LayerDefinition createBonesLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Flat base the bones lie on.
        PartDefinition pile = root.m_171599_("pile", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-6f, -1f, -5f, 12f, 1f, 11f),
                PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));
        // Three long bones at mismatched angles and heights.
        pile.m_171599_("bone_1", CubeListBuilder.m_171558_()
                        .m_171514_(0, 12).m_171481_(-1f, -2f, -5f, 2f, 2f, 10f),
                PartPose.m_171423_(-1f, -1f, 1f, 0f, 0.6109f, 0f));
        // Children of the flat base use y=-1 to rest on its 1-pixel top.
        pile.m_171599_("bone_2", CubeListBuilder.m_171558_()
                        .m_171514_(24, 12).m_171481_(-1f, -2f, -4f, 2f, 2f, 8f),
                PartPose.m_171423_(2f, -1f, -2f, 0f, -0.8727f, 0f));
        pile.m_171599_("bone_3", CubeListBuilder.m_171558_()
                        .m_171514_(44, 12).m_171481_(-1f, -2f, -4f, 2f, 2f, 8f),
                PartPose.m_171423_(-3f, -3f, -1f, 0f, 1.7453f, 0.1396f));
        // Small shards scattered around the pile.
        pile.m_171599_("small_1", CubeListBuilder.m_171558_()
                        .m_171514_(0, 24).m_171481_(0f, -1f, 0f, 1f, 1f, 5f),
                PartPose.m_171423_(4f, -1f, 2f, 0f, 0.2618f, 0f));
        pile.m_171599_("small_2", CubeListBuilder.m_171558_()
                        .m_171514_(12, 24).m_171481_(0f, -1f, 0f, 1f, 1f, 4f),
                PartPose.m_171423_(-5f, -1f, -3f, 0f, -0.5236f, 0f));
        pile.m_171599_("small_3", CubeListBuilder.m_171558_()
                        .m_171514_(22, 24).m_171481_(0f, -1f, 0f, 1f, 1f, 4f),
                PartPose.m_171423_(0f, -1f, -5f, 0f, 1.3963f, 0f));
        // Ribcage: a spine with three rib hoops along it.
        pile.m_171599_("ribcage", CubeListBuilder.m_171558_()
                        .m_171514_(32, 24).m_171481_(0f, -1f, 0f, 1f, 1f, 6f)
                        .m_171514_(46, 24).m_171481_(-3f, -3f, 0f, 1f, 3f, 1f)
                        .m_171514_(50, 24).m_171481_(2f, -3f, 0f, 1f, 3f, 1f)
                        .m_171514_(0, 31).m_171481_(-3f, -4f, 0f, 6f, 1f, 1f)
                        .m_171514_(14, 31).m_171481_(-3f, -3f, 2f, 1f, 3f, 1f)
                        .m_171514_(18, 31).m_171481_(2f, -3f, 2f, 1f, 3f, 1f)
                        .m_171514_(22, 31).m_171481_(-3f, -4f, 2f, 6f, 1f, 1f)
                        .m_171514_(36, 31).m_171481_(-3f, -3f, 4f, 1f, 3f, 1f)
                        .m_171514_(40, 31).m_171481_(2f, -3f, 4f, 1f, 3f, 1f)
                        .m_171514_(44, 31).m_171481_(-3f, -4f, 4f, 6f, 1f, 1f),
                PartPose.m_171423_(2f, -1f, -1f, 0f, -0.4363f, 0f));
        // Tilted skull with a jaw slab.
        pile.m_171599_("skull", CubeListBuilder.m_171558_()
                        .m_171514_(0, 35).m_171481_(-2f, -5f, -2f, 5f, 4f, 4f)
                        .m_171514_(18, 35).m_171481_(-2f, -1f, -1f, 5f, 1f, 3f),
                PartPose.m_171423_(-1f, -3f, 2f, -0.1396f, 0.2094f, -0.1047f));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
