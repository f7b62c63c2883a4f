// Stand-in for Minecraft's DefaultAttributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}
