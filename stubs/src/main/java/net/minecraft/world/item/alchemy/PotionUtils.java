// Stand-in for Minecraft's PotionUtils: only the members this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Reads the potion a stack holds (its tag's "Potion" id). */
public class PotionUtils {
    /** The potion of a stack that names none, or names one that is not registered: no effects. */
    private static final Potion NO_POTION = new Potion();

    static {
        ForgeRegistries.POTIONS.register(ResourceLocation.m_135820_("minecraft:empty"), NO_POTION);
    }

    /** getPotion */
    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("Potion")) return NO_POTION;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Potion"));
        Potion potion = id == null ? null : ForgeRegistries.POTIONS.getValue(id);
        return potion == null ? NO_POTION : potion;
    }

    /** getMobEffects: the effects of the stack's potion */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        return new ArrayList<>(m_43579_(stack).m_43488_());
    }
}
