// Stand-in for Forge's ForgeMod: only the members this mod calls.
package net.minecraftforge.common;

public class ForgeMod {
}
