// Stand-in for Forge's ChunkEvent: only the members this mod calls.
package net.minecraftforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
}
