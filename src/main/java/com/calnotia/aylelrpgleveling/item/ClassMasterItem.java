/*
 * Defines a LEGENDAIRE item that spawns a ClassMasterEntity when used on a block. Its name and
 * tooltip are built from translation keys by TooltipStyle. Using it on a block does nothing when
 * level.f_46443_ is set. Otherwise it picks the cell beside the clicked block and creates the
 * entity from ModEntities.CLASS_MASTER. It places the entity there, records the player as owner,
 * runs m_6518_, adds the entity to the level, and then takes one item from the stack.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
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

public class ClassMasterItem extends Item implements TooltipStyle.RarityStyledItem {

    private static final TooltipStyle.Rarity RARITY = TooltipStyle.Rarity.LEGENDAIRE;
    private static final String TRANSLATION_BASE = "item.aylelrpgleveling.class_master";
    private static final String TOOLTIP_BASE = "item.aylelrpgleveling.class_master.tooltip";

    public ClassMasterItem() {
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
        // Keys expand like "item.aylelrpgleveling.class_master.tooltip.rp.1"; the effect lines
        // follow the same pattern.
        List<Component> rpLines = List.of(
                Component.m_237115_(TOOLTIP_BASE + ".rp.1"),
                Component.m_237115_(TOOLTIP_BASE + ".rp.2")
        );
        List<Component> effectLines = List.of(
                Component.m_237115_(TOOLTIP_BASE + ".effect.1"),
                Component.m_237115_(TOOLTIP_BASE + ".effect.2")
        );
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(), rpLines, effectLines);
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // When f_46443_ is true, the method returns SUCCESS at once, creating nothing and leaving
        // the stack untouched.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // The target cell is the clicked position moved by m_43719_. If m_46859_ rejects it, the
        // use fails before any entity exists, so nothing is spent.
        BlockPos spawnPos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        if (!level.m_46859_(spawnPos)) {
            return InteractionResult.FAIL;
        }

        ClassMasterEntity entity = ModEntities.CLASS_MASTER.get().m_20615_(level);
        // A null from m_20615_ also fails without consuming the item.
        if (entity == null) {
            return InteractionResult.FAIL;
        }

        // The player may be null, so both the owner assignment and the item removal are guarded.
        Player player = ctx.m_43723_();
        Vec3 pos = Vec3.m_82539_(spawnPos);
        // Rotation is fixed at zero, whatever the player's facing.
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0 /* yaw */, 0 /* pitch */);
        if (player != null) {
            entity.setOwner(player.m_20148_(), player.m_7755_().getString());
        }
        // This line is only reached when f_46443_ was false, which is where the level is cast to
        // ServerLevelAccessor. m_6518_ runs before m_7967_ adds the entity.
        entity.m_6518_((ServerLevelAccessor) level, level.m_6436_(spawnPos), MobSpawnType.MOB_SUMMONED, null, null);
        level.m_7967_(entity);

        // With no player, or when m_7500_() is true, the stack keeps its item.
        if (player != null && !player.m_7500_()) {
            ctx.m_43722_().m_41774_(1);
        }

        // CONSUME is returned for every completed spawn, even when no item was removed.
        return InteractionResult.CONSUME;
    }
}
