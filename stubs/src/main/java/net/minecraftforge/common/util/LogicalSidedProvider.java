// Stand-in for Forge's LogicalSidedProvider: only the members this mod calls.
package net.minecraftforge.common.util;

public class LogicalSidedProvider {
}
