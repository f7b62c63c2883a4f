// Stand-in for Forge's NetworkRegistry: only the members this mod calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
