package com.calnotia.aylelrpgleveling.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side tracking of guaranteed-dodge windows per player. Grants extend an existing window
 * rather than stack; windows are dropped on logout and server stop.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class GuaranteedDodgeManager {
	private GuaranteedDodgeManager() {}

	private static final Map<UUID, Long> ACTIVE = new HashMap<>();

	/** Grants (or extends) a window ending {@code ticks} from now. No-ops on a non-positive count. */
	public static void grant(ServerPlayer player, int ticks) {
		if (player == null || ticks <= 0) return;
		final long end = player.m_9236_().m_46467_() + ticks;
		// Taking the max means a shorter grant never cuts a longer window short. A 100-tick grant
		// with 40 ticks left ends 100 ticks from now.
		ACTIVE.merge(player.m_20148_(), end, Math::max);
	}

	/** True while the player holds an unexpired grant; an expired entry is removed on the spot. */
	public static boolean isActive(LivingEntity entity) {
		// Only ServerPlayer entities can hold a window; everything else is always inactive.
		if (ACTIVE.isEmpty() || !(entity instanceof ServerPlayer player)) return false;
		final Long end = ACTIVE.get(player.m_20148_());
		if (end == null) return false;
		// The window is over on the tick equal to end.
		if (player.m_9236_().m_46467_() < end) return true;
		ACTIVE.remove(player.m_20148_());
		return false;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Without this, a later login with the same UUID could find a window that has not yet run
		// out.
		ACTIVE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE.clear();
	}
}
