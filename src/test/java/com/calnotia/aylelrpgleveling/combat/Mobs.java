package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla zombie as the game registers it (type, id, default attributes), and zombies spawned in a level. */
public final class Mobs {
    private static EntityType<Zombie> zombieType;

    private Mobs() {
    }

    public static synchronized EntityType<Zombie> zombieType() {
        if (zombieType == null) {
            zombieType = registered("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, 20.0D, 0.23D, 2.0D);
        }
        return zombieType;
    }

    /**
     * Another vanilla type as the game registers it: under its id, with default attributes
     * (its max health, the rest as the zombie's) where the host has none.
     */
    static synchronized <T extends LivingEntity> EntityType<T> vanillaType(String path, EntityType.EntityFactory<T> factory,
            MobCategory category, double maxHealth) {
        return registered(path, factory, category, 1.0F, 2.0F, maxHealth, 0.25D, 0.0D);
    }

    /** The type under minecraft:{@code path}, registered with these size and default attributes where the host has none. */
    @SuppressWarnings("unchecked")
    private static <T extends LivingEntity> EntityType<T> registered(String path, EntityType.EntityFactory<T> factory,
            MobCategory category, float width, float height, double maxHealth, double speed, double armor) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        EntityType<T> type = ForgeRegistries.ENTITY_TYPES.containsKey(id)
                ? (EntityType<T>) ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
        if (type == null) {
            type = EntityType.Builder.<T>m_20704_(factory, category).m_20699_(width, height).m_20712_(path);
            ForgeRegistries.ENTITY_TYPES.register(id, type);
        }
        if (DefaultAttributes.m_22297_(type) == null) {
            DefaultAttributes.FORGE_SUPPLIERS.put(type, new AttributeSupplier.Builder()
                    .m_22268_(Attributes.f_22276_, maxHealth)
                    .m_22268_(Attributes.f_22277_, 35.0D)
                    .m_22268_(Attributes.f_22279_, speed)
                    .m_22268_(Attributes.f_22281_, 3.0D)
                    .m_22268_(Attributes.f_22284_, armor)
                    .m_22268_(Attributes.f_22278_, 0.0D)
                    .m_22268_(Attributes.f_22285_, 0.0D)
                    .m_22268_(Attributes.f_22283_, 4.0D)
                    .m_22265_());
        }
        return type;
    }

    /**
     * A zombie-like monster type of another mod, registered once under that id (built with the
     * bare path, as mods often do), with the zombie's default attributes.
     */
    @SuppressWarnings("unchecked")
    public static synchronized EntityType<Zombie> otherModType(String namespace, String path) {
        ResourceLocation id = new ResourceLocation(namespace, path);
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            EntityType<Zombie> type = EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20712_(path);
            ForgeRegistries.ENTITY_TYPES.register(id, type);
            DefaultAttributes.FORGE_SUPPLIERS.put(type, DefaultAttributes.m_22297_(zombieType()));
        }
        return (EntityType<Zombie>) ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /** A zombie placed at x, y, z and added to the level as a natural spawn would be. */
    public static Zombie spawnNaturalZombie(ServerLevel level, double x, double y, double z) {
        Zombie zombie = zombieType().m_20615_(level);
        zombie.m_6034_(x, y, z);
        level.m_7967_(zombie);
        return zombie;
    }

    /** A zombie added as a natural spawn {@code distance} blocks along the player's look direction. */
    public static Zombie spawnZombieAhead(ServerPlayer player, double distance) {
        Vec3 look = player.m_20154_();
        return spawnNaturalZombie(player.m_284548_(), player.m_20185_() + look.f_82479_ * distance, player.m_20186_(),
                player.m_20189_() + look.f_82481_ * distance);
    }

    /** A zombie with an imposed level 1, rank 0 profile (no random rank), added to the level. */
    public static Zombie spawnZombie(ServerLevel level, double x, double y, double z) {
        Zombie zombie = zombieType().m_20615_(level);
        zombie.m_6034_(x, y, z);
        zombie.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_LEVEL_TAG, 1);
        zombie.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_RANK_TAG, 0);
        level.m_7967_(zombie);
        return zombie;
    }

    /**
     * Swings at the target until a hit lands (a dodge cancels the swing and leaves no invulnerability
     * window, so the mob simply swings again); false if none of 40 swings landed.
     */
    static boolean hitUntilLanded(LivingEntity target, DamageSource source, float amount) {
        for (int i = 0; i < 40; i++) {
            if (target.m_6469_(source, amount)) {
                return true;
            }
        }
        return false;
    }
}
