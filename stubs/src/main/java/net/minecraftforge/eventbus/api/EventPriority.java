// Stand-in for Forge's EventPriority: only the members this mod calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    ;
}
