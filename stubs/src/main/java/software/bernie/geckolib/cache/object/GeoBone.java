// Stand-in for GeckoLib's GeoBone: only the members this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * A bone with rotation and hidden flag; setChildrenHidden sets direct children's flags, whereas
 * GeckoLib keeps a separate flag on this bone.
 */
public class GeoBone implements CoreGeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float rotX;
    private float rotY;
    private boolean hidden;

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public float getRotX() {
        return rotX;
    }

    @Override
    public float getRotY() {
        return rotY;
    }

    @Override
    public void setRotX(float rotation) {
        this.rotX = rotation;
    }

    @Override
    public void setRotY(float rotation) {
        this.rotY = rotation;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void setChildrenHidden(boolean hidden) {
        for (GeoBone child : children) {
            child.setHidden(hidden);
        }
    }

    public boolean isHidden() {
        return hidden;
    }
}
