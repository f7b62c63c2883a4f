// Stand-in for Forge's AnvilUpdateEvent: only the members this mod calls.
package net.minecraftforge.event;

public class AnvilUpdateEvent {
}
