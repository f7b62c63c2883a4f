// Stand-in for Forge's MinecraftForge: only the members this mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
