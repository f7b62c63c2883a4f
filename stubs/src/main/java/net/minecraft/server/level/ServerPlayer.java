// Stand-in for Minecraft's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    // connection: the player's link to its client (null until the player has logged in)
    public ServerGamePacketListenerImpl f_8906_;
    // server
    public final MinecraftServer f_8924_;
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    // serverLevel
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    // getStats
    public ServerStatsCounter m_8951_() {
        return stats;
    }

    // awardStat
    @Override
    public void m_36246_(Stat<?> stat) {
        stats.m_13023_(this, stat, 1);
    }

    // awardKillScore: counts the kill in the killed type's statistic
    @Override
    public void m_5993_(Entity killed, int score, DamageSource source) {
        m_36246_(Stats.f_12986_.m_12902_(killed.m_6095_()));
    }

    // hasPermissions: the operator level of the player's profile on this server
    @Override
    public boolean m_20310_(int level) {
        return f_8924_.m_129944_(m_36316_()) >= level;
    }

    // closeContainer: back to the player's own inventory menu
    public void m_6915_() {
        // Forge: PlayerContainerEvent.Close, while the closed menu is still the open one.
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this));
        this.f_36096_ = this.f_36095_;
    }
}
