// Stand-in for Minecraft's NarrationElementOutput: only the members this mod calls.
package net.minecraft.client.gui.narration;

/** Where a widget's narration would go; nothing is spoken here. */
public interface NarrationElementOutput {
}
