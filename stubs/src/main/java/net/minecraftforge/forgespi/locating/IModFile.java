// Stand-in for Forge's IModFile: only the members this mod calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource inside the mod file, from its path segments. */
    Path findResource(String... pathName);
}
