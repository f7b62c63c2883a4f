// Stand-in for Minecraft's LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
}
