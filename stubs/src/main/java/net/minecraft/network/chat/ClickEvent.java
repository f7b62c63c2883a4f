// Stand-in for Minecraft's ClickEvent: only the members this mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        ;
    }
}
