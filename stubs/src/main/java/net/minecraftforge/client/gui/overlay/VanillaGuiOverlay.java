// Stand-in for Forge's VanillaGuiOverlay: only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
    ;
}
