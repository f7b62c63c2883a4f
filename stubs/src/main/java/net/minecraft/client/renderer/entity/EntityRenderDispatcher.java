// Stand-in for Minecraft's EntityRenderDispatcher: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Quaternionf;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** Holds the renderer made for each entity type, and the camera they draw for. */
public class EntityRenderDispatcher {
    // camera
    public Camera f_114358_;
    private final Font font;
    private final EntityModelSet modelSet;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();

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
}
