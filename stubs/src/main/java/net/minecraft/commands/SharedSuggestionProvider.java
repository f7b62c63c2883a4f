// Stand-in for Minecraft's SharedSuggestionProvider: only the members this mod calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
