// Stand-in for Forge's Capability: only the members this mod calls.
package net.minecraftforge.common.capabilities;

/** One capability per type name, shared by every provider; providers compare it by identity. */
public class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
