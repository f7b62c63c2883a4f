// Stand-in for Minecraft's RenderStateShard: only the members this mod calls.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class TextureStateShard extends RenderStateShard {
    }
}
