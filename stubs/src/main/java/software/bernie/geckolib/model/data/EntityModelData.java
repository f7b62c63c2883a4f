// Stand-in for GeckoLib's EntityModelData: only the members this mod calls.
package software.bernie.geckolib.model.data;

public class EntityModelData {
}
