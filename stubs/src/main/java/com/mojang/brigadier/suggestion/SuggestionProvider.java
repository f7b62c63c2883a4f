// Stand-in for Brigadier's SuggestionProvider: only the members this mod calls.
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<T> {
}
