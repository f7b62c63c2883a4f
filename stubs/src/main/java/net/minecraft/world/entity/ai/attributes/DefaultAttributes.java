// Stand-in for Minecraft's DefaultAttributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    /**
     * Host side: the suppliers Forge collects through EntityAttributeCreationEvent (the event
     * fills this map; Forge keeps it beside the vanilla table). Read by getSupplier and by every
     * LivingEntity when it is built.
     */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_SUPPLIERS = new HashMap<>();

    private static final Map<EntityType<?>, AttributeSupplier> VANILLA = new HashMap<>();

    static {
        VANILLA.put(EntityType.PLAYER, LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22283_, Attributes.f_22283_.defaultValue)
                .m_22265_());
        VANILLA.put(EntityType.f_20565_, Mob.m_21552_().m_22268_(Attributes.f_22276_, 200.0D).m_22265_());
    }

    // getSupplier: the type's default attributes, or null when the type has none.
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier forge = FORGE_SUPPLIERS.get(type);
        return forge != null ? forge : VANILLA.get(type);
    }
}
