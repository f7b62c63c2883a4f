// Stand-in for Brigadier's LiteralCommandNode: only the members this mod calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<T> {
}
