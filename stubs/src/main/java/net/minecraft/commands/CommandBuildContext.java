// Stand-in for Minecraft's CommandBuildContext: only the members this mod calls.
package net.minecraft.commands;

/** What argument types may look up while a command tree is built; item ids are looked up in the item registry. */
public interface CommandBuildContext {
}
