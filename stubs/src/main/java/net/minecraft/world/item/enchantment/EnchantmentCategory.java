// Stand-in for Minecraft's EnchantmentCategory: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;

/**
 * The items an enchantment can go on. Vanilla makes this an enum that Forge lets mods extend at
 * run time through create(name, predicate); without that patching a plain class holds the
 * vanilla categories and the ones mods create.
 */
public final class EnchantmentCategory {
    /** Any armor piece. */
    public static final EnchantmentCategory ARMOR = new EnchantmentCategory("ARMOR", item -> item instanceof ArmorItem);

    private final String name;
    private final Predicate<Item> delegate;

    private EnchantmentCategory(String name, Predicate<Item> delegate) {
        this.name = name;
        this.delegate = delegate;
    }

    /** Forge: a new category of the items the predicate accepts. */
    public static EnchantmentCategory create(String name, Predicate<Item> delegate) {
        return new EnchantmentCategory(name, delegate);
    }

    /** Whether an item belongs to this category. */
    boolean canEnchant(Item item) {
        return delegate.test(item);
    }

    @Override
    public String toString() {
        return name;
    }
}
