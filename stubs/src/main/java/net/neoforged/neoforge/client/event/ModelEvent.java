// Stand-in for NeoForge's ModelEvent: extra standalone models to bake, and the baked model map to modify.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event implements IModBusEvent {
    public static class RegisterAdditional extends ModelEvent {
        private final ModelManager manager;

        public RegisterAdditional(ModelManager manager) {
            this.manager = manager;
        }

        public void register(ModelResourceLocation model) {
            manager.registerAdditional(model);
        }
    }

    /**
     * Only the model map is exposed; NeoForge's event also gives the model bakery and texture
     * getter.
     */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
