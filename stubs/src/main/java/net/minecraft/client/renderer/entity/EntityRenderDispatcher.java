// Stand-in for Minecraft's EntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Holds the renderer made for each entity type, and the camera they draw for. */
public class EntityRenderDispatcher {
    // camera
    public Camera f_114358_;
    private final Font font;
    private final EntityModelSet modelSet;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> vanillaRenderers = new LinkedHashMap<>();

    public EntityRenderDispatcher(Camera camera, Font font, EntityModelSet modelSet) {
        this.f_114358_ = camera;
        this.font = font;
        this.modelSet = modelSet;
    }

    // distanceToSqr: from the camera
    public double m_114471_(Entity entity) {
        Vec3 cam = f_114358_.m_90583_();
        double dx = entity.m_20185_() - cam.f_82479_;
        double dy = entity.m_20186_() - cam.f_82480_;
        double dz = entity.m_20189_() - cam.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    // cameraOrientation
    public Quaternionf m_253208_() {
        return f_114358_.m_253121_();
    }

    // getItemInHandRenderer
    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }

    /** The context renderers are built with. */
    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, modelSet, font);
    }

    /** Builds and keeps the renderer of an entity type (what Forge's RegisterRenderers does). */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(context()));
    }

    /** The renderer built for the entity's type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> rendererFor(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return renderers;
    }

    /**
     * Host side: draws an entity as the level renderer does, at its place relative to the camera,
     * with the renderer registered for its type. Vanilla types, whose renderers the host does not
     * build, get the player renderer (players) or a plain living renderer with an empty model
     * (other living types); other vanilla entities are not drawn.
     */
    @SuppressWarnings("unchecked")
    public void draw(Entity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        if (renderer == null && entity instanceof LivingEntity) {
            renderer = vanillaRenderers.computeIfAbsent(entity.m_6095_(), type -> type == EntityType.PLAYER
                    ? new PlayerRenderer(context(), false) : new PlainLivingRenderer(context()));
        }
        if (renderer == null) {
            return;
        }
        Vec3 cam = f_114358_.m_90583_();
        Vec3 at = entity.m_20318_(partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
        ((EntityRenderer<Entity>) renderer).m_7392_(entity, entity.m_5675_(partialTick), partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    /** Host side: stands for vanilla's renderer of a living type the host does not build. */
    private static final class PlainLivingRenderer extends LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> {
        PlainLivingRenderer(EntityRendererProvider.Context context) {
            super(context, new EntityModel<>() {
                @Override
                public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                                    float red, float green, float blue, float alpha) {
                }
            }, 0.5F);
        }

        @Override
        public ResourceLocation m_5478_(LivingEntity entity) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return type == null ? null : new ResourceLocation(type.m_135827_(), "textures/entity/" + type.m_135815_() + ".png");
        }
    }
}
