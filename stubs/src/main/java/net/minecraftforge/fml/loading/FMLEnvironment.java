// Stand-in for Forge's FMLEnvironment: only the members this mod calls.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
