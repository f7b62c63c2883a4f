// Stand-in for Minecraft's CommandBuildContext: only the members this mod calls.
package net.minecraft.commands;

public interface CommandBuildContext {
}
