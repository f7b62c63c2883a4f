// Stand-in for Minecraft's ClientboundBundlePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/** Several packets the client applies together. */
public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<ClientGamePacketListener>> packets = new ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet<ClientGamePacketListener>> packets) {
        packets.forEach(this.packets::add);
    }

    public Iterable<Packet<ClientGamePacketListener>> subPackets() {
        return packets;
    }
}
