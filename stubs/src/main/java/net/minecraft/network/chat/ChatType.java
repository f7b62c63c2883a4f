// Stand-in for Minecraft's ChatType: only the members this mod calls.
package net.minecraft.network.chat;

public class ChatType {
    private ChatType() {
    }

    /** A chat type as sent to a client: its registry id, the sender name and the optional target name. */
    public record BoundNetwork(int chatType, Component name, Component targetName) {
    }
}
