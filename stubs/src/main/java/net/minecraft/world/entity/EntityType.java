// Stand-in for Minecraft's EntityType: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    // The player's type (a line of the mod names it by this name). Players are not made by their type.
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>m_20704_(null, MobCategory.MISC)
            .m_20699_(0.6F, 1.8F));
    // ENDER_DRAGON
    public static final EntityType<EnderDragon> f_20565_ = register("ender_dragon",
            Builder.<EnderDragon>m_20704_(EnderDragon::new, MobCategory.MONSTER).m_20719_().m_20699_(16.0F, 8.0F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final boolean canSerialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceLocation id;
    // The entity type tags this type was put in by the game's data.
    private final Set<TagKey<EntityType<?>>> tags = ConcurrentHashMap.newKeySet();

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune,
                       boolean canSummon, boolean canSerialize, int clientTrackingRange, int updateInterval,
                       ResourceLocation id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.canSerialize = canSerialize;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    /** The vanilla types this host has, each registered under its id when this class loads. */
    private static <T extends Entity> EntityType<T> register(String path, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(path);
        ForgeRegistries.ENTITY_TYPES.register(type.id, type);
        return type;
    }

    // getKey: the type's key in the entity type registry
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    // create: a new entity of this type in the level, or null for a type that cannot be made so
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    // getCategory
    public MobCategory m_20674_() {
        return category;
    }

    // getDescriptionId
    public String m_20675_() {
        return "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    // getDescription
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    // getAABB: the box an entity of this type takes at the given feet position
    public AABB m_20585_(double x, double y, double z) {
        double half = width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    // is(TagKey)
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    /** Host side: puts this type in a tag when the game's tag data is loaded. */
    public void bindTag(TagKey<EntityType<?>> tag) {
        tags.add(tag);
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    boolean fireImmune() {
        return fireImmune;
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private boolean canSummon = true;
        private boolean canSerialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        // of
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        // sized
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        // clientTrackingRange
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        // updateInterval
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        // noSummon
        public Builder<T> m_20716_() {
            this.canSummon = false;
            return this;
        }

        // noSave
        public Builder<T> m_20698_() {
            this.canSerialize = false;
            return this;
        }

        // fireImmune
        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        // build: the id is "namespace:path", or a bare path in the minecraft namespace
        public EntityType<T> m_20712_(String id) {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            if (location == null) throw new IllegalArgumentException("Bad entity type id: " + id);
            return new EntityType<>(factory, category, width, height, fireImmune, canSummon, canSerialize,
                    clientTrackingRange, updateInterval, location);
        }
    }
}
