package com.calnotia.aylelrpgleveling.drop;

import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.calnotia.aylelrpgleveling.drop.DropPoolRegistry.Slice;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemClassifier;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Ejecuta las tiradas probabilísticas de dropeo. Cada fuente elige una rareza máxima
 * y delega aquí el resto: recorre las rarezas de la más alta a la más baja, tira contra
 * la tasa por rareza (multiplicada por {@code 1 + playerBonus}) y, al acertar, rolea un
 * item de ese pool devolviendo el {@link ItemStack} creado.
 *
 * <p>La fuente pasa la dimensión (que filtra el pool) y si es un mob (para escoger la
 * tasa base por rareza: mob vs cofre). Devuelve una lista porque una tirada puede dar
 * varios items.
 */
public final class DropRollExecutor {

    private DropRollExecutor() {
    }

    /**
     * Tira las rarezas desde {@code maxRarity} hacia abajo.
     *
     * @param maxRarity   rareza máxima que puede salir (de la fuente)
     * @param isNether    true si es dimensión del Nether (filtra el pool)
     * @param isMob       true para usar la tasa por rareza de mobs (vs cofres)
     * @param playerBonus bonus que multiplica la tasa como {@code 1 + playerBonus};
     *                    0 = sin bonus
     * @return items generados (vacía si nada acertó)
     */
    public static List<ItemStack> roll(MobRarity maxRarity, boolean isNether,
                                       boolean isMob, double playerBonus,
                                       RandomSource random) {
        List<ItemStack> drops = new ArrayList<ItemStack>();
        // A cap of 0 or less means no limit, since every cap check is guarded by cap > 0.
        int cap = JsonConfigManager.getMaxDropsPerRoll();
        boolean splitEquipment = JsonConfigManager.isSplitDropRollsEnabled();

        if (splitEquipment) {
            // Tiradas divididas e independientes, cada una con su propio tope:
            //   • equipo propio (categoría EQUIPMENT);
            //   • botín del grupo LOOT.
            rollFamily(drops, null, Slice.OUR_EQUIPMENT, maxRarity, isNether, isMob, playerBonus, random, cap);
            rollFamily(drops, DropPoolEntry.DropGroup.LOOT, null,
                    maxRarity, isNether, isMob, playerBonus, random, cap);
        } else {
            // Tirada única: pool combinado que excluye artefactos externos.
            rollFamily(drops, null, Slice.ALL_BUT_EXTERNAL_EQUIPMENT, maxRarity, isNether, isMob, playerBonus, random, cap);
        }
        // Artefactos externos, SOLO a veces (tasa configurable).
        // Las tiradas anteriores omiten EXTERNAL_EQUIPMENT, excepto esta tirada opcional.
        double extChance = JsonConfigManager.getExternalEquipmentRollChance();
        // The gate draw happens only when extChance > 0, so with chance 0 no random value is
        // consumed here.
        if (extChance > 0.0 && random.m_188500_() < extChance) {
            rollFamily(drops, null, Slice.EXTERNAL_EQUIPMENT, maxRarity, isNether, isMob, playerBonus, random, cap);
        }

        // Tirada bonus decreciente (opcional), tras el roleo base: con prob.
        // decreciente entrega drops extra.
        if (!drops.isEmpty()) {
            // Bonus rolls run only if the base rolls produced something. With cap 4 the global cap
            // is 12 in split mode and 8 otherwise; with cap 0 the bonus is limited only by
            // getBonusRollMax().
            int globalCap = cap > 0 ? cap * (splitEquipment ? 3 : 2) : 0;
            rollBonus(drops, maxRarity, isNether, isMob, playerBonus, random, globalCap);
        }
        return drops;
    }

