// Stand-in for Brigadier's ParsedArgument: only the members this mod calls.
package com.mojang.brigadier.context;

public class ParsedArgument<T, U> {
}
