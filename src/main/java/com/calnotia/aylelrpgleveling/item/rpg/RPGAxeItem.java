/*
 * Axe tied to a config sheet through itemConfigId, which RPGItemClassifier.getNominativeConfigId
 * returns for it instead of the registry id. The name and tooltip come from RPGItemTooltipHelper,
 * and max damage comes from the stack's rolled durability, with the Tier default as fallback. It
 * reports no attribute modifiers, so RPGItemClassifier reads zero raw attack damage and no
 * attack-damage attribute for it. As a result isWeapon returns false and getWeaponScore returns 0.
 */
package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class RPGAxeItem extends AxeItem implements TooltipStyle.RarityStyledItem, RPGConfiguredItem {

    private final String itemConfigId;

    public RPGAxeItem(Tier tier, String itemConfigId) {
        super(tier, 2.0f, -3.2f, new Item.Properties().m_41487_(1));
        this.itemConfigId = itemConfigId;
    }

    @Override
    public String getItemConfigId() {
        return this.itemConfigId;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        // Fixed for every stack, whatever its rolled values.
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return RPGItemTooltipHelper.buildName(this.m_5524_(), stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The RPG lines are added first, ahead of the parent's lines in the list.
        RPGItemTooltipHelper.appendRPGTooltip(stack, tooltip);
        super.m_7373_(stack, level, tooltip, flag);
    }

    /** Aucun modificateur d'attribut vanilla, quel que soit le slot. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // The same empty map is returned for MAINHAND and for every other slot, so this method
        // does not report the 2.0f and -3.2f given to the parent.
        return ImmutableMultimap.of();
    }

    /** Durabilité rollée si présente, sinon défaut vanilla du Tier. */
    @Override
    public int getMaxDamage(ItemStack stack) {
        int rolled = RPGItemNBTHelper.getRolledDurability(stack);
        // A roll of 0 or less counts as absent: a stack rolled at 900 reports 900, and an unrolled
        // stack reports the Tier value.
        return rolled > 0 ? rolled : super.getMaxDamage(stack);
    }

}