    /** Una tirada por rareza (de la más alta a la más baja) sobre un grupo o slice del pool, capada por {@code cap}. */
    private static void rollFamily(List<ItemStack> out, DropPoolEntry.DropGroup group, Slice slice,
                                   MobRarity maxRarity, boolean isNether,
                                   boolean isMob, double chance,
                                   RandomSource random, int cap) {
        int rolled = 0;
        // Recorremos de la rareza MÁS ALTA hacia la más baja, limitado por la rareza
        // máxima de la fuente. En cada rareza tiramos una vez contra su tasa; cada
        // acierto añade un item, hasta llegar al tope.
        MobRarity[] values = MobRarity.values();
        // Iterates from the last enum constant down, which makes the highest ordinal the highest
        // rarity. Rarities whose ordinal is above maxRarity are skipped.
        for (int i = values.length - 1; i >= 0; i--) {
            MobRarity rarity = values[i];
            if (rarity.ordinal() > maxRarity.ordinal()) {
                continue;
            }
            int size = slice != null ? DropPoolRegistry.size(rarity, slice)
                    : group == null ? DropPoolRegistry.size(rarity) : DropPoolRegistry.size(rarity, group);
            // The size counts registered entries. A pool whose weights are all zero in this
            // dimension still consumes a draw, and the pick then returns null.
            if (size == 0) {
                continue;
            }
            // Tasa por rareza: distinta para mobs y cofres.
            double rate = isMob
                    ? JsonConfigManager.getMobDropRateForRarity(rarity.name())
                    : JsonConfigManager.getContainerDropRateForRarity(rarity.name());
            if (rate <= 0.0) {
                continue;
            }
            // El bonus empuja la TASA (no el peso).
            double effective = rate * (1.0 + chance);
            if (random.m_188500_() > effective) {
                continue;
            }
            DropPoolEntry entry = slice != null ? DropPoolRegistry.pickRandom(rarity, slice, isNether)
                    : group == null ? DropPoolRegistry.pickRandom(rarity, isNether)
                    : DropPoolRegistry.pickRandom(rarity, group, isNether);
            if (entry != null) {
                ItemStack result = createStack(entry);
                if (!result.m_41619_()) {
                    out.add(result);
                    rolled++;
                    // Only stacks that were actually added count toward the cap, and the cap
                    // restarts for each rollFamily call.
                    if (cap > 0 && rolled >= cap) {   // cap de drops por tirada (de esta familia)
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tirada bonus decreciente tras el roleo base. Cada intento tira contra una
     * probabilidad que se multiplica por {@code decay} tras cada intento superado.
     * Limitada por {@link JsonConfigManager#getBonusRollMax()} y por {@code cap}
     * drops totales; desactivada si {@code bonusRollChance <= 0}. El item extra se
     * escoge recorriendo las rarezas de la más alta a la más baja.
     */
    private static void rollBonus(List<ItemStack> out, MobRarity maxRarity, boolean isNether,
                                  boolean isMob, double chance, RandomSource random, int cap) {
        double base = JsonConfigManager.getBonusRollChance();
        if (base <= 0.0) {
            return;
        }
        double decay = JsonConfigManager.getBonusRollDecay();
        int max = JsonConfigManager.getBonusRollMax();
        double p = base;
        // If max is 0 or less, no bonus attempt is made.
        for (int i = 0; i < max; i++) {
            // The cap counts the whole output list, base drops included: with a cap of 8 and 5
            // base drops, at most 3 bonus items are added.
            if (cap > 0 && out.size() >= cap) {
                return;
            }
            if (random.m_188500_() > p) {
                return;   // primer fallo corta la cadena
            }
            // A passed check that yields no entry still uses up the attempt and decays p.
            DropPoolEntry entry = pickAnyRarity(maxRarity, isNether, isMob, chance, random);
            if (entry != null) {
                ItemStack result = createStack(entry);
                if (!result.m_41619_()) {
                    out.add(result);
                }
            }
            // With base 0.5 and decay 0.5 the successive thresholds are 0.5, 0.25, 0.125.
            p *= decay;   // cada intento bonus decae la probabilidad del siguiente
        }
    }

    /** Escoge un pool por rareza (de la max hacia abajo) con probabilidad de nivel y pickea un item ponderado. */
    private static DropPoolEntry pickAnyRarity(MobRarity maxRarity, boolean isNether,
                                               boolean isMob,
                                               double chance, RandomSource random) {
        MobRarity[] values = MobRarity.values();
        // Returns on the first rarity that hits, so one call yields at most one entry and higher
        // rarities get the first chance.
        for (int i = values.length - 1; i >= 0; i--) {
            MobRarity rarity = values[i];
            if (rarity.ordinal() > maxRarity.ordinal()) {
                continue;
            }
            if (DropPoolRegistry.size(rarity, Slice.ALL_BUT_EXTERNAL_EQUIPMENT) == 0) {
                continue;
            }
            double rate = isMob
                    ? JsonConfigManager.getMobDropRateForRarity(rarity.name())
                    : JsonConfigManager.getContainerDropRateForRarity(rarity.name());
            if (rate <= 0.0) {
                continue;
            }
            double effective = rate * (1.0 + chance);
            if (random.m_188500_() > effective) {
                continue;
            }
            // El bonus no toca equipo externo: escoge dentro del complemento (todo-menos-externo).
            DropPoolEntry e = DropPoolRegistry.pickRandom(rarity, Slice.ALL_BUT_EXTERNAL_EQUIPMENT, isNether);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Crea la copia, la rolea con la estrategia que pide su {@code category} y devuelve el resultado. */
    private static ItemStack createStack(DropPoolEntry entry) {
        // Las cartas de clase se crean con su propio método, de una en una.
        if (entry.getCategory() == DropPoolEntry.Category.CARD
                && entry.getItem() instanceof ClassCardItem cardItem) {
            // Cards skip the stack factory, the config roll and the generic roll, and are always
            // created with count 1.
            ItemStack card = cardItem.createCard(1);
            RPGItemStatRoller.rollCardSellValue(card, entry.getRarity().name(), 1);
            return card;
        }

        ItemStack stack = createBaseStack(entry);
        // Rollable is checked before category, so a rollable EXTERNAL_EQUIPMENT entry uses its
        // config roll rather than the generic one.
        if (entry.isRollable()) {
            // Pieza RPG con config: aplica el roll de stats.
            RPGItemStatRoller.rollItemWithRarity(stack, entry.getConfigId(), entry.getRarity());
        } else if (entry.getCategory() == DropPoolEntry.Category.EXTERNAL_EQUIPMENT) {
            // Artefacto externo → roleador genérico según su slot de armadura.
            ItemStatsConfigLoader.GenericArmorSlot slot = RPGItemClassifier.getArmorSlot(stack);
            RPGItemStatRoller.rollGenericItem(stack, entry.getRarity(), slot);
        } else {
            // Entry con item definido pero sin config: solo valor de venta.
            RPGItemStatRoller.rollSellValuePublic(stack, entry.getRarity().name());
        }
        return stack;
    }

    /**
     * Resuelve en vivo la copia base de la entrada: la {@code stackFactory} (si da un
     * stack no vacío) o un stack simple del item de la entrada.
     */
    private static ItemStack createBaseStack(DropPoolEntry entry) {
        Supplier<ItemStack> factory = entry.getStackFactory();
        if (factory != null) {
            try {
                // The factory is called once per drop and its stack is returned as is.
                ItemStack custom = factory.get();
                if (custom != null && !custom.m_41619_()) {
                    return custom;
                }
                // Resultado nulo o vacío → respaldo al item simple.
            } catch (Throwable t) {
                // Falla de la factoría → respaldo al item simple (nunca mata el drop).
            }
        }
        // The fallback stack always has count 1.
        return new ItemStack(entry.getItem(), 1);
    }
}
