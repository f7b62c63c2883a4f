// Stand-in for Brigadier's Command: only the members this mod calls.
package com.mojang.brigadier;

public interface Command<T> {
}
