// Stand-in for NeoForge's ModelData: an immutable map of model properties a block entity hands to its model.
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only get and a builder; NeoForge's ModelData also has has, derive and getProperties.
 */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder(new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> properties) {
            this.properties = properties;
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            if (!property.test(value)) throw new IllegalArgumentException("value " + value + " is invalid for this property");
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(java.util.Collections.unmodifiableMap(new HashMap<>(properties)));
        }
    }
}
