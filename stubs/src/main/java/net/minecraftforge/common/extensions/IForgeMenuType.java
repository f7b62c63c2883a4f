// Stand-in for Forge's IForgeMenuType: only the members this mod calls.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType {
}
