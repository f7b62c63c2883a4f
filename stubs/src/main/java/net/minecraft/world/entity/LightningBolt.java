// Stand-in for Minecraft's LightningBolt: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    // getCause: the player who called the lightning down (a channeling trident's thrower)
    public ServerPlayer m_147158_() {
        return cause;
    }

    // setCause (host side: the game sets it when a channeling trident calls the lightning)
    public void m_20879_(ServerPlayer cause) {
        this.cause = cause;
    }
}
