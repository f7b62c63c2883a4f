// Stand-in for Brigadier's CommandSyntaxException: only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
