// Stand-in for Minecraft's MobEffect: only the members this mod calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    // Registry path of a vanilla effect (set by MobEffects); mod effects are named by their registry.
    String vanillaName;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    // addAttributeModifier
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect modifier", amount, operation));
        return this;
    }

    // getCategory
    public MobEffectCategory m_19483_() {
        return category;
    }

    // getAttributeModifiers
    public Map<Attribute, AttributeModifier> m_19485_() {
        return Collections.unmodifiableMap(attributeModifiers);
    }

    // isDurationEffectTick: whether applyEffectTick runs this tick
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    // applyEffectTick
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    // getAttributeModifierValue: the modifier's amount once per level
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }

    // isInstantenous
    public boolean m_8093_() {
        return false;
    }

    // Forge: the items that cure this effect. No item this game models cures an effect.
    public List<ItemStack> getCurativeItems() {
        return new ArrayList<>();
    }

    String descriptionId() {
        if (descriptionId == null) {
            if (vanillaName != null) {
                descriptionId = "effect.minecraft." + vanillaName;
            } else {
                ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(this);
                if (key == null) return "effect.unregistered";
                descriptionId = "effect." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
            }
        }
        return descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId() + "#" + Integer.toHexString(color);
    }
}
