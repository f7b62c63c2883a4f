// Stand-in for GeckoLib's EntityModelData: only the members this mod calls.
package software.bernie.geckolib.model.data;

/** How an entity is posed this frame: sitting, a child, head yaw and pitch (degrees). */
public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
