// Stand-in for Minecraft's AttributeSupplier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Collections.unmodifiableMap(new LinkedHashMap<>(baseValues));
    }

    Map<Attribute, Double> baseValues() {
        return baseValues;
    }

    // getBaseValue
    public double m_22253_(Attribute attribute) {
        Double value = baseValues.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return value;
    }

    // hasAttribute
    public boolean m_22258_(Attribute attribute) {
        return baseValues.containsKey(attribute);
    }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        public Builder() {
        }

        // build
        public AttributeSupplier m_22265_() {
            // This builder still accepts adds after building and they leave the built supplier
            // unchanged, while Minecraft's builder throws once built.
            return new AttributeSupplier(baseValues);
        }

        // add(Attribute, double)
        public Builder m_22268_(Attribute attribute, double value) {
            baseValues.put(attribute, value);
            return this;
        }
    }
}
