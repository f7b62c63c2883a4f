// Stand-in for Minecraft's Language: only the members this mod calls.
package net.minecraft.locale;

public class Language {
}
