package com.calnotia.aylelrpgleveling.drop;

import com.calnotia.aylelrpgleveling.api.type.MobRarity;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Une entrée du pool de drop — un item du monde associé à une {@link MobRarity}.
 */
public final class DropPoolEntry {

    private final Item item;
    private final MobRarity rarity;
    private final Category category;
    private final DimensionConstraint dimensionConstraint;
    private final String configId;
    private final double weight;
    private final Supplier<ItemStack> stackFactory;

    /** Groupe de drop : {@code equipment} ou {@code loot}. */
    public enum DropGroup { EQUIPMENT, LOOT }

    /**
     * Catégorie de l'item. {@link #getGroup()} en déduit le groupe : EQUIPMENT et
     * EXTERNAL_EQUIPMENT ↔ groupe equipment, CARD/MISC ↔ groupe loot.
     */
    public enum Category {
        EQUIPMENT,
        CARD,
        /** Item à rareté fixe ({@link com.calnotia.aylelrpgleveling.api.style.TooltipStyle.RarityStyledItem}
         *  ou rareté native lue sur l'item). Groupe LOOT. */
        MISC,
        /** Item hors mod enregistré par le scan des items tiers ou par la config du
         *  pool vanilla. Groupe EQUIPMENT. */
        EXTERNAL_EQUIPMENT
    }

    /**
     * Contrainte dimensionnelle d'une entrée.
     */
    public enum DimensionConstraint {
        /** Disponible dans n'importe quelle dimension */
        ANY,
        /** Disponible uniquement dans le Nether */
        NETHER_ONLY,
        /** Jamais disponible dans le Nether */
        NEVER_NETHER
    }

    /**
     * Without a stack factory, getStackFactory() returns null.
     */
    public DropPoolEntry(Item item, MobRarity rarity, Category category, DimensionConstraint dimensionConstraint, String configId, double weight) {
        this(item, rarity, category, dimensionConstraint, configId, weight, null);
    }

    public DropPoolEntry(Item item, MobRarity rarity, Category category, DimensionConstraint dimensionConstraint,
                         String configId, double weight, Supplier<ItemStack> stackFactory) {
        this.stackFactory = stackFactory;
        this.item = item;
        this.rarity = rarity;
        this.category = category;
        this.dimensionConstraint = dimensionConstraint;
        this.configId = configId;
        // Zero, negative and NaN weights all fail the comparison and become 1.0. For example, 0,
        // -2 and NaN each give 1.0.
        this.weight = weight > 0 ? weight : 1.0;
    }

    /** Sans contrainte dimensionnelle, poids 1.0. */
    public DropPoolEntry(Item item, MobRarity rarity, Category category, String configId) {
        this(item, rarity, category, DimensionConstraint.ANY, configId, 1.0);
    }

    public Item getItem() { return item; }
    public MobRarity getRarity() { return rarity; }
    public Category getCategory() { return category; }

    /** Rattache la catégorie à un groupe de drop (LOOT si aucune catégorie). */
    public DropGroup getGroup() {
        // An entry with no category is treated as loot.
        if (category == null) return DropGroup.LOOT;
        // The switch expression has no default, so a new Category constant will not compile until
        // it is added here.
        return switch (category) {
            case EQUIPMENT, EXTERNAL_EQUIPMENT -> DropGroup.EQUIPMENT;
            case CARD, MISC -> DropGroup.LOOT;
        };
    }
    public DimensionConstraint getDimensionConstraint() { return dimensionConstraint; }
    /**
     * In the builder, only config-backed EQUIPMENT entries receive a config id, so only they are
     * rollable.
     */
    public String getConfigId() { return configId; }

    /** True si l'entrée porte un identifiant de config non vide. */
    public boolean isRollable() { return configId != null && !configId.isEmpty(); }

    /** Poids relatif de tirage (1.0 si le poids fourni n'est pas positif). */
    public double getWeight() { return weight; }

    /** Fabrique de stack alternative, ou null. */
    public Supplier<ItemStack> getStackFactory() { return stackFactory; }

    public boolean isAllowedInDimension(boolean isNether) {
        // dimensionConstraint must be non-null here, since switching on null throws
        // NullPointerException.
        return switch (dimensionConstraint) {
            case ANY -> true;
            case NETHER_ONLY -> isNether;
            case NEVER_NETHER -> !isNether;
        };
    }

    @Override
    public String toString() {
        // Dimension, weight and config id are left out.
        return "DropPoolEntry{" + item + ", " + rarity + ", " + category + "}";
    }
}
