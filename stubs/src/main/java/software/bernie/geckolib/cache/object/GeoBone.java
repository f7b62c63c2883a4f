// Stand-in for GeckoLib's GeoBone: only the members this mod calls.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
