package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Pièce d'armure en cuir RPG, teignable via {@link DyeableLeatherItem}.
 *
 * <p><b>Rareté BASIQUE uniquement.</b> Seul le {@code type}
 * ({@code HELMET}/{@code CHESTPLATE}/{@code LEGGINGS}/{@code BOOTS}) varie ; le
 * material est figé à {@code ArmorMaterials.LEATHER} via
 * {@link RPGArmorMaterialProxy}, et la rareté est figée à
 * {@link TooltipStyle.Rarity#BASIQUE}.
 */
public class RPGLeatherArmorItem extends ArmorItem
        implements TooltipStyle.RarityStyledItem, DyeableLeatherItem, RPGConfiguredItem {

    private final String itemConfigId;

    public RPGLeatherArmorItem(ArmorItem.Type type, String itemConfigId) {
        // The material is always leather, passed through the proxy, whatever the config id.
        super(new RPGArmorMaterialProxy(ArmorMaterials.LEATHER), type, new Item.Properties().m_41487_(1));
        this.itemConfigId = itemConfigId;
    }

    @Override
    public String getItemConfigId() { return itemConfigId; }

    /**
     * This fixed value is separate from the displayed name, which uses the rarity rolled on the
     * stack.
     */
    @Override
    public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.BASIQUE; }

    @Override
    public Component m_7626_(ItemStack stack) {
        return RPGItemTooltipHelper.buildName(this.m_5524_(), stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // RPG lines come first; whatever the parent adds appears after them.
        RPGItemTooltipHelper.appendRPGTooltip(stack, tooltip);
        super.m_7373_(stack, level, tooltip, flag);
    }

    /** Durabilité rollée si présente sur l'item, sinon valeur par défaut. */
    @Override
    public int getMaxDamage(ItemStack stack) {
        // A rolled value of zero or less counts as none and falls back to the parent's durability.
        int rolled = RPGItemNBTHelper.getRolledDurability(stack);
        return rolled > 0 ? rolled : super.getMaxDamage(stack);
    }
}
