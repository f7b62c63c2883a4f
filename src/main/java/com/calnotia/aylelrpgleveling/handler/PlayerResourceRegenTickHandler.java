/*
 * Keeps the server-side mana and endurance gauges of each player moving on every player tick. Each
 * tick, a speed malus modifier is added while endurance is at zero and the player is not marked
 * immune, and removed otherwise. Every 20th tick the handler recomputes derived stats and gauge
 * maxima, regenerates mana unless the player is channeling, drains endurance while sprinting or
 * regenerates it otherwise, then applies the paladin passive. New values are written back to the
 * capability and sent to that player's client only when the data reports dirty resources.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.skill.guerrier.GuerrierInepuisableSkill;
import com.calnotia.aylelrpgleveling.classes.skill.paladin.PaladinBenedictionLumiereSkill;
import com.calnotia.aylelrpgleveling.compat.spells.SpellsChannelingCompat;
import com.calnotia.aylelrpgleveling.compat.spells.SpellsStealthCompat;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerResources;
import com.calnotia.aylelrpgleveling.stats.PlayerDerivedStatCalculator;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Gère les jauges mana/endurance côté serveur :
 * - ralentissement à chaque tick quand l'endurance est à 0 (sauf Inépuisable) ;
 * - une fois par seconde, régén du mana (base + % du max + bonus, hors canalisation) ;
 * - une fois par seconde, l'endurance descend en sprint ou nage-sprint, sinon régénère.
 */
@Mod.EventBusSubscriber
public class PlayerResourceRegenTickHandler {

    /** Régénération toutes les 20 ticks (1s). */
    private static final int REGEN_INTERVAL_TICKS = 20;

    /**
     * Fixed identifier so the same modifier can be looked up and removed on later ticks; the
     * lookup before adding keeps it from being stacked.
     */
    private static final UUID EXHAUSTED_SPEED_UUID = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f12345678901");
    /**
     * Written only on regen ticks, so the per-tick slow check reads the state from the last full
     * second; a freshly joined player has no entry until the first regen tick.
     */
    private static final Map<ServerPlayer, Boolean> EXHAUSTION_SLOW_IMMUNE = new WeakHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so the work happens once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Client-side player instances are skipped; gauges are handled on the server only.
        if (!(event.player instanceof ServerPlayer player)) return;

