// Stand-in for Minecraft's BuiltInRegistries: only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** The game's fixed registries; the host registers the vanilla and mod values in them. */
public class BuiltInRegistries {
    /** ITEM */
    public static final MappedRegistry<Item> f_257033_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "item")));
    /** ENTITY_TYPE */
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
    /** SOUND_EVENT */
    public static final MappedRegistry<SoundEvent> f_256894_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "sound_event")));

    private BuiltInRegistries() {
    }
}
