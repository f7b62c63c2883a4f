/*
 * Keeps players out of dimensions that CalnotiaRPGAPI says they may not enter yet, by cancelling
 * the travel event for each refused player. A red message shows the dimension name, the required
 * level and the player's level. The messages are throttled per player through a shared map of the
 * last time a message was sent, and logout clears that player's entry.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DimensionLevelRequirementHandler {
    /**
     * A player refused at time 100 gets no new message until time 140.
     */
    private static final int MESSAGE_COOLDOWN_TICKS = 40;
    private static final Map<UUID, Long> LAST_MESSAGE = new HashMap<>();

    private DimensionLevelRequirementHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        // Non-player entities travel without any level check.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        String dimensionId = event.getDimension().m_135782_().toString();
        if (CalnotiaRPGAPI.canEnterDimension(player, dimensionId)) {
            return;
        }

        // Travel is cancelled before the throttle check, so it stays blocked even when no message
        // is sent.
        event.setCanceled(true);

        long now = player.m_284548_().m_46467_();
        Long last = LAST_MESSAGE.get(player.m_20148_());
        if (last != null && now - last < MESSAGE_COOLDOWN_TICKS) {
            return;
        }
        // The time is recorded only when a message is actually sent.
        LAST_MESSAGE.put(player.m_20148_(), now);

        player.m_5661_(Component.m_237110_(
                "message.aylelrpgleveling.dimension_level_required",
                dimensionName(event.getDimension().m_135782_()),
                CalnotiaRPGAPI.getRequiredLevelForDimension(dimensionId),
                CalnotiaRPGAPI.getPlayerLevel(player)
        ).m_130940_(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_MESSAGE.remove(event.getEntity().m_20148_());
    }

    private static Component dimensionName(ResourceLocation id) {
        // The key joins the id's two parts after the mod's dimension prefix, and the full id
        // string is passed alongside it.
        return Component.m_264568_("aylelrpgleveling.dimension." + id.m_135827_() + "." + id.m_135815_(), id.toString());
    }
}
