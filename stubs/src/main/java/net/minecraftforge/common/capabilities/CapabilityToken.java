// Stand-in for Forge's CapabilityToken: only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class CapabilityToken<T> {
}
