package com.calnotia.aylelrpgleveling.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.registries.ForgeRegistries;

/** A vanilla zombie as the game registers it, spawned in the player's level in front of them. */
final class ClientMobs {
    private ClientMobs() {
    }

    @SuppressWarnings("unchecked")
    private static synchronized EntityType<Zombie> zombieType() {
        ResourceLocation id = new ResourceLocation("minecraft", "zombie");
        if (ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            return (EntityType<Zombie>) ForgeRegistries.ENTITY_TYPES.getValue(id);
        }
        EntityType<Zombie> type = EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER)
                .m_20699_(0.6F, 1.95F).m_20712_("zombie");
        ForgeRegistries.ENTITY_TYPES.register(id, type);
        if (DefaultAttributes.m_22297_(type) == null) {
            DefaultAttributes.FORGE_SUPPLIERS.put(type, new AttributeSupplier.Builder()
                    .m_22268_(Attributes.f_22276_, 20.0D)
                    .m_22268_(Attributes.f_22277_, 35.0D)
                    .m_22268_(Attributes.f_22279_, 0.23D)
                    .m_22268_(Attributes.f_22281_, 3.0D)
                    .m_22268_(Attributes.f_22284_, 2.0D)
                    .m_22268_(Attributes.f_22278_, 0.0D)
                    .m_22268_(Attributes.f_22285_, 0.0D)
                    .m_22268_(Attributes.f_22283_, 4.0D)
                    .m_22265_());
        }
        return type;
    }

    /** A zombie {@code distance} blocks along the player's look direction. */
    static Zombie spawnZombie(ServerPlayer player, double distance) {
        Zombie zombie = zombieType().m_20615_(player.m_9236_());
        net.minecraft.world.phys.Vec3 look = player.m_20154_();
        zombie.m_6034_(player.m_20185_() + look.f_82479_ * distance, player.m_20186_(), player.m_20189_() + look.f_82481_ * distance);
        player.m_9236_().m_7967_(zombie);
        return zombie;
    }
}
