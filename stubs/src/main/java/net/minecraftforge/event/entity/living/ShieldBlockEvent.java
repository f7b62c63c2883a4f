// Stand-in for Forge's ShieldBlockEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a shield blocks a hit; cancelling it lets the hit through. */
@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source) {
        super(blocker);
        this.source = source;
    }

    public DamageSource getDamageSource() {
        return source;
    }
}
