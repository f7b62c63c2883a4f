// Stand-in for Minecraft's EndDragonFight: only the members this mod calls.
package net.minecraft.world.level.dimension.end;

/** The End's dragon fight; the mod only hands it to a dragon. */
public class EndDragonFight {
}
