// Stand-in for Brigadier's CommandContextBuilder: only the members this mod calls.
package com.mojang.brigadier.context;

public class CommandContextBuilder<T> {
}
