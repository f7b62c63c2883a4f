/*
 * Drinkable potion that, when drinking ends on the server, zeroes the spent major stats of the
 * player's active class and the global spent stats. It then reapplies attribute modifiers and
 * syncs class progression and general player data to that client. Use only starts the drink
 * animation. The work happens in the finish-using callback after the use duration. The potion is
 * consumed unless the player is in creative mode, and it is also consumed when the player has no
 * active class and nothing was reset.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataImpl;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerXPCurveCalculator;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class RespecPotionItem extends Item implements TooltipStyle.RarityStyledItem {
    private static final TooltipStyle.Rarity RARITY = TooltipStyle.Rarity.LEGENDAIRE;
    private static final String TRANSLATION_BASE = "item.aylelrpgleveling.respec_potion";
    private static final String TOOLTIP_BASE = "item.aylelrpgleveling.respec_potion.tooltip";

    public RespecPotionItem() {
        // Potions stack up to 16 per slot.
        super(new Item.Properties().m_41487_(16));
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
    public int m_8105_(ItemStack stack) {
        // Use duration in ticks; the finish callback below runs only once it runs out.
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK; // Animation de boisson
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Joue l'animation de boisson
        player.m_6672_(hand);
        // Starting to use the item is all this does; the effect is deferred until drinking
        // completes.
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity livingEntity) {
        // The client only plays the animation, so the capability data is changed on the server
        // alone.
        if (level.m_5776_()) return stack; // Côté client, ne rien faire

        if (livingEntity instanceof ServerPlayer serverPlayer) {
            // If the player has no RPG data capability, the lambda does not run, but the potion is
            // still consumed below.
            serverPlayer.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
                String classId = data.getActiveClassId();
                // With no active class there is no per-class stat to reset, so nothing changes, no
                // sound plays and nothing is synced.
                if (classId == null || classId.isEmpty()) {
                    return;
                }

                // Reset both class stats and global stats
                for (MajorStatType t : MajorStatType.values()) {
                    data.setClassSpentStat(classId, t, 0);
                    data.setSpentStat(t, 0);
                }

                // Effet sonore
                level.m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                    SoundEvents.f_11769_, SoundSource.PLAYERS, 1.0F, 1.0F);

                // Runs after the reset so that the player's attribute modifiers match the zeroed
                // spent stats.
                PlayerStatPointSpender.applyAttributeModifiers(serverPlayer, data);

                // Sync updated player data to client
                if (data instanceof PlayerRPGDataImpl impl) {
                    CalnotiaRPGNetworkChannel.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncClassProgression(
                            impl.getActiveClassId(),
                            impl.getClassLevelsMap(),
                            impl.getClassXPMapRaw(),
                            impl.getClassAvailablePointsMap(),
                            impl.getClassSpentStatsMap()
                        )
                    );

                    // Snapshot of every global spent stat, all 0 after the loop above, for the
                    // player data packet.
                    java.util.EnumMap<com.calnotia.aylelrpgleveling.api.type.MajorStatType, Integer> majorStatsMap = new java.util.EnumMap<>(com.calnotia.aylelrpgleveling.api.type.MajorStatType.class);
                    for (com.calnotia.aylelrpgleveling.api.type.MajorStatType t : com.calnotia.aylelrpgleveling.api.type.MajorStatType.values()) {
                        majorStatsMap.put(t, Integer.valueOf(impl.getSpentStat(t)));
                    }
                    CalnotiaRPGNetworkChannel.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new PacketServerToClientSyncPlayerData(
                            impl.getLevel(),
                            impl.getCurrentXP(),
                            PlayerXPCurveCalculator.getXPRequiredForNextLevel(impl.getLevel()),
                            impl.getAvailableStatPoints(),
                            majorStatsMap,
                            impl.getTotalSoulsCollected(),
                            impl.getSoulHarvestThreshold(),
                            impl.getPickpocketSuccessNpc(),
                            impl.getPickpocketSuccessPlayer(),
                            PacketServerToClientSyncPlayerData.captureSoulBonus(impl),
                            impl.getSoulHarvestTiersEarned(),
                            impl.getSoulsSinceLastTier(),
                            PacketServerToClientSyncPlayerData.captureExternalMajorBonus(impl),
                            PacketServerToClientSyncPlayerData.captureExternalDerivedPercent(impl)
                        )
                    );
                }
            });

            // Consommer la potion
            if (!serverPlayer.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }

            return stack;
        }

        // Entities that are not server players finish drinking with nothing changed and nothing
        // consumed.
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        List<Component> rpLines = List.of(
            net.minecraft.network.chat.Component.m_237115_(TOOLTIP_BASE + ".rp.1"),
            net.minecraft.network.chat.Component.m_237115_(TOOLTIP_BASE + ".rp.2")
        );
        List<Component> effectLines = List.of(
            net.minecraft.network.chat.Component.m_237115_(TOOLTIP_BASE + ".effect.1"),
            net.minecraft.network.chat.Component.m_237115_(TOOLTIP_BASE + ".effect.2")
        );
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(), rpLines, effectLines);
        super.m_7373_(stack, level, tooltip, flag);
    }
}
