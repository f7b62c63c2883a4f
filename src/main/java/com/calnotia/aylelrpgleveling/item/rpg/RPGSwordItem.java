package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Épée RPG.
 *
 * <p>Hérite de {@link SwordItem} ; {@link #getAttributeModifiers} ignore les
 * modifiers du tier et retourne une map vide. Le tooltip RPG est ajouté via
 * {@link RPGItemTooltipHelper}.
 */
public class RPGSwordItem extends SwordItem implements TooltipStyle.RarityStyledItem, RPGConfiguredItem {

    private final String itemConfigId;

    public RPGSwordItem(Tier tier, String itemConfigId) {
        // The tier damage bonus of 0 and speed of -2.4 go to the parent, but getAttributeModifiers
        // below discards all modifiers anyway.
        super(tier, 0, -2.4f, new Item.Properties().m_41487_(1));
        this.itemConfigId = itemConfigId;
    }

    @Override
    public String getItemConfigId() { return itemConfigId; }

    /* ======================= Rareté & tooltip ======================= */

    @Override
    public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.BASIQUE; }

    @Override
    public Component m_7626_(ItemStack stack) {
        return RPGItemTooltipHelper.buildName(this.m_5524_(), stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // The RPG lines come before anything the parent adds.
        RPGItemTooltipHelper.appendRPGTooltip(stack, tooltip);
        super.m_7373_(stack, level, tooltip, flag);
    }

    /* ======================= Attributs d'attaque ======================= */

    /** Supprime tous les attribute modifiers du tier (dégâts, vitesse d'attaque). */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // The same empty map is returned for every slot and stack, including the main hand, so no
        // tier damage or speed modifiers are applied through this method.
        return ImmutableMultimap.of();
    }

    /* ======================= Durabilité ======================= */

    /** Durabilité rollée si présente sur l'item, sinon valeur par défaut. */
    @Override
    public int getMaxDamage(ItemStack stack) {
        // A rolled value of zero or less falls back to the tier's durability via the parent.
        int rolled = RPGItemNBTHelper.getRolledDurability(stack);
        return rolled > 0 ? rolled : super.getMaxDamage(stack);
    }
}
