/*
 * Placeable item that a player with permission level 2 uses on a block face to spawn a training
 * dummy entity next to that face. The dummy is turned toward the player, and one item is consumed
 * unless the player is in creative mode. Name and tooltip come from the shared rarity styling
 * helpers.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.entity.TrainingDummyEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Placeable training-target dummy. Admin-only. */
public class TrainingDummyItem extends Item implements TooltipStyle.RarityStyledItem {
    private static final TooltipStyle.Rarity RARITY = TooltipStyle.Rarity.RARE;
    private static final String TOOLTIP_BASE = "item.aylelrpgleveling.training_dummy.tooltip";

    public TrainingDummyItem() {
        super(new Properties().m_41487_(16));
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
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(),
            List.of(
                Component.m_237115_(TOOLTIP_BASE + ".rp.1"),
                Component.m_237115_(TOOLTIP_BASE + ".rp.2")
            ),
            List.of(
                Component.m_237115_(TOOLTIP_BASE + ".effect.1"),
                Component.m_237115_(TOOLTIP_BASE + ".effect.2"),
                Component.m_237115_(TOOLTIP_BASE + ".effect.3")
            ));
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // The client reports success without spawning anything; the server does the permission
        // check and the spawn.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        Player player = ctx.m_43723_();
        // A use with no player, or by a player without permission level 2, is refused; only a
        // present player gets the red message.
        if (player == null || !player.m_20310_(2)) {
            if (player != null) {
                player.m_5661_(Component.m_237115_("entity.aylelrpgleveling.training_dummy.admin_only")
                    .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // The dummy goes into the block next to the clicked face, e.g. on top of the block when
        // its top face is clicked.
        BlockPos spawnPos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        // Both the target block and the one above it must be empty, or the placement fails and no
        // item is used.
        if (!level.m_46859_(spawnPos) || !level.m_46859_(spawnPos.m_7494_())) {
            return InteractionResult.FAIL;
        }
        TrainingDummyEntity dummy = ModEntities.TRAINING_DUMMY.get().m_20615_(level);
        if (dummy == null) return InteractionResult.FAIL;
        // The entity is placed at the bottom centre of the target block.
        Vec3 pos = Vec3.m_82539_(spawnPos);
        // Snap the dummy to face the player in 45° steps.
        float yaw = Math.round((player.m_146908_() + 180.0F) / 45.0F) * 45.0F;
        dummy.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F);
        // Head and body rotation are set to the same yaw so they match the position rotation.
        dummy.m_5616_(yaw);
        dummy.m_5618_(yaw);
        level.m_7967_(dummy);
        if (!player.m_7500_()) {
            ctx.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}
