// Stand-in for Minecraft's RenderStateShard: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named piece of render state; here only the name (and texture) is kept, nothing is set up. */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    // an entity shader state (used with setShaderState)
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard("entity_translucent_emissive_shader");
    // translucent transparency (used with setTransparencyState)
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency");
    // no culling (used with setCullState)
    protected static final CullStateShard f_110110_ = new CullStateShard("no_cull");
    // lightmap on (used with setLightmapState)
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard("lightmap");
    // overlay on (used with setOverlayState)
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard("overlay");
    // colour-only write mask (used with setWriteMaskState)
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard("color_write");

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        ShaderStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        TransparencyStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class CullStateShard extends RenderStateShard {
        CullStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        LightmapStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        OverlayStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        WriteMaskStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]", () -> { }, () -> { });
            this.texture = texture;
        }
    }
}
