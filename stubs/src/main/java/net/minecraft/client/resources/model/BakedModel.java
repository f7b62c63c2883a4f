// Stand-in for Minecraft's BakedModel: only the members this mod calls.
package net.minecraft.client.resources.model;

/** A model ready to draw; the mod only hands it on to the item renderer. */
public interface BakedModel {
}
