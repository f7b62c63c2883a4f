// Stand-in for Minecraft's ShieldItem: only the members this mod calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
