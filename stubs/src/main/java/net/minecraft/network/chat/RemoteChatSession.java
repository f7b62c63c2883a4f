// Stand-in for Minecraft's RemoteChatSession: only the members this mod calls.
package net.minecraft.network.chat;

public class RemoteChatSession {
    public static class Data {
    }
}
