/*
 * Defines a RARE item whose display name and tooltip are both built by TooltipStyle helpers from
 * translation keys. The name is m_5524_() styled with getRarity(). The tooltip gets two rp lines
 * and two effect lines keyed under TOOLTIP_BASE before the superclass adds its own.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ClassChangeScrollItem extends Item implements TooltipStyle.RarityStyledItem {

    private static final TooltipStyle.Rarity RARITY = TooltipStyle.Rarity.RARE;
    private static final String TRANSLATION_BASE = "item.aylelrpgleveling.class_change_scroll";
    private static final String TOOLTIP_BASE = "item.aylelrpgleveling.class_change_scroll.tooltip";

    public ClassChangeScrollItem() {
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return RARITY;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The rarity comes from getRarity() rather than RARITY, so an override of getRarity
        // changes the name styling too.
        return TooltipStyle.buildTranslatedItemName(m_5524_(), getRarity());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Keys are TOOLTIP_BASE plus a suffix, e.g.
        // "item.aylelrpgleveling.class_change_scroll.tooltip.rp.1".
        List<Component> rpLines = List.of(
                Component.m_237115_(TOOLTIP_BASE + ".rp.1"),
                Component.m_237115_(TOOLTIP_BASE + ".rp.2")
        );
        List<Component> effectLines = List.of(
                Component.m_237115_(TOOLTIP_BASE + ".effect.1"),
                Component.m_237115_(TOOLTIP_BASE + ".effect.2")
        );
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(), rpLines, effectLines);
        // Runs after the TooltipStyle call, so whatever the superclass adds lands after the styled
        // block.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
