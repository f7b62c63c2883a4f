package com.calnotia.aylelrpgleveling.drop;

import com.calnotia.aylelrpgleveling.api.type.MobRarity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;

/**
 * API pública del registro de pools de botín por rareza.
 *
 * El registro se sella con seal(); después no admite más entradas.
 */
public final class DropPoolRegistry {

    /**
     * Partición del pool por categoría: las entradas de equipo PROPIO (categoría
     * EQUIPMENT), los artefactos EXTERNOS (categoría EXTERNAL_EQUIPMENT) y todo lo
     * que no es externo.
     */
    public enum Slice {
        /** Entradas de categoría EQUIPMENT. */
        OUR_EQUIPMENT,
        /** Entradas de categoría EXTERNAL_EQUIPMENT. */
        EXTERNAL_EQUIPMENT,
        /** Todo el botín que NO son artefactos externos. */
        ALL_BUT_EXTERNAL_EQUIPMENT
    }

    /** Entradas por rareza, tal como se registraron (en orden de registro). */
    private static final Map<MobRarity, List<DropPoolEntry>> POOLS
            = new EnumMap<MobRarity, List<DropPoolEntry>>(MobRarity.class);

    /** Entradas por rareza y grupo (EQUIPMENT / LOOT), inmutables tras seal(). */
    private static final Map<MobRarity, List<DropPoolEntry>> POOLS_EQUIPMENT
            = new EnumMap<MobRarity, List<DropPoolEntry>>(MobRarity.class);
    private static final Map<MobRarity, List<DropPoolEntry>> POOLS_LOOT
            = new EnumMap<MobRarity, List<DropPoolEntry>>(MobRarity.class);

    /** Partición del pool por rareza y rebanada, inmutable tras seal(). */
    private static final Map<Slice, Map<MobRarity, List<DropPoolEntry>>> SLICES
            = new EnumMap<Slice, Map<MobRarity, List<DropPoolEntry>>>(Slice.class);

    static {
        // Every rarity gets a list up front, so POOLS.get(r) in register() and seal() never
        // returns null for a non-null rarity.
        for (MobRarity r : MobRarity.values()) {
            POOLS.put(r, new ArrayList<DropPoolEntry>());
            POOLS_EQUIPMENT.put(r, new ArrayList<DropPoolEntry>());
            POOLS_LOOT.put(r, new ArrayList<DropPoolEntry>());
        }
        // Slices start as empty lists, so until seal() runs, slice sizes are 0 and slice picks
        // return null even if entries are registered.
        resetSlices();
    }

    /** Inicializa las rebanadas de partición a listas vacías inmutables. */
    private static void resetSlices() {
        for (Slice s : Slice.values()) {
            Map<MobRarity, List<DropPoolEntry>> byRarity =
                    new EnumMap<MobRarity, List<DropPoolEntry>>(MobRarity.class);
            for (MobRarity r : MobRarity.values()) {
                byRarity.put(r, Collections.<DropPoolEntry>emptyList());
            }
            SLICES.put(s, byRarity);
        }
    }

    /**
     * volatile so that seal() and clear() on one thread are seen by isSealed() and register() on
     * another.
     */
    private static volatile boolean sealed = false;

    /**
     * Multiplicadores opcionales por-item del peso. Un supplier devuelve el factor
     * (>1 = más picks). Si falta, el peso del item se deja intacto.
     */
    private static final java.util.Map<net.minecraft.world.item.Item, java.util.function.DoubleSupplier>
            WEIGHT_FACTORS = new java.util.concurrent.ConcurrentHashMap<>();

    private DropPoolRegistry() {
    }

    /**
     * Registra un factor multiplicador del peso de dropeo de un item.
     * Pasa {@code null} para quitarlo.
     */
    public static void setWeightFactor(net.minecraft.world.item.Item item,
            java.util.function.DoubleSupplier factor) {
        if (item == null) {
            return;
        }
        if (factor == null) {
            WEIGHT_FACTORS.remove(item);
        } else {
            WEIGHT_FACTORS.put(item, factor);
        }
    }

    /**
     * Peso así como lo ve la tirada: 0 si la entrada está fuera del filtro de
     * dimensión, si no el peso base posiblemente multiplicado por un factor
     * registrado. Sin ningún factor devuelve el peso crudo. Si el factor no es
     * positivo o lanza una excepción, devuelve 0.
     */
    private static double effectiveWeight(DropPoolEntry entry, boolean isNether) {
        // The dimension filter is checked before any factor, so an entry outside its dimension
        // weighs 0 whatever factor is registered.
        if (!entry.isAllowedInDimension(isNether)) {
            return 0.0;                  // fuera del filtro de dimensión (no participa en el roleo)
        }
        if (WEIGHT_FACTORS.isEmpty()) {
            return entry.getWeight();
        }
        java.util.function.DoubleSupplier f = WEIGHT_FACTORS.get(entry.getItem());
        if (f == null) {
            return entry.getWeight();
        }
        try {
            // The supplier runs again on every call. pickFrom calls this up to three times per
            // entry per pick, so the factor can change between the total pass and the cumulative
            // pass.
            double k = f.getAsDouble();
            // Weight 10 with factor 1.5 gives 15. A factor of 0, a negative factor or NaN gives 0,
            // because NaN > 0 is false.
            return k > 0 ? entry.getWeight() * k : 0.0;
        } catch (Throwable t) {
            // This catches Throwable, so an Error thrown by the supplier also drops the entry from
            // this roll instead of failing the pick.
            return 0.0;   // ante un fallo la entrada no participa en el roleo
        }
    }

