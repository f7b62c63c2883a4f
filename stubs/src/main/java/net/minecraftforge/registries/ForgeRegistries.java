// Stand-in for Forge's ForgeRegistries: only the members this mod calls.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/** Declared in the order registries are filled: items, effects, sounds, potions, enchantments, entities... */
public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = vanilla("item", "air");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = vanilla("mob_effect", null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = vanilla("sound_event", null);
    public static final IForgeRegistry<Potion> POTIONS = vanilla("potion", "empty");
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = vanilla("enchantment", null);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = vanilla("entity_type", "pig");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = vanilla("menu", null);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = vanilla("attribute", null);

    /**
     * Each registry made here starts empty, so its default entry (air, pig, empty) exists only
     * once something registers it, unlike Forge, where vanilla entries are present before mods
     * register.
     */
    private static <V> IForgeRegistry<V> vanilla(String name, String defaultName) {
        return new ForgeRegistry<>(new ResourceLocation("minecraft", name),
                defaultName == null ? null : new ResourceLocation("minecraft", defaultName));
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "global_loot_modifier_serializers"));
    }
}
