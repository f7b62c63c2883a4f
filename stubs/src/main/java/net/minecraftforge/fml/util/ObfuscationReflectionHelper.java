// Stand-in for Forge's ObfuscationReflectionHelper: only the members this mod calls.
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
