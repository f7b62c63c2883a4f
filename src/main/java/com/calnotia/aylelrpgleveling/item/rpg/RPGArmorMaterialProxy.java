package com.calnotia.aylelrpgleveling.item.rpg;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Proxy fin autour d'un {@link ArmorMaterial} vanilla : la défense par type et la
 * dureté sont forcées à 0, tout le reste est délégué au matériau enveloppé.
 */
public class RPGArmorMaterialProxy implements ArmorMaterial {

    private final ArmorMaterial wrapped;

    public RPGArmorMaterialProxy(ArmorMaterial wrapped) {
        // There is no null check; with a null wrapped material every delegating method throws.
        this.wrapped = wrapped;
    }

    @Override public int m_266425_(ArmorItem.Type type) {
        return this.wrapped.m_266425_(type); }
    /**
     * Always 0 for every type, whatever the wrapped material returns.
     */
    @Override public int m_7366_(ArmorItem.Type type) { return 0; }
    @Override public int m_6646_() { return this.wrapped.m_6646_(); }
    @Override public SoundEvent m_7344_() { return this.wrapped.m_7344_(); }
    @Override public Ingredient m_6230_() { return this.wrapped.m_6230_(); }
    @Override public String m_6082_() { return this.wrapped.m_6082_(); }
    /**
     * Always 0. RPGItemClassifier.getArmorScore adds this value, so proxied armor gets nothing
     * from it.
     */
    @Override public float m_6651_() { return 0; }
    @Override public float m_6649_() { return this.wrapped.m_6649_(); }
}
