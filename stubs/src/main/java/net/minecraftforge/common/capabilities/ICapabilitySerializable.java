// Stand-in for Forge's ICapabilitySerializable: only the members this mod calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilitySerializable<T> {
}
