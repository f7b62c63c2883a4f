// Stand-in for Minecraft's AttributeInstance: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Consumer<AttributeInstance> onChange;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new LinkedHashSet<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue, Consumer<AttributeInstance> onChange) {
        this.attribute = attribute;
        this.baseValue = baseValue;
        this.onChange = onChange;
    }

    Attribute attribute() {
        return attribute;
    }

    // setBaseValue
    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        changed();
    }

    // getModifier
    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    // getBaseValue
    public double m_22115_() {
        return baseValue;
    }

    // addPermanentModifier
    public void m_22118_(AttributeModifier modifier) {
        add(modifier);
        permanent.add(modifier.m_22209_());
    }

    // removeModifier(UUID)
    public void m_22120_(UUID id) {
        permanent.remove(id);
        if (modifiers.remove(id) != null) changed();
    }

    // getModifiers
    public Set<AttributeModifier> m_22122_() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(modifiers.values()));
    }

    // addTransientModifier
    public void m_22125_(AttributeModifier modifier) {
        add(modifier);
    }

    // getValue: base plus additions, then the base multipliers, then the total multipliers.
    public double m_22135_() {
        // Worked out afresh on every call, where Minecraft caches the value and recomputes it only
        // after a change. Example: base 20 with +4 addition, 0.5 base multiplier and 0.1 total
        // multiplier gives 24 + 24 × 0.5 = 36, then 36 × 1.1 = 39.6.
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        }
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.m_22218_();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0D + m.m_22218_();
        }
        return attribute.sanitize(value);
    }

    private void add(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.m_22209_())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.m_22209_(), modifier);
        changed();
    }

    private void changed() {
        if (onChange != null) onChange.accept(this);
    }
}
