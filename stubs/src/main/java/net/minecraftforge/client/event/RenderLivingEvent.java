// Stand-in for Forge's RenderLivingEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderLivingEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
