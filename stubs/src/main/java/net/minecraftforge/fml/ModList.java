// Stand-in for Forge's ModList: only the members this mod calls.
package net.minecraftforge.fml;

public class ModList {
}
