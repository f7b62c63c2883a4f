// Stand-in for GeckoLib's AnimationProcessor: the bones of a loaded model, by name.
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    /** The bone of that name, or null when the model has none (or no model file was loaded). */
    public CoreGeoBone getBone(String boneName) {
        return bones.get(boneName);
    }

    /** Sets the bones of the loaded model. */
    public void setActiveModel(Collection<? extends CoreGeoBone> modelBones) {
        bones.clear();
        for (CoreGeoBone bone : modelBones) {
            bones.put(bone.getName(), bone);
        }
    }

    public Collection<CoreGeoBone> getRegisteredBones() {
        return bones.values();
    }
}
