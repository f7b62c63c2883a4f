/*
 * Keeps client-side copies of stat configuration: conversion factors from each major stat to
 * derived stats, caps per derived stat, named global numbers and custom XP thresholds. Setters
 * replace contents wholesale, and getters fall back to 0, a given fallback or a built-in default
 * when a key is absent, so reads work before any data arrives.
 */
package com.calnotia.aylelrpgleveling.client.hud;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsConfigClientCache {
    /**
     * The outer key is the major stat and the inner key the derived stat.
     */
    private static final Map<String, Map<String, Double>> conversions = new HashMap<>();
    private static final Map<String, Double> caps = new HashMap<>();
    private static final Map<String, Double> globals = new HashMap<>();
    private static int[] xpCustomThresholds = new int[0];

    /**
     * Clears before copying, so keys absent from the new data are dropped; inner maps are stored
     * as given, so later changes to them show here.
     */
    public static void setConversions(Map<String, Map<String, Double>> data) {
        conversions.clear();
        conversions.putAll(data);
    }

    /**
     * Returns 0 when either the major stat or the derived stat is missing.
     */
    public static double getConversion(String majorStat, String derivedStat) {
        Map<String, Double> statMap = conversions.get(majorStat);
        if (statMap == null) {
            return 0.0;
        }
        Double value = statMap.get(derivedStat);
        return value == null ? 0.0 : value;
    }

    public static void setCaps(Map<String, Double> data) {
        caps.clear();
        caps.putAll(data);
    }

    public static double getCap(String derivedStat) {
        Double value = caps.get(derivedStat);
        // A missing cap reads as 0, the same as a stored cap of 0.
        return value == null ? 0.0 : value;
    }

    public static void setGlobals(Map<String, Double> data) {
        globals.clear();
        globals.putAll(data);
    }

    public static double getGlobal(String key, double fallback) {
        Double value = globals.get(key);
        return value == null ? fallback : value;
    }

    public static int getBaseMana() {
        // The stored double is rounded: 15.5 gives 16 and 15.4 gives 15; the other int getters
        // behave the same way.
        return (int)Math.round(getGlobal("base_mana", 15.0));
    }

    public static int getBaseEndurance() {
        return (int)Math.round(getGlobal("base_endurance", 30.0));
    }

    public static int getInitialStatPoints() {
        return (int)Math.round(getGlobal("initial_stat_points", 3.0));
    }

    public static int getStatPointsPerLevel() {
        return (int)Math.round(getGlobal("stat_points_per_level", 3.0));
    }

    public static int getLevelsPerTier() {
        return (int)Math.round(getGlobal("levels_per_tier", 50.0));
    }

    /**
     * Unlike the int getters, this returns the double unrounded.
     */
    public static double getBaseHp() {
        return getGlobal("base_hp", 15.0);
    }

    public static double getPetBaseResourcesPercent() {
        return getGlobal("pet_base_resources_percent", 50.0);
    }

    public static int getXpCurveType() {
        return (int)Math.round(getGlobal("xp_curve_type", 1.0));
    }

    public static double getXpBase() {
        return getGlobal("xp_base", 240.0);
    }

    public static double getXpExponent() {
        return getGlobal("xp_exponent", 1.5);
    }

    public static long getXpFlatPerLevel() {
        return Math.round(getGlobal("xp_flat_per_level", 100.0));
    }

    /**
     * Returns the held array, not a copy; the setter likewise stores the array it is given,
     * turning null into an empty array.
     */
    public static int[] getXpCustomThresholds() {
        return xpCustomThresholds;
    }

    public static void setXpCustomThresholds(int[] data) {
        xpCustomThresholds = data == null ? new int[0] : data;
    }

    /**
     * Caps and XP thresholds are not checked, so this can be true while they are still empty.
     */
    public static boolean isLoaded() {
        return !conversions.isEmpty() && !globals.isEmpty();
    }
}
