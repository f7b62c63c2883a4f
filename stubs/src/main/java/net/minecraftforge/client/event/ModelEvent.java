// Stand-in for Forge's ModelEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
        private final ModelManager models;

        public RegisterAdditional(ModelManager models) {
            this.models = models;
        }

        /**
         * Hands the model straight to the manager here, while Forge's event only adds it to a set
         * for the later model loading.
         */
        public void register(ResourceLocation model) {
            models.load(model);
        }
    }
}
