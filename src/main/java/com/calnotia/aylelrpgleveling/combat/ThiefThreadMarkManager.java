package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.VoleurConfigLoader;
import com.calnotia.aylelrpgleveling.classes.skill.voleur.VoleurInstinctDuTueurSkill;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientThiefThreadMarks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-authoritative state for the Thief's "Thread Mark" passive, and kill
 * notification for "Instinct du Tueur".
 *
 * Every marked target is registered here so kill detection ({@link #onLivingDeath})
 * can notify the thieves with a live streak on it.
 *
 * Thread Mark lifecycle, per target, per thief:
 *  1. {@link #addMark} — the thief hit the target. The mark counter goes up by one.
 *  2. When the counter reaches the configured marks-for-bleed count, a bleed is
 *     applied whose total damage comes from
 *     {@link RPGCombatHandler#computePowerBasedAlterationDamage} with the
 *     skill-scaled bleed percent, and the counter resets.
 *  3. The streak expires after the configured expire ticks without a hit on that target.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class ThiefThreadMarkManager {

    private ThiefThreadMarkManager() {}

    /** A thief's hit streak on one target. */
    private static final class Marks {
        /**
         * The thief is stored by UUID rather than by player object, so a streak still matches the
         * same thief after a relog or respawn.
         */
        final UUID thiefId;
        int count;
        /**
         * This starts at 0, so on a fresh Marks the expiry check below normally resets a count
         * that is already 0.
         */
        long lastTick;

        Marks(UUID thiefId) { this.thiefId = thiefId; }
    }

    /** target → its active per-thief mark streaks. Weak keys → no leaks. */
    private static final Map<LivingEntity, List<Marks>> MARKED = new WeakHashMap<>();

    /** Prune every CLEANUP_INTERVAL_TICKS. */
    private static final int CLEANUP_INTERVAL_TICKS = 200;

    /**
     * Credit one thread mark. Silently does nothing if the thief has no (or no
     * levelled) Thread Mark, or the target is invalid.
     *
     * @param hitDamage damage of the hit; nothing happens unless it is positive
     */
    public static void addMark(ServerPlayer thief, LivingEntity target, double hitDamage) {
        if (thief == null || target == null || target == thief) return;
        if (target.m_9236_().m_5776_() || !target.m_6084_()) return;
        // This check is written as !(x > 0) so that NaN is rejected along with zero and negative
        // values.
        if (!(hitDamage > 0)) return;

        int skillLevel = getSkillLevel(thief);
        if (skillLevel <= 0) return;

        long now = target.m_9236_().m_46467_();
        int expire = VoleurConfigLoader.getThreadMarkExpireTicks();
        // The list is sized for the common case of a single thief per target.
        List<Marks> list = MARKED.computeIfAbsent(target, t -> new ArrayList<>(1));

        Marks marks = null;
        for (Marks m : list) {
            if (m.thiefId.equals(thief.m_20148_())) { marks = m; break; }
        }
        if (marks == null) { marks = new Marks(thief.m_20148_()); list.add(marks); }

        // Streak expiry: too long since the last hit → start over.
        if (now - marks.lastTick > expire) marks.count = 0;
        marks.count++;
        marks.lastTick = now;

        int needed = VoleurConfigLoader.getThreadMarkMarksForBleed();
        // Because this uses >=, a configured count of 1 or less makes every hit apply a bleed.
        if (marks.count >= needed) {
            double pct = VoleurConfigLoader.getThreadMarkBleedPercent(skillLevel);
            double total = RPGCombatHandler.computePowerBasedAlterationDamage(thief, target, pct, false);
            BleedEffectManager.apply(thief, target, total,
                    VoleurConfigLoader.getThreadMarkBleedDurationTicks());
            // Only the count resets. lastTick stays fresh, so onLivingDeath still treats this
            // streak as live.
            marks.count = 0; // the mark is spent
            // A count of 0 with an expire of 0 tells the client to clear the mark display.
            send(thief, target, 0, 0);
        } else {
            send(thief, target, marks.count, expire);
        }
    }

    /** Current mark streak of the thief on this target (0 if none/expired). */
    public static int getMarks(ServerPlayer thief, LivingEntity target) {
        if (thief == null || target == null || MARKED.isEmpty()) return 0;
        List<Marks> list = MARKED.get(target);
        if (list == null) return 0;
        long now = target.m_9236_().m_46467_();
        for (Marks m : list) {
            if (m.thiefId.equals(thief.m_20148_())) {
                // An expired streak reads as 0 here but is not removed. Removal happens in
                // onServerTick.
                return (now - m.lastTick > VoleurConfigLoader.getThreadMarkExpireTicks()) ? 0 : m.count;
            }
        }
        return 0;
    }

    /** The player's equipped Thread Mark level, or 0. */
    private static int getSkillLevel(ServerPlayer player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).map(data -> {
            ItemStack card = data.getEquippedCardStack();
            return (card == null || card.m_41619_())
                    ? 0
                    : ClassCardItem.getSkillLevel(card, "voleur.thread_mark");
        }).orElse(0);
    }

    private static void send(ServerPlayer thief, LivingEntity target, int count, int expireTicks) {
        CalnotiaRPGNetworkChannel.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> thief),
                new PacketServerToClientThiefThreadMarks(target.m_19879_(), count, expireTicks));
    }

    /* ------------------------------------------------------------------ */
    /*  Lifecycle                                                         */
    /* ------------------------------------------------------------------ */

    /** Periodically drop expired Thread Mark streaks and dead/removed targets. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || MARKED.isEmpty()) return;
        // The sweep runs once every 200 server ticks. Between sweeps, stale streaks remain but are
        // treated as expired wherever they are read.
        if (event.getServer().m_129921_() % CLEANUP_INTERVAL_TICKS != 0) return;
        int expire = VoleurConfigLoader.getThreadMarkExpireTicks();
        Iterator<Map.Entry<LivingEntity, List<Marks>>> it = MARKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, List<Marks>> entry = it.next();
            LivingEntity target = entry.getKey();
            if (target == null || !target.m_6084_() || target.m_213877_()) {
                it.remove();
                continue;
            }
            long current = target.m_9236_().m_46467_();
            // Expiry is measured on the target's level clock, the same clock addMark stamped.
            entry.getValue().removeIf(m -> current - m.lastTick > expire);
            if (entry.getValue().isEmpty()) it.remove();
        }
    }

    /**
     * A marked target died: notify every online thief that had a live streak on it.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (MARKED.isEmpty()) return;
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;

        // The entry is removed before notifying, so each death notifies at most once.
        List<Marks> list = MARKED.remove(target);
        if (list == null) return;
        MinecraftServer server = target.m_20194_();
        if (server == null) return;

        long now = target.m_9236_().m_46467_();
        int expire = VoleurConfigLoader.getThreadMarkExpireTicks();
        for (Marks m : list) {
            // Uses the same expiry rule as addMark.
            if (now - m.lastTick > expire) continue; // stale streak — no credit
            ServerPlayer thief = server.m_6846_().m_11259_(m.thiefId);
            // Thieves who are offline are skipped, and no credit is kept for them.
            if (thief != null) VoleurInstinctDuTueurSkill.onMarkedTargetDied(thief);
        }
    }

    /** Forget the player's Instinct du Tueur state on logout. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        VoleurInstinctDuTueurSkill.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static map can outlive one server instance in the same process, so it is cleared
        // when the server stops.
        MARKED.clear();
    }
}
