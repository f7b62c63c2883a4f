// Stand-in for Forge's LogicalSide: only the members this mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
