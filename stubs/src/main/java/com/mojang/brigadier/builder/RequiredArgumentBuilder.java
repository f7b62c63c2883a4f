// Stand-in for Brigadier's RequiredArgumentBuilder: only the members this mod calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> {
}
