// Stand-in for Minecraft's Enchantment: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Enchantment {
    private final Rarity rarity;
    private final EnchantmentCategory category;
    private final EquipmentSlot[] slots;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.category = category;
        this.slots = slots.clone();
    }

    /** The slots whose items this enchantment works from. */
    EquipmentSlot[] slots() {
        return slots;
    }

    /** getMaxLevel */
    public int m_6586_() {
        return 1;
    }

    /** getMinCost: the lowest enchanting cost for a level */
    public int m_6183_(int level) {
        return 1 + level * 10;
    }

    /** getMaxCost: the highest enchanting cost for a level */
    public int m_6175_(int level) {
        return m_6183_(level) + 5;
    }

    /** checkCompatibility: whether this can sit beside another enchantment (not itself) */
    protected boolean m_5975_(Enchantment other) {
        return this != other;
    }

    /** isCompatibleWith: both sides accept each other */
    public final boolean m_44695_(Enchantment other) {
        return m_5975_(other) && other.m_5975_(this);
    }

    /** isCurse */
    public boolean m_6589_() {
        return false;
    }

    /** canEnchant: whether the stack's item is of this enchantment's category */
    public boolean m_6081_(ItemStack stack) {
        return category.canEnchant(stack.m_41720_());
    }

    /** getFullname: the translated name, with the level in numerals unless the only level is 1 */
    public Component m_44700_(int level) {
        ResourceLocation key = ForgeRegistries.ENCHANTMENTS.getKey(this);
        String descriptionId = key == null ? "enchantment.unregistered"
                : "enchantment." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        MutableComponent name = Component.m_237115_(descriptionId)
                .m_130940_(m_6589_() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || m_6586_() != 1) {
            name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        }
        return name;
    }

    public enum Rarity {
        UNCOMMON
    }
}
