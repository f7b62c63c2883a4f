// Stand-in for Minecraft's ClientboundAddPlayerPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;

/** Spawns a player entity on the client. */
public class ClientboundAddPlayerPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final UUID playerId;

    public ClientboundAddPlayerPacket(Player player) {
        this.entityId = player.m_19879_();
        this.playerId = player.m_20148_();
    }

    public int getEntityId() {
        return entityId;
    }

    @Override
    public String toString() {
        return "ClientboundAddPlayerPacket{entity=" + entityId + ", player=" + playerId + "}";
    }
}
