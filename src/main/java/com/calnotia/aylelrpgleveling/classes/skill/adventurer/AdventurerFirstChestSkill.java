package com.calnotia.aylelrpgleveling.classes.skill.adventurer;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.classes.config.AdventurerConfigLoader;
import com.calnotia.aylelrpgleveling.classes.tier.AdventurerSkillTierTable;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerRPGLevelManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Adventurer passive.
 *
 * On right-clicking a container that still has a loot table, grants the player XP
 * equivalent to the zone level at the container's distance from the world origin,
 * capped relative to the player's own level. A container can only grant its reward
 * once per player (tracked as BlockPos.asLong()).
 */
public class AdventurerFirstChestSkill implements IPassiveSkill {

    public static final String ID = "adventurer.first_chest";
    private static final String NAME = "skill.aylelrpgleveling.adventurer.first_chest.name";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getNameKey() {
        return NAME;
    }

    @Override
    public int getRequiredTier() {
        return AdventurerSkillTierTable.INSTANCE.getUnlockTier(ID);
    }

    @Override
    public List<Component> getDescription(int cardTier, PlayerRPGData data) {
        return List.of(
                Component.m_237115_("skill.aylelrpgleveling.adventurer.first_chest.desc.1"),
                Component.m_237115_("skill.aylelrpgleveling.adventurer.first_chest.desc.2"),
                Component.m_237115_("skill.aylelrpgleveling.adventurer.first_chest.desc.3")
        );
    }

    @Override
    public Class<? extends Event> getTriggerEventClass() {
        return PlayerInteractEvent.RightClickBlock.class;
    }

    @Override
    public int getSkillLevel(int cardTier) {
        return AdventurerSkillTierTable.INSTANCE.getSkillLevel(ID, cardTier);
    }

    @Override
    public void onEvent(Event event, ServerPlayer player, PlayerRPGData data, int cardTier) {
        if (!(event instanceof PlayerInteractEvent.RightClickBlock e)) return;
        BlockPos pos = e.getPos();
        BlockEntity be = player.m_9236_().m_7702_(pos);
        if (!(be instanceof RandomizableContainerBlockEntity chest)) return;
        // Only containers that still hold a "LootTable" tag count.
        if (!chest.m_187482_().m_128441_("LootTable")) return;
        long packed = pos.m_121878_();
        // The key is the packed position alone.
        if (data.hasOpenedContainer(packed)) return;
        // The container is marked before any XP is granted, so repeat clicks or a failure later on
        // never grant twice.
        data.markContainerOpened(packed);

        // Horizontal distance from the origin, ignoring height. Example: x=300, z=400 gives 500.
        double distance = Math.sqrt(pos.m_123341_() * (double) pos.m_123341_() + pos.m_123343_() * (double) pos.m_123343_());
        int levelEquivalent = MobScalingConfigLoader.getLevelForDistance(distance);
        // Cap the zone-band level at a maximum number of levels above the player's own
        // level, so chests in far zones can't grant out-of-reach XP.
        int maxLevel = Math.max(1, data.getLevel() + AdventurerConfigLoader.getChestLevelCapAbovePlayer());
        levelEquivalent = Math.min(levelEquivalent, maxLevel);

        int skillLevel = getSkillLevel(cardTier);
        double chestMultiplier = AdventurerConfigLoader.getChestXpMultiplier(skillLevel);
        // The XP for the capped level is scaled by the skill-level multiplier and rounded to a
        // whole amount.
        long xpAdded = Math.round(MobScalingConfigLoader.getXpReward(levelEquivalent) * chestMultiplier);
        PlayerRPGLevelManager.addXP(player, xpAdded);

        player.m_213846_(Component.m_237110_(
                "skill.aylelrpgleveling.adventurer.first_chest.message", new Object[]{xpAdded, (int) distance}));
    }
}
