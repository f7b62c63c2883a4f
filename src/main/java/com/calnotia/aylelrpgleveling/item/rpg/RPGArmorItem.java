/*
 * Armor piece tied to a config sheet through itemConfigId, which
 * RPGItemClassifier.getNominativeConfigId returns for it instead of the registry id. The parent
 * gets an RPGArmorMaterialProxy, which returns 0 from m_7366_ and m_6651_ and hands every other
 * call to the given material. The name and tooltip come from RPGItemTooltipHelper, and max damage
 * comes from the stack's rolled durability, with the parent as fallback.
 */
package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Armure RPG — hérite {@link ArmorItem}. Le matériau passé au parent est enveloppé
 * dans un {@link RPGArmorMaterialProxy} (défense et dureté vanilla à 0).
 */
public class RPGArmorItem extends ArmorItem implements TooltipStyle.RarityStyledItem, RPGConfiguredItem {

    private final String itemConfigId;

    public RPGArmorItem(ArmorMaterial material, ArmorItem.Type type, String itemConfigId) {
        super(new RPGArmorMaterialProxy(material), type, new Item.Properties().m_41487_(1));
        this.itemConfigId = itemConfigId;
    }

    @Override
    public String getItemConfigId() {
        return this.itemConfigId;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        // Fixed for every stack, so nothing stored on the stack changes the rarity.
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return RPGItemTooltipHelper.buildName(this.m_5524_(), stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The RPG lines are added first, so they come before the parent's lines in the list.
        RPGItemTooltipHelper.appendRPGTooltip(stack, tooltip);
        super.m_7373_(stack, level, tooltip, flag);
    }

    /** Durabilité rollée si présente, sinon défaut vanilla du type d'armure. */
    @Override
    public int getMaxDamage(ItemStack stack) {
        int rolled = RPGItemNBTHelper.getRolledDurability(stack);
        // A roll of 0 or less counts as no roll: 0 falls back to the parent's value, while 250 is
        // returned as is.
        return rolled > 0 ? rolled : super.getMaxDamage(stack);
    }
}
