// Stand-in for Forge's IModFileInfo: only the members this mod calls.
package net.minecraftforge.forgespi.language;

public interface IModFileInfo {
}
