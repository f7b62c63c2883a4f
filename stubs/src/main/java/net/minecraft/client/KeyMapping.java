// Stand-in for Minecraft's KeyMapping: only the members this mod calls.
package net.minecraft.client;

public class KeyMapping {
}