    /**
     * Registra una entrada. No op tras seal(). Devuelve si se añadió.
     */
    public static boolean register(DropPoolEntry entry) {
        // After seal() the pool lists are unmodifiable, so this early return comes before any
        // add() could throw.
        if (sealed) {
            return false;
        }
        if (entry == null || entry.getItem() == null || entry.getRarity() == null) {
            return false;
        }
        // Every rarity is filled in the static block and in clear(), so this only guards against a
        // missing key.
        List<DropPoolEntry> pool = POOLS.get(entry.getRarity());
        if (pool == null) {
            return false;
        }
        // Entries are not deduplicated. Registering the same entry twice counts its weight twice
        // in pickFrom.
        pool.add(entry);
        return true;
    }

    /** Congela las rebanadas tras el registro; registrar posteriormente no tiene efecto. */
    public static void seal() {
        if (sealed) {
            return;
        }
        for (MobRarity r : MobRarity.values()) {
            List<DropPoolEntry> equip = new ArrayList<DropPoolEntry>();
            List<DropPoolEntry> loot = new ArrayList<DropPoolEntry>();
            for (DropPoolEntry e : POOLS.get(r)) {
                // Any group other than EQUIPMENT, including null, lands in the loot list.
                if (e.getGroup() == DropPoolEntry.DropGroup.EQUIPMENT) {
                    equip.add(e);
                } else {
                    loot.add(e);
                }
            }
            POOLS_EQUIPMENT.put(r, Collections.unmodifiableList(equip));
            POOLS_LOOT.put(r, Collections.unmodifiableList(loot));

            // Partición de grano fino: equipo PROPIO, artefactos externos y todo-menos-externos.
            List<DropPoolEntry> ourEq = new ArrayList<DropPoolEntry>();
            List<DropPoolEntry> extEq = new ArrayList<DropPoolEntry>();
            List<DropPoolEntry> allNonExt = new ArrayList<DropPoolEntry>();
            for (DropPoolEntry e : POOLS.get(r)) {
                // This split goes by category and does not depend on the group split above. A CARD
                // entry, or one with a null category, ends up in ALL_BUT_EXTERNAL_EQUIPMENT but
                // not in OUR_EQUIPMENT, so OUR_EQUIPMENT is always a subset of
                // ALL_BUT_EXTERNAL_EQUIPMENT.
                if (e.getCategory() == DropPoolEntry.Category.EXTERNAL_EQUIPMENT) {
                    extEq.add(e);
                } else {
                    allNonExt.add(e);
                    if (e.getCategory() == DropPoolEntry.Category.EQUIPMENT) {
                        ourEq.add(e);
                    }
                }
            }
            SLICES.get(Slice.OUR_EQUIPMENT).put(r, Collections.unmodifiableList(ourEq));
            SLICES.get(Slice.EXTERNAL_EQUIPMENT).put(r, Collections.unmodifiableList(extEq));
            SLICES.get(Slice.ALL_BUT_EXTERNAL_EQUIPMENT).put(r, Collections.unmodifiableList(allNonExt));

            // This wraps the same registered list, so getEntries callers can read it but not
            // modify it.
            POOLS.put(r, Collections.unmodifiableList(POOLS.get(r)));
        }
        // The flag is set last, after every map has been replaced. Because the field is volatile,
        // a thread that reads sealed == true also sees the filled slices.
        sealed = true;
    }

    /**
     * Drop all entries and reset the seal.
     */
    public static void clear() {
        // Fresh mutable lists make register() work again. The group and slice views stay empty
        // until the next seal().
        sealed = false;
        for (MobRarity r : MobRarity.values()) {
            POOLS.put(r, new ArrayList<DropPoolEntry>());
            POOLS_EQUIPMENT.put(r, new ArrayList<DropPoolEntry>());
            POOLS_LOOT.put(r, new ArrayList<DropPoolEntry>());
        }
        resetSlices();
    }

    public static boolean isSealed() {
        return sealed;
    }

    /**
     * Todas las entradas de una rareza, tal como se registraron (ambos grupos).
     */
    public static List<DropPoolEntry> getEntries(MobRarity rarity) {
        // A null rarity gives an empty list instead of throwing.
        List<DropPoolEntry> pool = rarity == null ? null : POOLS.get(rarity);
        return pool == null ? Collections.<DropPoolEntry>emptyList() : pool;
    }

