// Stand-in for GeckoLib's CoreGeoBone: only the members this mod calls.
package software.bernie.geckolib.core.animatable.model;

/** A bone of a GeckoLib model: its rotation (radians) and whether it (or its children) is hidden. */
public interface CoreGeoBone {
    String getName();

    float getRotX();

    float getRotY();

    void setRotX(float rotation);

    void setRotY(float rotation);

    void setHidden(boolean hidden);

    void setChildrenHidden(boolean hidden);
}
