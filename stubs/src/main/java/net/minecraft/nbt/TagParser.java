// Stand-in for Minecraft's TagParser: only the members this mod calls.
package net.minecraft.nbt;

public class TagParser {
}
