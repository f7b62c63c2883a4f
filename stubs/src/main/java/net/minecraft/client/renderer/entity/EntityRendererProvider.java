// Stand-in for Minecraft's EntityRendererProvider: only the members this mod calls.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T> {
    public static class Context {
    }
}
