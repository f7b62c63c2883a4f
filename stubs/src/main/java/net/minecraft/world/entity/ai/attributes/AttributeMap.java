// Stand-in for Minecraft's AttributeMap (returned by LivingEntity.getAttributes): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onChange;

    public AttributeMap(AttributeSupplier supplier, Consumer<Attribute> onChange) {
        this.supplier = supplier;
        this.onChange = instance -> {
            if (onChange != null) onChange.accept(instance.attribute());
        };
    }

    // getInstance: created on first use from the supplier's base value; null if the entity has no such attribute.
    public AttributeInstance m_22146_(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null && supplier != null && supplier.m_22258_(attribute)) {
            instance = new AttributeInstance(attribute, supplier.m_22253_(attribute), onChange);
            instances.put(attribute, instance);
        }
        return instance;
    }
}
