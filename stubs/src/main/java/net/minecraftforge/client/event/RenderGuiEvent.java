// Stand-in for Forge's RenderGuiEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderGuiEvent {
    public static class Post {
    }
}
