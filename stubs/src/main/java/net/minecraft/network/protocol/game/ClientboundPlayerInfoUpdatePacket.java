// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoUpdatePacket {
    public enum Action {
        ;
    }
    public static class Entry {
    }
}
