// Stand-in for Minecraft's BuiltInRegistries: only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** The game's fixed registries. As under Forge, each is the same registry as its ForgeRegistries one. */
public class BuiltInRegistries {
    /** ITEM */
    public static final Registry<Item> f_257033_ = of(ForgeRegistries.ITEMS);
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = of(ForgeRegistries.ENTITY_TYPES);
    /** SOUND_EVENT */
    public static final Registry<SoundEvent> f_256894_ = of(ForgeRegistries.SOUND_EVENTS);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> of(IForgeRegistry<T> registry) {
        return new Registry<>() {
            @Override
            public ResourceLocation m_7981_(T value) {
                return registry.getKey(value);
            }

            @Override
            public T m_7745_(ResourceLocation name) {
                return registry.getValue(name);
            }

            @Override
            public String toString() {
                return registry.toString();
            }
        };
    }
}
