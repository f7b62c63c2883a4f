// Stand-in for Minecraft's ComponentContents: what a component holds before its style and siblings (text or a translation key).
package net.minecraft.network.chat;

public interface ComponentContents {
}
