// Stand-in for Brigadier's ParsedCommandNode: only the members this mod calls.
package com.mojang.brigadier.context;

public class ParsedCommandNode<T> {
}
