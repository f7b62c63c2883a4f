// Stand-in for Forge's DistExecutor: only the members this mod calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
