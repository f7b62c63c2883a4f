package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.WorldFeatConfigLoader;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * <b>Highest damage over a window</b> – tracks how much one player deals to a single RPG-leveled
 * mob inside a window that opens on the first hit and lasts the configured number of ticks.
 * <p>
 * Windows close on a timer, so this class also listens to the server tick.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HighestWindowDamageFeatHandler {

    /**
     * Translation key prefix; "new", "own" or "first" is appended to pick the message.
     */
    private static final String KEY = "chat.aylelrpgleveling.feat.highest_window_damage.";

    /**
     * One player's damage window.
     */
    private static final class DamageWindow {
        /** Whether a window is currently open. */
        boolean open;
        /** Server tick count at which the window closes. */
        int endTick;
        /** Length the window was opened with, for the "over N seconds" line. */
        int seconds;
        /**
         * Damage summed since the window opened; reset to 0 both on open and on close.
         */
        double total;
        /**
         * Active class captured when the window opened; never null.
         */
        String classId = "";
        /** The mob being hit; cleared when the window closes. */
        LivingEntity target;
    }

    /** Keyed by player UUID. */
    private static final Map<UUID, DamageWindow> WINDOWS = new HashMap<>();

    /**
     * How many windows are open right now. The tick handler skips its map walk while this is zero.
     */
    private static int openCount = 0;

    /**
     * Earliest tick at which an open window might close, or {@link Integer#MAX_VALUE} when
     * none is open.
     */
    private static int nextCloseTick = Integer.MAX_VALUE;

    // LOWEST, so that other handlers have adjusted the amount first.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) {
            return;
        }
        // Cancelled damage never lands, and a window is a measure of damage that landed.
        if (event.isCanceled()) {
            return;
        }
        if (!MobLevelOnSpawnHandler.isRpgScaledMob(victim)) {
            return;
        }
        MinecraftServer server = victim.m_20194_();
        if (server == null) {
            return;
        }

        ServerPlayer player = resolveCredited(event.getSource(), server);
        if (player == null) {
            return;
        }
        // Damage to a player's tamed mob does not count.
        if (HighestMobLevelFeatOnMobDeathHandler.isOwnedByPlayer(victim, server)) {
            return;
        }

        // Count only the health the hit can actually take.
        double dealt = Math.min(event.getAmount(), victim.m_21223_());
        // Example: a 10.0 hit on a mob with 4.0 left adds 4.0. The negated test also drops NaN and
        // zero.
        if (!(dealt > 0.0)) {
            return;
        }

        // A closed entry is reused, so each player has at most one object.
        DamageWindow window = WINDOWS.computeIfAbsent(player.m_20148_(), k -> new DamageWindow());
        int now = server.m_129921_();

        // An expired window is closed first, so a late hit opens a fresh window instead of
        // extending the old one.
        if (window.open && now >= window.endTick) {
            closeWindow(server, player.m_20148_(), window);
        }

        // While the current target is still alive, hits on other mobs are ignored; otherwise the
        // window closes and a new one opens on this mob.
        if (window.open && window.target != victim) {
            LivingEntity current = window.target;
            // If the previous target fails this check, the window closes early and restarts on
            // this mob without waiting for endTick.
            if (current != null && current.m_6084_() && !current.m_213877_()) {
                return;
            }
            closeWindow(server, player.m_20148_(), window);
        }

        if (!window.open) {
            int windowTicks = WorldFeatConfigLoader.getDamageWindowTicks();
            window.open = true;
            // Example: now 1000 with 100 configured ticks closes at 1100, and 100 / 20 gives 5
            // seconds; integer division turns 30 ticks into 1.
            window.endTick = now + windowTicks;
            window.seconds = windowTicks / 20; // for the "over N seconds" line
            window.total = 0.0;
            window.target = victim;
            PlayerRPGData data = player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
            // The class is captured once; changing class mid-window does not change what is
            // submitted.
            String classId = data == null ? null : data.getActiveClassId();
            window.classId = classId == null ? "" : classId;
            ++openCount;
            // This only ever lowers nextCloseTick; the tick pass recomputes the true minimum after
            // closing windows.
            if (window.endTick < nextCloseTick) {
                nextCloseTick = window.endTick;
            }
        }
        // Every hit on the target, including the opening one, adds here.
        window.total += dealt;
    }

    /**
     * Resolves the player credited with the damage: the direct attacker, the shooter behind a
     * projectile, or the summoner of a non-player attacker.
     */
    private static ServerPlayer resolveCredited(DamageSource source, MinecraftServer server) {
        Entity author = source.m_7639_();
        // A direct player author wins over the projectile and summoner checks.
        if (author instanceof ServerPlayer authorPlayer) {
            return authorPlayer;
        }
        if (source.m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer shooter) {
            return shooter;
        }
        // Player authors that are not a ServerPlayer are never looked up as summoned mobs.
        if (author != null && !(author instanceof Player)) {
            UUID summoner = CalnotiaRPGAPI.getSummonerUuid(author);
            if (summoner != null) {
                // A null result here makes the caller skip the hit.
                return server.m_6846_().m_11259_(summoner);
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // END phase only, so each tick runs one pass.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Fast path: no map walk while no window is open.
        if (openCount == 0) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            // No server: drop all windows.
            WINDOWS.clear();
            openCount = 0;
            nextCloseTick = Integer.MAX_VALUE;
            return;
        }
        int now = server.m_129921_();
        // No window can be due before nextCloseTick.
        if (now < nextCloseTick) {
            return;
        }
        // Close due windows and recompute the earliest pending close in the same pass.
        int next = Integer.MAX_VALUE;
        for (Map.Entry<UUID, DamageWindow> entry : WINDOWS.entrySet()) {
            DamageWindow window = entry.getValue();
            if (!window.open) {
                continue;
            }
            if (now >= window.endTick) {
                // closeWindow changes only the entry's fields, not the map, so it is allowed
                // during this iteration.
                closeWindow(server, entry.getKey(), window);
                continue;
            }
            if (window.endTick < next) {
                next = window.endTick;
            }
        }
        nextCloseTick = next;
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Close the window rather than discard it, so its total is still submitted.
        DamageWindow window = WINDOWS.remove(player.m_20148_());
        // The entry was removed first, so the tick pass cannot close this window a second time.
        if (window != null && window.open && player.m_20194_() != null) {
            closeWindow(player.m_20194_(), player.m_20148_(), window);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Open windows are submitted before the map is cleared.
        for (Map.Entry<UUID, DamageWindow> entry : WINDOWS.entrySet()) {
            if (entry.getValue().open) {
                closeWindow(server, entry.getKey(), entry.getValue());
            }
        }
        WINDOWS.clear();
        openCount = 0;
        nextCloseTick = Integer.MAX_VALUE;
    }

    private static void closeWindow(MinecraftServer server, UUID playerUuid, DamageWindow window) {
        window.open = false;
        // Clamped at zero, so an extra close cannot drive the count negative.
        openCount = Math.max(0, openCount - 1);
        double total = window.total;
        window.total = 0.0; // the closed object lives in the map until the player next deals damage
        LivingEntity target = window.target;
        window.target = null; // do not hold on to the mob after the window closes
        // All resets happen before this return, so a zero total still leaves the window ready for
        // reuse.
        if (!(total > 0.0)) {
            return;
        }

        WorldFeatSavedData registry = WorldFeatSavedData.get(server);
        // Cheap pre-screen before submitting to the saved data.
        if (!registry.wouldBeatPersonalBest("highest_window_damage", playerUuid, total)) {
            return;
        }
        // Without a target the entity id is submitted as "".
        WorldFeatSavedData.SubmitResult result = registry.submit("highest_window_damage", playerUuid,
                total, target != null ? MobLevelOnSpawnHandler.getEntityId(target) : "", window.classId,
                server.m_129783_().m_46467_());
        if (!result.isAnnounceable()) {
            return;
        }

        // The name is resolved from the UUID because a window can close on a tick or after logout,
        // with no player object at hand.
        Component name = Component.m_237113_(WorldFeatAnnouncer.resolvePlayerName(server, playerUuid));
        String totalText = String.format(Locale.ROOT, "%.1f", total);
        Component targetName = target != null ? target.m_6095_().m_20676_() : Component.m_237113_("?");
        Component body;
        if (result.outcome() == WorldFeatSavedData.SubmitOutcome.NEW_RECORD) {
            body = Component.m_237110_(KEY + "new", name, targetName, totalText, window.seconds,
                    WorldFeatAnnouncer.resolvePlayerName(server, result.previousHolder()));
        } else if (result.outcome() == WorldFeatSavedData.SubmitOutcome.OWN_RECORD_BEATEN) {
            body = Component.m_237110_(KEY + "own", name, targetName, totalText, window.seconds);
        } else {
            body = Component.m_237110_(KEY + "first", name, targetName, totalText, window.seconds);
        }
        WorldFeatAnnouncer.announce(server, "highest_window_damage", "world_feats", body);
    }

    private HighestWindowDamageFeatHandler() {
    }
}
