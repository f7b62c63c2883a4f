// Stand-in for Minecraft's DamageSource: only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    // The source of damage of the given type, dealt by directEntity on behalf of causingEntity (either may be null).
    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    // getEntity: who is to blame
    public Entity m_7639_() {
        return causingEntity;
    }

    // getDirectEntity: what hit
    public Entity m_7640_() {
        return directEntity;
    }

    // typeHolder
    public Holder<DamageType> m_269150_() {
        return new TypeHolder(type);
    }

    // is(TagKey)
    public boolean m_269533_(TagKey<DamageType> tag) {
        return DamageTypes.inTag(type, tag);
    }

    // is(ResourceKey)
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.m_135782_() + ")";
    }

    // The registered damage type, known here by its key.
    private record TypeHolder(ResourceKey<DamageType> key) implements Holder<DamageType> {
        // unwrapKey
        @Override
        public Optional<ResourceKey<DamageType>> m_203543_() {
            return Optional.of(key);
        }
    }
}