    /**
     * Tamaño del pool de una rareza.
     */
    public static int size(MobRarity rarity) {
        return getEntries(rarity).size();
    }

    /**
     * Entradas de una rareza y un grupo.
     */
    public static List<DropPoolEntry> getEntries(MobRarity rarity, DropPoolEntry.DropGroup group) {
        // Any group other than EQUIPMENT, including null, reads the LOOT map. Both maps hold only
        // empty lists until seal().
        Map<MobRarity, List<DropPoolEntry>> byGroup = group == DropPoolEntry.DropGroup.EQUIPMENT
                ? POOLS_EQUIPMENT : POOLS_LOOT;
        List<DropPoolEntry> pool = rarity == null ? null : byGroup.get(rarity);
        return pool == null ? Collections.<DropPoolEntry>emptyList() : pool;
    }

    /**
     * Tamaño del pool filtrado por rarity + group.
     */
    public static int size(MobRarity rarity, DropPoolEntry.DropGroup group) {
        return getEntries(rarity, group).size();
    }

    /**
     * Entries of a rarity in a specific slice (fine-grained partition).
     */
    public static List<DropPoolEntry> getEntries(MobRarity rarity, Slice slice) {
        List<DropPoolEntry> pool = SLICES.get(slice).get(rarity);
        return pool == null ? Collections.<DropPoolEntry>emptyList() : pool;
    }

    /**
     * Tamaño del pool para {@code rarity} dentro de {@code slice}.
     */
    public static int size(MobRarity rarity, Slice slice) {
        return getEntries(rarity, slice).size();
    }

    /**
     * Pickea una entrada de {@code rarity} ponderada dentro de {@code slice}.
     */
    public static DropPoolEntry pickRandom(MobRarity rarity, Slice slice, boolean isNether) {
        return pickFrom(getEntries(rarity, slice), isNether);
    }

    /**
     * Total size across all rarities.
     */
    public static int totalSize() {
        // This counts registered entries regardless of dimension or weight, so it can be positive
        // while every pick returns null.
        int sum = 0;
        for (MobRarity r : MobRarity.values()) {
            sum += size(r);
        }
        return sum;
    }

    /**
     * Pick a random entry of {@code rarity} weighted by {@code weight} (rarity
     * ponderado). Returns {@code null} if the pool is empty or every weight in
     * it is {@code <= 0}.
     */
    public static DropPoolEntry pickRandom(MobRarity rarity, boolean isNether) {
        return pickFrom(getEntries(rarity), isNether);
    }

    /**
     * Pick a random entry of {@code rarity} and {@code group} weighted by weight.
     * Returns {@code null} if the pool is empty or total weight is non-positive.
     */
    public static DropPoolEntry pickRandom(MobRarity rarity, DropPoolEntry.DropGroup group, boolean isNether) {
        return pickFrom(getEntries(rarity, group), isNether);
    }

    /**
     * Common weighted-pick core. Two passes (total, then cumulative hand off)
     * keep it allocation-free; the trailing fallback returns the first positive
     * entry if floating-point rounding ever nudges the hit point to the end.
     */
    private static DropPoolEntry pickFrom(List<DropPoolEntry> pool, boolean isNether) {
        // An empty pool returns before any random value is drawn.
        if (pool.isEmpty()) {
            return null;
        }
        double total = 0.0;
        for (DropPoolEntry e : pool) {
            total += effectiveWeight(e, isNether);
        }
        if (total <= 0.0) {
            return null;
        }
        // nextDouble(total) draws from [0, total). For weights 2, 0, 3 the total is 5: a roll of
        // 1.0 picks the first entry, and a roll of 2.0 or 4.9 picks the third.
        double roll = java.util.concurrent.ThreadLocalRandom.current().nextDouble(total);
        double cumulative = 0.0;
        for (DropPoolEntry e : pool) {
            double w = effectiveWeight(e, isNether);
            // A zero-weight entry is skipped and never adds to cumulative, so a roll can never
            // land on it, not even when the roll equals the running sum.
            if (w <= 0.0) {
                continue;
            }
            cumulative += w;
            if (roll < cumulative) {
                return e;
            }
        }
        // Floating-point safety net: the loop should always return above. Otherwise
        // return the first entry that actually has weight (a zero-weight entry
        // would be an impossible-to-hit pick -> skip).
        for (DropPoolEntry e : pool) {
            if (effectiveWeight(e, isNether) > 0.0) {
                return e;
            }
        }
        return null;
    }

    /**
     * Whether any entry (across all rarities, both groups) targets {@code item}.
     * O(total).
     */
    public static boolean contains(Item item) {
        if (item == null) {
            return false;
        }
        for (MobRarity r : MobRarity.values()) {
            for (DropPoolEntry e : getEntries(r)) {
                // Items are compared by identity, not by equals().
                if (e.getItem() == item) {
                    return true;
                }
            }
        }
        return false;
    }
}
