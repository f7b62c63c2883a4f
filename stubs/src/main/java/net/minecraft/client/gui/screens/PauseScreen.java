// Stand-in for Minecraft's PauseScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class PauseScreen extends Screen {
}
