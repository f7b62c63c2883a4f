// Stand-in for Minecraft's AbstractHorse: only the members this mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity {
    private UUID ownerUUID;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    // getOwnerUUID
    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    // getControllingPassenger: the rider steers the horse
    @Override
    public net.minecraft.world.entity.LivingEntity m_6688_() {
        return firstPassenger() instanceof net.minecraft.world.entity.LivingEntity rider ? rider : null;
    }
}
