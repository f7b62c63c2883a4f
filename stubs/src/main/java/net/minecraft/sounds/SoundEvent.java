// Stand-in for Minecraft's SoundEvent: only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
