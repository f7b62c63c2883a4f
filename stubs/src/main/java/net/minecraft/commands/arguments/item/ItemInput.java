// Stand-in for Minecraft's ItemInput: only the members this mod calls.
package net.minecraft.commands.arguments.item;

public class ItemInput {
}
