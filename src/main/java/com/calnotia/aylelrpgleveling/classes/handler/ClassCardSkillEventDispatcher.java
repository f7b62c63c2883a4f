/*
 * Routes server-side block right-clicks and entity interactions to the passive skills of the card
 * a player has equipped. Each handler drops non-server players, then passes the event and its
 * concrete class to one shared dispatch method. That method reads the equipped card from the
 * player's RPG data capability, finds its registered definition and tier, and calls onEvent on
 * each passive skill whose trigger type matches and whose required tier is met.
 */
package com.calnotia.aylelrpgleveling.classes.handler;

import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.classes.api.IPassiveSkill;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Central dispatcher for passive skill triggers on player interaction events.
 *
 * <p>The dispatcher reads the player's currently equipped card, finds the
 * {@link IPassiveSkill}s unlocked at its tier whose trigger event matches,
 * and forwards the event to them.</p>
 */
@Mod.EventBusSubscriber
public class ClassCardSkillEventDispatcher {

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only a ServerPlayer goes on, so skills never run for a client-side entity.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        dispatchToPassiveSkills(event, sp, PlayerInteractEvent.RightClickBlock.class);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        dispatchToPassiveSkills(event, sp, PlayerInteractEvent.EntityInteract.class);
    }

    private static void dispatchToPassiveSkills(Event event,
                                                ServerPlayer player,
                                                Class<? extends Event> eventClass) {
        // Nothing runs if the player lacks the RPG data capability.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            ItemStack equipped = data.getEquippedCardStack();
            if (equipped.m_41619_()) return;

            Item item = equipped.m_41720_();
            if (!(item instanceof ClassCardItem cardItem)) return;

            IClassCard classCard = ClassCardRegistry.get(cardItem.getCardId());
            if (classCard == null) return;

            int tier = ClassCardItem.getCardLevel(equipped);
            List<IClassSkill> skills = classCard.getSkillsForTier(tier);
            for (IClassSkill skill : skills) {
                if (!(skill instanceof IPassiveSkill passive)) continue;
                // isAssignableFrom lets a skill subscribe to a supertype, so a skill triggered by
                // PlayerInteractEvent receives both RightClickBlock and EntityInteract.
                if (!passive.getTriggerEventClass().isAssignableFrom(eventClass)) continue;
                // The tier is checked again whatever getSkillsForTier returned, so a skill needing
                // tier 3 is skipped on a tier 2 card.
                if (skill.getRequiredTier() > tier) continue;
                passive.onEvent(event, player, data, tier);
            }
        });
    }
}
