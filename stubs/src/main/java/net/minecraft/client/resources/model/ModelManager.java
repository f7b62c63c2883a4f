// Stand-in for Minecraft's ModelManager: only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** The models loaded: those registered as additional models, and the missing model for the rest. */
public class ModelManager {
    /** A loaded model, known by its location. */
    public record LoadedModel(ResourceLocation location) implements BakedModel {
    }

    private static final ResourceLocation MISSING_LOCATION = new ResourceLocation("minecraft", "builtin/missing");

    private final Map<ResourceLocation, BakedModel> models = new ConcurrentHashMap<>();
    private final BakedModel missing = new LoadedModel(MISSING_LOCATION);

    /** Loads an additional model (what Forge's ModelEvent.RegisterAdditional asks for). */
    public void load(ResourceLocation location) {
        models.computeIfAbsent(location, LoadedModel::new);
    }

    // Forge: getModel (the missing model when the location was never loaded)
    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missing);
    }
}
