// Stand-in for Minecraft's ArmorMaterials: only the members this mod calls.
package net.minecraft.world.item;

public enum ArmorMaterials {
    ;
}
