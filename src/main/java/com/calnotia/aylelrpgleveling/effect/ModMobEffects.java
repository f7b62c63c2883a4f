/*
 * Declares the mod's custom mob effects on one DeferredRegister. Each RegistryObject holds a
 * supplier that builds its effect only when the register creates entries. Four entries are
 * anonymous subclasses whose getCurativeItems returns a new empty list, so no curative item is
 * listed for them. The others use dedicated classes or RPGStatBonusMobEffect with a category and
 * colour.
 */
package com.calnotia.aylelrpgleveling.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMobEffects {

    /**
     * The namespace string prefixes every registry name below, so "fear" is registered as
     * aylelrpgleveling:fear. It must stay identical wherever these ids are looked up.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "aylelrpgleveling");

    /**
     * PHYSICAL_RESISTANCE and MAGIC_RESISTANCE are built from the same class and differ here only
     * in registry name and colour.
     */
    public static final RegistryObject<MobEffect> PHYSICAL_RESISTANCE = MOB_EFFECTS.register("physical_resistance",
            () -> new RPGStatBonusMobEffect(MobEffectCategory.BENEFICIAL, 0xB0622A));

    public static final RegistryObject<MobEffect> MAGIC_RESISTANCE = MOB_EFFECTS.register("magic_resistance",
            () -> new RPGStatBonusMobEffect(MobEffectCategory.BENEFICIAL, 0x4E46C8));

    /** Debuff Fear — le mob fuit. */
    public static final RegistryObject<MobEffect> FEAR = MOB_EFFECTS.register("fear",
            FearMobEffect::new);

    public static final RegistryObject<MobEffect> CHARM = MOB_EFFECTS.register("charm",
            CharmMobEffect::new);

    public static final RegistryObject<MobEffect> FROST_CHILL = MOB_EFFECTS.register("frost_chill",
            FrostChillMobEffect::new);

    public static final RegistryObject<MobEffect> FROZEN = MOB_EFFECTS.register("frozen",
            FrozenMobEffect::new);

    // Aucun remède vanilla : le lait ne retire pas cet effet.
    public static final RegistryObject<MobEffect> POISON = MOB_EFFECTS.register("poison",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x4E9A1E) {
                @Override
                public List<ItemStack> getCurativeItems() {
                    return new ArrayList<>();
                }
            });

    /**
     * SURVIVAL_PARRY and CHEVALIER_BANNER use the same empty-curative-list pattern as POISON, but
     * they are registered as beneficial.
     */
    public static final RegistryObject<MobEffect> SURVIVAL_PARRY = MOB_EFFECTS.register("survival_parry",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x7FA4FF) {
                @Override
                public List<ItemStack> getCurativeItems() {
                    return new ArrayList<>();
                }
            });

    public static final RegistryObject<MobEffect> CHEVALIER_BANNER = MOB_EFFECTS.register("chevalier_banner",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F3FA8) {
                @Override
                public List<ItemStack> getCurativeItems() {
                    return new ArrayList<>();
                }
            });

    /**
     * ARMOR_BREAK does not override getCurativeItems here, so it keeps whatever list
     * RPGStatBonusMobEffect provides.
     */
    public static final RegistryObject<MobEffect> ARMOR_BREAK = MOB_EFFECTS.register("armor_break",
            () -> new RPGStatBonusMobEffect(MobEffectCategory.HARMFUL, 0x8C94A3));

    /**
     * DRAWN_BLADE subclasses RPGStatBonusMobEffect to empty its curative list and then chains
     * m_19472_ on the new instance. Because that call returns a MobEffect, the supplier can yield
     * it directly. The added modifier is 0.01 MULTIPLY_TOTAL on Attributes.f_22283_.
     */
    public static final RegistryObject<MobEffect> DRAWN_BLADE = MOB_EFFECTS.register("drawn_blade",
            () -> new RPGStatBonusMobEffect(MobEffectCategory.BENEFICIAL, 0x3F6FE0) {
                @Override
                public List<ItemStack> getCurativeItems() {
                    return new ArrayList<>();
                }
            }.m_19472_(Attributes.f_22283_, "5b8e2f41-9c3d-4a76-b1e0-6d2f8a4c9e17",
                    0.01D, AttributeModifier.Operation.MULTIPLY_TOTAL));

    /** Mage de Neige : stacks de slow (amplifier 0-indexé). */
    public static final RegistryObject<MobEffect> SNOW_CHILL = MOB_EFFECTS.register("snow_chill",
            SnowChillMobEffect::new);

    /** Mage de Neige : cible enfouie dans la neige. */
    public static final RegistryObject<MobEffect> SNOW_BURIED = MOB_EFFECTS.register("snow_buried",
            SnowBuriedMobEffect::new);

    /**
     * No instances are made. Every field is static and is registered on MOB_EFFECTS when the class
     * initialises.
     */
    private ModMobEffects() {
    }
}
