// Stand-in for Minecraft's HoverEvent: only the members this mod calls.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action<T> {
    }
    public static class EntityTooltipInfo {
    }
}
