/*
 * Accumulates the equipment-set effects active on one player into summed numbers, element maps and
 * the first effect of each combat hook type. The package-private constructor records the equipped
 * piece counts per set, and add is then called once per active effect. The order of those calls
 * decides which hook effect is kept. Getters expose the results. NONE is a shared empty instance
 * whose maps are immutable, so add must only be called on instances built with the counting
 * constructor.
 */
package com.calnotia.aylelrpgleveling.stats;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Aggregate of every equipment-set effect currently active on a player.
 */
public final class PlayerActiveEquipmentSetBonuses {

    /** Singleton for "no equipment bonuses". */
    public static final PlayerActiveEquipmentSetBonuses NONE = new PlayerActiveEquipmentSetBonuses();

    /**
     * Number of equipped pieces per set id.
     */
    final Map<String, Integer> equippedPiecesBySet;

    /**
     * Filled only by add. Booleans become true if any effect grants them, and numeric fields are
     * sums of effect values.
     */
    boolean waterBreathing;
    boolean underwaterVision;
    double swimSpeedPercent;
    double alterationPower;
    double manaRegenPercent;
    /**
     * The mana regen total that applies in water or rain, where effects flagged
     * doubled_in_water_or_rain count twice.
     */
    double manaRegenPercentInWaterOrRain;
    /**
     * Per-element sums keyed by the lower-cased element string that EquipmentSetEffect parsed.
     */
    final Map<String, Double> elementDamagePercent;
    final Map<String, Double> elementResistancePercent;

    // Combat/ability hooks — first active instance wins.
    EquipmentSetEffect slowAttackerOnHit;
    /**
     * Later effects of the same type are ignored, so their parameters never take effect.
     */
    EquipmentSetEffect lowHealthAbsorptionShield;
    EquipmentSetEffect spellHitSlow;
    EquipmentSetEffect spellBeam;

    /**
     * Used only for NONE: every map is immutable and empty, and every field keeps its default.
     */
    private PlayerActiveEquipmentSetBonuses() {
        this.equippedPiecesBySet = Collections.emptyMap();
        this.elementDamagePercent = Collections.emptyMap();
        this.elementResistancePercent = Collections.emptyMap();
    }

    PlayerActiveEquipmentSetBonuses(Map<String, Integer> equippedPiecesBySet) {
        // An unmodifiable view over the caller's map, so later changes the caller makes to that
        // map are still visible here.
        this.equippedPiecesBySet = Collections.unmodifiableMap(equippedPiecesBySet);
        this.elementDamagePercent = new HashMap<>();
        this.elementResistancePercent = new HashMap<>();
    }

    /**
     * Dispatches on the effect's lower-cased type; types without a case are silently ignored.
     */
    void add(EquipmentSetEffect effect) {
        switch (effect.getType()) {
            case EquipmentSetEffect.WATER_BREATHING -> waterBreathing = true;
            case EquipmentSetEffect.UNDERWATER_VISION -> underwaterVision = true;
            case EquipmentSetEffect.SWIM_SPEED_PERCENT -> swimSpeedPercent += effect.value();
            case EquipmentSetEffect.ALTERATION_POWER -> alterationPower += effect.value();
            case EquipmentSetEffect.MANA_REGEN_PERCENT -> {
                double value = effect.value();
                manaRegenPercent += value;
                // For example, an effect with value 10 and the flag set adds 10 to
                // manaRegenPercent and 20 to the water-or-rain total; without the flag, both
                // totals get 10.
                manaRegenPercentInWaterOrRain += effect.flag("doubled_in_water_or_rain", false) ? value * 2.0 : value;
            }
            case EquipmentSetEffect.ELEMENT_DAMAGE_PERCENT -> {
                // An element effect without an element is dropped, because there is no key to sum
                // it under.
                if (effect.getElement() != null) {
                    elementDamagePercent.merge(effect.getElement(), effect.value(), Double::sum);
                }
            }
            case EquipmentSetEffect.ELEMENT_RESISTANCE_PERCENT -> {
                if (effect.getElement() != null) {
                    elementResistancePercent.merge(effect.getElement(), effect.value(), Double::sum);
                }
            }
            case EquipmentSetEffect.SLOW_ATTACKER_ON_HIT -> {
                if (slowAttackerOnHit == null) slowAttackerOnHit = effect;
            }
            case EquipmentSetEffect.LOW_HEALTH_ABSORPTION_SHIELD -> {
                if (lowHealthAbsorptionShield == null) lowHealthAbsorptionShield = effect;
            }
            case EquipmentSetEffect.SPELL_HIT_SLOW -> {
                if (spellHitSlow == null) spellHitSlow = effect;
            }
            case EquipmentSetEffect.SPELL_BEAM -> {
                if (spellBeam == null) spellBeam = effect;
            }
            default -> { }
        }
    }

    /**
     * A set with no recorded pieces reads as 0.
     */
    public int getEquippedPieces(String setId) {
        Integer count = equippedPiecesBySet.get(setId);
        return count == null ? 0 : count;
    }

    public boolean hasWaterBreathing() {
        return waterBreathing;
    }

    public boolean hasUnderwaterVision() {
        return underwaterVision;
    }

    public double getSwimSpeedPercent() {
        return swimSpeedPercent;
    }

    public double getAlterationPower() {
        return alterationPower;
    }

    /**
     * Chooses between the two totals that add keeps, so the doubling is already included.
     */
    public double getManaRegenPercent(boolean inWaterOrRain) {
        return inWaterOrRain ? manaRegenPercentInWaterOrRain : manaRegenPercent;
    }

    /**
     * Returns the internal map directly, not a copy.
     */
    public Map<String, Double> getElementDamagePercent() {
        return elementDamagePercent;
    }

    public Map<String, Double> getElementResistancePercent() {
        return elementResistancePercent;
    }

    public EquipmentSetEffect getSlowAttackerOnHit() {
        return slowAttackerOnHit;
    }

    public EquipmentSetEffect getLowHealthAbsorptionShield() {
        return lowHealthAbsorptionShield;
    }

    public EquipmentSetEffect getSpellHitSlow() {
        return spellHitSlow;
    }

    public EquipmentSetEffect getSpellBeam() {
        return spellBeam;
    }
}
