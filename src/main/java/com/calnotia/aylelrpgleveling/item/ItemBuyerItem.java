/*
 * Defines a LEGENDAIRE item that spawns an ItemBuyerEntity when used on a block. Its name and
 * tooltip are built by TooltipStyle from keys under TOOLTIP_BASE. The server-side use path runs in
 * a fixed order. It checks the adjacent cell, creates the entity from ModEntities.ITEM_BUYER, and
 * positions it. It then sets the player as owner, runs m_6518_, adds the entity with m_7967_, and
 * takes one item unless the player passes the m_7500_ check.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.entity.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public class ItemBuyerItem extends Item implements TooltipStyle.RarityStyledItem {

    private static final TooltipStyle.Rarity RARITY = TooltipStyle.Rarity.LEGENDAIRE;
    private static final String TRANSLATION_BASE = "item.aylelrpgleveling.item_buyer";
    private static final String TOOLTIP_BASE = "item.aylelrpgleveling.item_buyer.tooltip";

    public ItemBuyerItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return RARITY;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return TooltipStyle.buildTranslatedItemName(m_5524_(), getRarity());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Example key: "item.aylelrpgleveling.item_buyer.tooltip.rp.1"; there are two rp lines and
        // two effect lines.
        List<Component> rpLines = List.of(
                Component.m_237115_(TOOLTIP_BASE + ".rp.1"),
                Component.m_237115_(TOOLTIP_BASE + ".rp.2")
        );
        List<Component> effectLines = List.of(
                Component.m_237115_(TOOLTIP_BASE + ".effect.1"),
                Component.m_237115_(TOOLTIP_BASE + ".effect.2")
        );
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(), rpLines, effectLines);
        // Superclass tooltip lines are added after the styled block.
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // If f_46443_ is set, the method returns SUCCESS without spawning or consuming anything.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // The entity goes into the cell next to the clicked block in the m_43719_ direction. If
        // m_46859_ refuses that cell, the method returns FAIL before anything is created.
        BlockPos spawnPos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        if (!level.m_46859_(spawnPos)) {
            return InteractionResult.FAIL;
        }

        ItemBuyerEntity entity = ModEntities.ITEM_BUYER.get().m_20615_(level);
        // Creation can yield null, and that case fails with the item kept.
        if (entity == null) {
            return InteractionResult.FAIL;
        }

        Player player = ctx.m_43723_();
        Vec3 pos = Vec3.m_82539_(spawnPos);
        // Both angles are 0f, so the player's facing is ignored.
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0f, 0f);
        if (player != null) {
            // Ownership takes the player's m_20148_ value and the text of m_7755_. It is skipped
            // when the context has no player.
            entity.setOwner(player.m_20148_(), player.m_7755_().getString());
        }
        // The level is cast to ServerLevelAccessor only after the f_46443_ check has passed.
        // Initialisation with MOB_SUMMONED happens before the entity is added to the level.
        entity.m_6518_((ServerLevelAccessor) level, level.m_6436_(spawnPos), MobSpawnType.MOB_SUMMONED, null, null);
        level.m_7967_(entity);

        // A missing player or a true m_7500_() leaves the stack count unchanged.
        if (player != null && !player.m_7500_()) {
            ctx.m_43722_().m_41774_(1);
        }

        // CONSUME is returned whenever the entity was added, whether or not an item was taken.
        return InteractionResult.CONSUME;
    }
}
