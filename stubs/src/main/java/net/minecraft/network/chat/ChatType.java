// Stand-in for Minecraft's ChatType: only the members this mod calls.
package net.minecraft.network.chat;

public class ChatType {
    public static class BoundNetwork {
    }
}
