// Stand-in for Minecraft's CubeListBuilder: only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int texU;
    private int texV;

    // create
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    // texOffs
    public CubeListBuilder m_171514_(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    // addBox
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        // This stub stores a ModelPart.Cube at once, unlike Minecraft, which keeps a
        // CubeDefinition to bake later.
        cubes.add(new ModelPart.Cube(texU, texV, x, y, z, w, h, d));
        return this;
    }
}
