// Stand-in for Forge's FMLEnvironment: only the members this mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

import java.util.Locale;

public class FMLEnvironment {
    /**
     * The physical side, from the system property fml.dist (CLIENT or DEDICATED_SERVER). The default
     * is CLIENT: the host runs the client and its integrated server in one JVM.
     */
    public static final Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT").trim().toUpperCase(Locale.ROOT));
}