        player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).ifPresent(data -> {
            // Ralentissement d'épuisement, vérifié à chaque tick.
            float currentEndurance = data.getCurrentEndurance();
            AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
            // Endurance is read before this tick's regen or drain, so the slow reacts to the value
            // reached on an earlier regen tick.
            if (currentEndurance <= 0f && !EXHAUSTION_SLOW_IMMUNE.containsKey(player)) {
                if (speedAttr != null && speedAttr.m_22111_(EXHAUSTED_SPEED_UUID) == null) {
                    // With MULTIPLY_TOTAL the final speed is multiplied by one plus the configured
                    // amount, e.g. an amount of -0.3 leaves 70% speed.
                    speedAttr.m_22118_(new AttributeModifier(
                            EXHAUSTED_SPEED_UUID, "aylelrpg_exhausted",
                            StatsConfigLoader.getResourceRegen("exhausted_speed_malus"),
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            } else if (speedAttr != null && speedAttr.m_22111_(EXHAUSTED_SPEED_UUID) != null) {
                speedAttr.m_22120_(EXHAUSTED_SPEED_UUID);
            }

            // Régénération une fois par seconde.
            if (player.f_19797_ % REGEN_INTERVAL_TICKS != 0) return;

            // Any skill level above zero on the equipped card grants immunity to the exhaustion
            // slow.
            if (GuerrierInepuisableSkill.getLevel(data.getEquippedCardStack()) > 0) {
                EXHAUSTION_SLOW_IMMUNE.put(player, Boolean.TRUE);
            } else {
                EXHAUSTION_SLOW_IMMUNE.remove(player);
            }
            Map<String, Double> derived = PlayerDerivedStatCalculator.calculate(
                    PlayerResourceFullRestorer.buildTotalMajorStats(player, data));
            float manaRegenBonus     = derived.getOrDefault("mana_regen_bonus", 0.0).floatValue();
            float enduranceRegenBonus = derived.getOrDefault("endurance_regen_bonus", 0.0).floatValue();

            float manaMax      = PlayerResourceFullRestorer.maxMana(derived);
            float enduranceMax = PlayerResourceFullRestorer.maxEndurance(derived);

            // Flat rate plus a share of the maximum, e.g. 1 per second plus 2% of a 200 mana
            // maximum gives 5 per second.
            float manaRegenBase = (float) StatsConfigLoader.getResourceRegen("mana_regen_per_second")
                    + manaMax * (float) (StatsConfigLoader.getResourceRegen("mana_regen_percent_of_max") / 100.0);
            float enduranceRegenBase = (float) StatsConfigLoader.getResourceRegen("endurance_regen_per_second")
                    + enduranceMax * (float) (StatsConfigLoader.getResourceRegen("endurance_regen_percent_of_max") / 100.0);

            float drainSprint     = (float) StatsConfigLoader.getResourceRegen("endurance_drain_sprint");
            float drainSwimSprint = (float) StatsConfigLoader.getResourceRegen("endurance_drain_swim_sprint");

            // Mana : régén hors canalisation, modulée par le bonus de set et la furtivité.
            float currentMana = data.getCurrentMana();
            // A negative stored value is treated as uninitialised and fills the gauge to its
            // maximum.
            if (currentMana < 0) currentMana = manaMax; // init
            // While channeling no mana is added, but the value is still written back below.
            if (!SpellsChannelingCompat.isChanneling(player)) {
                double setManaPercent = PlayerEquipmentSetBonusTracker
                        .get(player).getManaRegenPercent(player.m_20071_());
                double manaStealth = SpellsStealthCompat.isStealthed(player)
                        ? SpellsStealthCompat.getStealthEnduranceRegenFactor(player)
                        : 1.0;
                // Example: base 5 plus bonus 1 gives 6, a 50% set bonus makes 9, and a stealth
                // factor of 0.5 gives 4.5; the clamp stops a set percent below -100 from turning
                // regen negative.
                float manaRegen = (manaRegenBase + manaRegenBonus)
                        * (float) Math.max(0.0, 1.0 + setManaPercent / 100.0)
                        * (float) manaStealth;
                // Only a positive amount is added, capped at the current maximum.
                if (manaRegen > 0f) currentMana = Math.min(currentMana + manaRegen, manaMax);
            }
            data.setCurrentMana(currentMana);

            if (currentEndurance < 0) currentEndurance = enduranceMax; // init

            // Sprint drains, sinon regen.
            boolean isSprinting = player.m_20142_();
            // Swim-sprinting is checked first, so its drain replaces the normal sprint drain
            // rather than adding to it.
            boolean isSwimSprinting = player.m_6069_() && isSprinting;
            if (isSwimSprinting) {
                // Clamped at zero, which triggers the exhaustion slow on the next tick unless the
                // player is immune.
                currentEndurance = Math.max(currentEndurance - drainSwimSprint, 0f);
            } else if (isSprinting) {
                currentEndurance = Math.max(currentEndurance - drainSprint, 0f);
            } else {
                double stealthEnduranceFactor = SpellsStealthCompat.isStealthed(player)
                        ? SpellsStealthCompat.getStealthEnduranceRegenFactor(player)
                        : 1.0;
                // Endurance regen is scaled only by the stealth factor, with no set bonus.
                float enduranceRegen = (enduranceRegenBase + enduranceRegenBonus) * (float) stealthEnduranceFactor;
                if (enduranceRegen > 0f) {
                    currentEndurance = Math.min(currentEndurance + enduranceRegen, enduranceMax);
                }
            }
            data.setCurrentEndurance(currentEndurance);

            // Passif Paladin (Bénédiction de Lumière).
            PaladinBenedictionLumiereSkill.applyRegen(player, data.getEquippedCardStack());

            // Sync client si les jauges ont changé.
            if (data.isResourcesDirty()) {
                // Sends current values and maxima to this player alone.
                CalnotiaRPGNetworkChannel.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new PacketServerToClientSyncPlayerResources(
                                currentMana, currentEndurance, manaMax, enduranceMax));
                // Cleared after sending so the next packet goes out only once the data is marked
                // dirty again.
                data.clearResourcesDirty();
            }
        });
    }
}
