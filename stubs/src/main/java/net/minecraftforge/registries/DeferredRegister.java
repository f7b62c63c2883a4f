// Stand-in for Forge's DeferredRegister: only the members this mod calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
