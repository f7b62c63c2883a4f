// Stand-in for Forge's Tags: only the members this mod calls.
package net.minecraftforge.common;

public class Tags {
    public static class EntityTypes {
    }
}
