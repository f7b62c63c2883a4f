// Stand-in for Forge's ScreenEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class MouseScrolled {
        public static class Pre {
        }
    }
}
