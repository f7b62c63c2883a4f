package com.calnotia.aylelrpgleveling.classes.handler;

import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.api.IActiveSkill;
import com.calnotia.aylelrpgleveling.combat.CharmEffectManager;
import com.calnotia.aylelrpgleveling.combat.FearEffectManager;
import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerResources;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-side manager for actively casted class skills.
 * Handles the cast timer, mana deduction, and callback dispatch.
 *
 * <p>Flow:
 * <ol>
 *   <li>{@link #tryStartCast} validates the request and deducts mana</li>
 *   <li>Each server tick → advances the cast timer</li>
 *   <li>When timer expires → calls {@link IActiveSkill#onCastComplete}</li>
 * </ol>
 */
@Mod.EventBusSubscriber
public class ActiveSkillCastManager {

    /**
     * Active casts, keyed by player UUID. A player has at most one entry, and castTicksRemaining
     * uses the same keys, so the two maps must be changed together.
     */
    private static final Map<UUID, IActiveSkill>  castingSkill = new HashMap<>();
    private static final Map<UUID, Integer>       castTicksRemaining = new HashMap<>();
    /**
     * Per-player, per-skill-id cooldowns in ticks. Entries are decremented to 0 but stay in the
     * map until onPlayerLogout.
     */
    private static final Map<UUID, Map<String, Integer>> cooldowns = new HashMap<>();

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Attempt to start casting the given skill for the player.
     * Checks:
     * <ul>
     *   <li>No cast already in progress</li>
     *   <li>Skill not on cooldown</li>
     *   <li>Player is not feared, charmed or frozen</li>
     *   <li>Player has enough mana</li>
     * </ul>
     *
     * @return true if the cast started successfully
     */
    public static boolean tryStartCast(ServerPlayer player, IActiveSkill skill) {
        UUID uuid = player.m_20148_();

        // Already casting something
        if (castingSkill.containsKey(uuid)) return false;

        // On cooldown
        if (getRemainingCooldown(uuid, skill.getId()) > 0) return false;

        // Status effects that block casting
        if (FearEffectManager.isFeared(player))       return false;
        if (CharmEffectManager.isCharmed(player))     return false;
        if (FrostEffectManager.isFrozen(player))      return false;

        // Mana check + deduction
        boolean[] started = {false};
        // A lambda can't assign a local variable, so the one-element array carries the result out.
        // If the capability is absent, started stays false and the cast is refused.
        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            if (data.getCurrentMana() < skill.getManaCost()) return;

            // Mana is spent when the cast starts, and cancelCast does not give it back.
            data.setCurrentMana(data.getCurrentMana() - skill.getManaCost());
            // The client is sent the new mana value right away so its display matches the
            // deduction.
            CalnotiaRPGNetworkChannel.CHANNEL.sendTo(
                    new PacketServerToClientSyncPlayerResources(
                            data.getCurrentMana(), data.getCurrentEndurance(),
                            PlayerResourceFullRestorer.maxMana(PlayerResourceFullRestorer.buildDerivedStats(player, data)),
                            PlayerResourceFullRestorer.maxEndurance(PlayerResourceFullRestorer.buildDerivedStats(player, data))),
                    player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            started[0] = true;
        });
        if (!started[0]) return false;

        // Start cast
        castingSkill.put(uuid, skill);
        // Example: a duration of 20 completes on the 20th END tick after the start. A duration of
        // 0 or 1 completes on the first.
        castTicksRemaining.put(uuid, skill.getCastDurationTicks());
        return true;
    }

    /**
     * Cancel the current cast without applying the effect or cooldown.
     */
    public static void cancelCast(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        castingSkill.remove(uuid);
        castTicksRemaining.remove(uuid);
    }

    public static boolean isCasting(ServerPlayer player) {
        return castingSkill.containsKey(player.m_20148_());
    }

    public static IActiveSkill getCastingSkill(ServerPlayer player) {
        return castingSkill.get(player.m_20148_());
    }

    public static int getCastTicksRemaining(ServerPlayer player) {
        return castTicksRemaining.getOrDefault(player.m_20148_(), 0);
    }

    public static int getRemainingCooldown(UUID uuid, String skillId) {
        return cooldowns.getOrDefault(uuid, Map.of()).getOrDefault(skillId, 0);
    }

    // ── Tick logic ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases. Counting only END makes each timer
        // drop once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Advance cast timers
        for (UUID uuid : castingSkill.keySet().toArray(new UUID[0])) {
            int remaining = castTicksRemaining.getOrDefault(uuid, 0) - 1;

            if (remaining <= 0) {
                // Cast complete
                IActiveSkill skill = castingSkill.remove(uuid);
                castTicksRemaining.remove(uuid);
                ServerPlayer player = findPlayer(uuid);
                // If the player isn't found, the cast still ends, but onCastComplete is not called
                // and no cooldown is set.
                if (player != null) {
                    skill.onCastComplete(player);
                    cooldowns
                            .computeIfAbsent(uuid, k -> new HashMap<>())
                            .put(skill.getId(), skill.getCooldownTicks());
                }
            } else {
                castTicksRemaining.put(uuid, remaining);
            }
        }

        // Advance cooldowns
        for (Map<String, Integer> playerCooldowns : cooldowns.values()) {
            // This runs after cast completion in the same tick. A new cooldown of 100 therefore
            // reads 99 by the end of this tick.
            playerCooldowns.replaceAll((id, ticks) -> Math.max(0, ticks - 1));
        }
    }

    // ── Logout cleanup ────────────────────────────────────────────────────

    public static void onPlayerLogout(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        castingSkill.remove(uuid);
        castTicksRemaining.remove(uuid);
        cooldowns.remove(uuid);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static ServerPlayer findPlayer(UUID uuid) {
        for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().m_129785_()) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(uuid);
            if (p != null) return p;
        }
        // Returns null when no level yields the UUID.
        return null;
    }
}
