package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;
import com.calnotia.aylelrpgleveling.entity.TrainingDummyEntity;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import com.calnotia.aylelrpgleveling.party.PartyManager;
import com.calnotia.aylelrpgleveling.party.PartySavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side tracking for the DPS meter, with THREE windows per player,
 * all fed by one record per dealt hit:
 *
 *   • GROUP  — resets when the player's party changes (join / leave / kick /
 *              create / disband). Solo: it lasts until you log out.
 *   • COMBAT — auto-resets once the player has been out of combat for the
 *              configured timeout, so each fight reads fresh.
 *   • HOUR   — a rolling trailing 60-minute window kept as per-minute
 *              buckets (totals + per-minute active time).
 *
 * Each window counts ACTIVE combat time (hit gaps within the configured
 * merge window, one second otherwise) as its DPS denominator.
 *
 * Recording: hits by a player, the player's projectiles or companions,
 * split into attack, spell, companion and alteration kinds. Damage to a
 * normal victim is clamped to its remaining health plus absorption; hits
 * on a training dummy are reported to it and zeroed.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PlayerDamageMeterTracker {

    /** Per-kind slot indices shared by every window and the client bundle. */
    public static final int KIND_ATTACK = 0;
    public static final int KIND_SPELL = 1;
    public static final int KIND_COMPANION = 2;
    public static final int KIND_ALTERATION = 3;
    public static final int KINDS = 4;

    /** Window slots selectable by the meter's period. */
    public static final int PERIOD_GROUP = 0;
    public static final int PERIOD_COMBAT = 1;
    public static final int PERIOD_HOUR = 2;
    /** Trailing window in minutes (also the per-minute ring size). */
    private static final int HOUR_MINUTES = 60;

    /** One metering window: running totals plus an active-time denominator. */
    public static final class Window {
        /** Health-clamped damage total of this window. */
        double total;
        /** Per-{@link #KIND_ATTACK}/{@code SPELL}/{@code COMPANION}/{@code ALTERATION} tallies. */
        final double[] kinds = new double[KINDS];
        /** Active combat ticks (hit gaps within the merge window). */
        long activeTicks;
        /** Game-time of the last recorded hit in this window. */
        long lastHit = Long.MIN_VALUE / 4;

        /** Accumulates one hit; counts the inter-hit gap as active when it
         *  is within the merge window, one second otherwise. */
        void add(long now, double amount, int kind, long activeGap) {
            long gap = now - lastHit;
            // The first hit after a reset has a huge gap against the sentinel and counts as one
            // second (20 ticks), as does a negative gap. With a 60-tick merge window, hits at 100,
            // 140 and 300 add 20, 40 and 20 ticks.
            activeTicks += (gap >= 0 && gap <= activeGap) ? gap : 20;
            lastHit = now;
            total += amount;
            kinds[kind] += amount;
        }

        void reset() {
            total = 0.0;
            java.util.Arrays.fill(kinds, 0.0);
            activeTicks = 0;
            // A quarter of Long.MIN_VALUE keeps now - lastHit from overflowing for any
            // non-negative game time, while staying larger than any combat timeout.
            lastHit = Long.MIN_VALUE / 4;
        }

        public double total() { return total; }
        public double kind(int k) { return kinds[k]; }

        /** Damage per second over the ACTIVE fight time (0.0 when idle). */
        public double dps() {
            // With total 300 over 120 active ticks (6 s), DPS is 50.
            return activeTicks <= 0 ? 0.0 : total / (activeTicks / 20.0);
        }
    }

    /** One tracked player's per-window meters. */
    private static final class Meter {
        final Window group = new Window();
        final Window combat = new Window();

        /** Party this player's GROUP window reflects; a different party
         *  resets it (null = solo, no party). */
        UUID partyId;

        /** Trailing-hour ring: the game-minute each slot holds (a slot is
         *  cleared when a different minute claims it). */
        final long[] minuteOf = new long[HOUR_MINUTES];
        /** Per-slot, per-kind totals. */
        final double[][] minuteKinds = new double[HOUR_MINUTES][KINDS];
        /** Per-slot active ticks for its minute. */
        final long[] minuteActive = new long[HOUR_MINUTES];
        /** Game-time of the last recorded hit, for inter-hit gap accounting. */
        long lastHourHit = Long.MIN_VALUE / 4;
    }

    private static final Map<UUID, Meter> METERS = new HashMap<>();

    private PlayerDamageMeterTracker() {
    }

    /**
     * Runs at LOWEST priority so the amount already reflects every other listener before it is
     * metered and before a dummy hit is zeroed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        float amount = event.getAmount();
        boolean dummy = victim instanceof TrainingDummyEntity;
        // This comparison also rejects NaN. Dummy hits continue even at zero damage so the dummy
        // is still told about them.
        if (!(amount > 0.0F) && !dummy) return;

        DamageSource source = event.getSource();
        // A dummy hit with a source in this tag returns before zeroing, so it is neither reported
        // nor cancelled.
        if (dummy && source.m_269533_(DamageTypeTags.f_268738_)) return;

        // Damage dealt while an alteration tick is in progress counts as
        // alteration damage.
        boolean alteration = AlterationEffectManager.isTickInProgress();

        Entity author = source.m_7639_();
        ServerPlayer player = null;
        boolean companion = false;
        if (author instanceof ServerPlayer direct) {
            player = direct;
        } else if (source.m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer owner) {
            player = owner;
        } else if (author != null) {
            // A companion's hit counts on its owner's meter.
            player = MobKillGrantsPlayerXPHandler.findCompanionOwner(author);
            companion = player != null;
        }
        // Hits with no owning player, or a player hitting themself, are not metered. A dummy still
        // takes no damage from them.
        if (player == null || player == victim) {
            if (dummy) event.setAmount(0.0F);
            return;
        }

        // Alteration outranks companion, and companion outranks spell, so an alteration tick from
        // a companion is counted as alteration.
        int kind = alteration ? KIND_ALTERATION
                : companion ? KIND_COMPANION
                : RPGCombatHandler.isSpellHit(source) ? KIND_SPELL : KIND_ATTACK;
        // Dummy hits keep the full amount. Other hits are clamped so overkill on a nearly dead
        // victim does not inflate the meter.
        double dealt = dummy ? amount
                : Math.min(amount, victim.m_21223_() + victim.m_6103_());
        if (dealt > 0.0) record(player, dealt, kind);

        if (dummy) {
            ((TrainingDummyEntity) victim).onTrainingHit(player, (float) dealt, kind,
                    !alteration && RPGCombatHandler.wasCurrentHitCritical(),
                    isMagic(source));
            event.setAmount(0.0F);
        }
    }

    /** Whether the hit is magic damage, for the training dummy. */
    private static boolean isMagic(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268530_) || source.m_276093_(DamageTypes.f_268515_);
    }

    private static void record(ServerPlayer player, double amount, int kind) {
        MinecraftServer server = player.f_8924_;
        long now = server.m_129783_().m_46467_();
        Meter meter = METERS.computeIfAbsent(player.m_20148_(), id -> new Meter());

        // The party is rechecked on every hit, so the group window resets even for a party change
        // that no event reported.
        UUID partyId = currentPartyId(server, player.m_20148_());
        if (!java.util.Objects.equals(partyId, meter.partyId)) {
            meter.partyId = partyId;
            meter.group.reset();
        }

        long gap = PartyConfigLoader.getMeterActiveGapTicks();

        meter.group.add(now, amount, kind, gap);

        // Auto-clear the combat window after a configurable stretch out of
        // combat so the next fight reads fresh.
        if (now - meter.combat.lastHit > PartyConfigLoader.getMeterCombatTimeoutTicks())
            meter.combat.reset();
        meter.combat.add(now, amount, kind, gap);

        // Hour window: bucket into the current game-minute's ring slot,
        // clearing a slot that still holds an older minute.
        long minute = now / 1200L;
        int slot = (int) (minute % HOUR_MINUTES);
        if (meter.minuteOf[slot] != minute) {
            meter.minuteOf[slot] = minute;
            java.util.Arrays.fill(meter.minuteKinds[slot], 0.0);
            meter.minuteActive[slot] = 0;
        }
        // This uses its own last-hit time because the group and combat windows reset independently
        // of the hour ring.
        long hourGap = now - meter.lastHourHit;
        // A gap that crosses a minute boundary is credited entirely to the new minute's slot.
        meter.minuteActive[slot] += (hourGap >= 0 && hourGap <= gap) ? hourGap : 20;
        meter.lastHourHit = now;
        meter.minuteKinds[slot][kind] += amount;
    }

    /** Current party id of the player, or null if solo. */
    private static UUID currentPartyId(MinecraftServer server, UUID playerId) {
        PartySavedData.Party party = PartyManager.getPartyOf(server, playerId);
        return party != null ? party.getId() : null;
    }

    /**
     * One member's meter for the viewer's party (or just the viewer when
     * solo), already aggregated over the requested period (the
     * {@code PERIOD_*} slots): total, DPS and the per-kind tallies.
     */
    public record Row(UUID playerId, float total, float dps, float[] kinds) {}

    public static List<Row> rowsFor(ServerPlayer viewer, int period) {
        MinecraftServer server = viewer.f_8924_;
        long now = server.m_129783_().m_46467_();
        PartySavedData.Party party = PartyManager.getPartyOf(server, viewer.m_20148_());
        List<UUID> ids = party != null ? party.getMemberIds() : List.of(viewer.m_20148_());

        List<Row> rows = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            Meter meter = METERS.get(id);
            // A member with no recorded hits, or whose meter was dropped, still gets an all-zero
            // row.
            rows.add(meter == null ? new Row(id, 0f, 0f, new float[KINDS])
                    : rowOf(id, meter, period, now, party));
        }
        return rows;
    }

    /**
     * One member's window for a period slot, reduced to ship values. The
     * hour window sums the per-minute ring slots of the last hour; the
     * combat window resets on read after the combat timeout; the group
     * window resets when the member's party no longer matches.
     */
    private static Row rowOf(UUID id, Meter meter, int period, long now,
                             PartySavedData.Party party) {
        float[] kinds = new float[KINDS];
        if (period == PERIOD_HOUR) {
            long minute = now / 1200L;
            double total = 0.0;
            long active = 0;
            for (int i = 0; i < HOUR_MINUTES; i++) {
                // Skips slots 60 or more minutes old and slots stamped later than now. Slots never
                // written read as minute 0 and hold zeros, so including them adds nothing.
                if (minute - meter.minuteOf[i] >= HOUR_MINUTES
                        || meter.minuteOf[i] > minute) continue; // aged out
                for (int k = 0; k < KINDS; k++) {
                    kinds[k] += (float) meter.minuteKinds[i][k];
                    total += meter.minuteKinds[i][k];
                }
                active += meter.minuteActive[i];
            }
            // For example, 1,200 damage over 2,400 active ticks (120 s) gives 10 DPS.
            return new Row(id, (float) total,
                    active <= 0 ? 0f : (float) (total / (active / 20.0)), kinds);
        }
        Window window;
        if (period == PERIOD_COMBAT) {
            window = meter.combat;
            // This mirrors the check in record(), so an idle fight reads as zero even before the
            // next hit arrives.
            if (now - window.lastHit > PartyConfigLoader.getMeterCombatTimeoutTicks())
                window.reset();
        } else {
            window = meter.group;
            UUID partyId = party != null ? party.getId() : null;
            // The party is reconciled on read as well, so a stale group total is never shown after
            // a party change.
            if (!java.util.Objects.equals(partyId, meter.partyId)) {
                meter.partyId = partyId;
                window.reset();
            }
        }
        for (int k = 0; k < KINDS; k++) kinds[k] = (float) window.kinds[k];
        return new Row(id, (float) window.total, (float) window.dps(), kinds);
    }

    /** Resets the GROUP meter of the players a party change affects. */
    @SubscribeEvent
    public static void onPartyChanged(com.calnotia.aylelrpgleveling.api.event.CalnotiaPartyChangedEvent event) {
        switch (event.getChange()) {
            case CREATED, DISBANDED ->
                    event.getMemberIds().forEach(PlayerDamageMeterTracker::resetGroup);
            // Only the player who moved is reset; the other members keep their group totals.
            case JOINED, LEFT, KICKED -> resetGroup(event.getPlayerId());
        }
    }

    private static void resetGroup(UUID playerId) {
        Meter meter = METERS.get(playerId);
        if (meter != null) {
            meter.group.reset();
            // The next recorded hit in a party sees a mismatch and resets again. That is harmless
            // because the window is already empty.
            meter.partyId = null;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Let the meter request handler forget this player.
        com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestDamageMeter
                .forget(player.m_20148_());
        // A solo player's meter is dropped; a party member's meter stays for
        // the party's view.
        if (PartyManager.getPartyOf(player.f_8924_, player.m_20148_()) == null)
            METERS.remove(player.m_20148_());
    }

    /** Drops every meter when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        METERS.clear();
    }
}
