// Stand-in for Minecraft's Style: only the members this mod calls.
package net.minecraft.network.chat;

public class Style {
}
