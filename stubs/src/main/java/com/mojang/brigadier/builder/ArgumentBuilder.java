// Stand-in for Brigadier's ArgumentBuilder: only the members this mod calls.
package com.mojang.brigadier.builder;

public class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
