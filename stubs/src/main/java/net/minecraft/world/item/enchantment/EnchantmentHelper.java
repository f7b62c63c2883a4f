// Stand-in for Minecraft's EnchantmentHelper: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Reads enchantments from stack tags: a list of {id: "namespace:path", lvl: level}. */
public class EnchantmentHelper {
    /** getEnchantmentLevel of one entry of an enchantment list */
    public static int m_182438_(CompoundTag entry) {
        return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
    }

    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation key = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
        if (key == null) return 0;
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            if (key.equals(id)) return m_182438_(entry);
        }
        return 0;
    }

    /** getEnchantments: those on the stack (a book's stored ones for an enchanted book) */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        ListTag list = stack.m_41720_() instanceof EnchantedBookItem
                ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_();
        Map<Enchantment, Integer> found = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (enchantment != null) found.put(enchantment, m_182438_(entry));
        }
        return found;
    }

    /** getEnchantmentLevel on an entity: the highest among the items in the enchantment's slots */
    public static int m_44836_(Enchantment enchantment, LivingEntity entity) {
        int best = 0;
        for (EquipmentSlot slot : enchantment.slots()) {
            best = Math.max(best, m_44843_(enchantment, entity.m_6844_(slot)));
        }
        return best;
    }

    /** getFireAspect */
    public static int m_44914_(LivingEntity entity) {
        return m_44836_(Enchantments.f_44981_, entity);
    }

    /**
     * getRandomItemWith: one of the entity's items, in the enchantment's slots, that carries it and
     * passes the filter, chosen at random; null when there is none.
     */
    public static Map.Entry<EquipmentSlot, ItemStack> m_44839_(Enchantment enchantment, LivingEntity entity,
                                                              Predicate<ItemStack> filter) {
        List<Map.Entry<EquipmentSlot, ItemStack>> candidates = new ArrayList<>();
        for (EquipmentSlot slot : enchantment.slots()) {
            ItemStack stack = entity.m_6844_(slot);
            if (!stack.m_41619_() && m_44843_(enchantment, stack) > 0 && filter.test(stack)) {
                candidates.add(new AbstractMap.SimpleImmutableEntry<>(slot, stack));
            }
        }
        return candidates.isEmpty() ? null : candidates.get(entity.m_217043_().m_188503_(candidates.size()));
    }
}
