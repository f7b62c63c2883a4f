// Stand-in for Minecraft's EntityArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
