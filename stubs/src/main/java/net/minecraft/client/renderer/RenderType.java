// Stand-in for Minecraft's RenderType: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** A kind of geometry batch. One instance per kind and texture, so batches can be keyed on it. */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    // create
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new Composite(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Every kind built here gets the same state (only the texture, outline on) and the same format
     * and flags, where vanilla's entitySolid, entityTranslucent, eyes and the others each set
     * their own shader, transparency, lightmap and overlay states; the name also carries the
     * texture, unlike vanilla, where it is the kind alone.
     */
    private static RenderType textured(String kind, ResourceLocation texture) {
        return TYPES.computeIfAbsent(kind + "[" + texture + "]",
                key -> new Composite(key, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                        CompositeState.m_110628_().m_173290_(new TextureStateShard(texture, false, false))
                                .m_110691_(true)));
    }

    // entitySolid
    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("entity_solid", texture);
    }

    // entityCutoutNoCull
    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    // entityTranslucent
    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    // eyes
    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("eyes", texture);
    }

    // entityTranslucentEmissive
    public static RenderType m_234338_(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture);
    }

    // lightning
    public static RenderType m_110502_() {
        // Lightning here sets no state at all, where vanilla's sets a shader, lightning
        // transparency and a write mask.
        return TYPES.computeIfAbsent("lightning",
                key -> new Composite(key, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true,
                        CompositeState.m_110628_().m_110691_(false)));
    }

    private static final class Composite extends RenderType {
        private final CompositeState state;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                  boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // The state is kept but never applied here; in vanilla, setting up a batch sets up
            // each of its states.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }
    }

    public static final class CompositeState {
        private final ShaderStateShard shader;
        private final TextureStateShard texture;
        private final TransparencyStateShard transparency;
        private final CullStateShard cull;
        private final LightmapStateShard lightmap;
        private final OverlayStateShard overlay;
        private final WriteMaskStateShard writeMask;
        private final boolean outline;

        private CompositeState(CompositeStateBuilder b, boolean outline) {
            this.shader = b.shader;
            this.texture = b.texture;
            this.transparency = b.transparency;
            this.cull = b.cull;
            this.lightmap = b.lightmap;
            this.overlay = b.overlay;
            this.writeMask = b.writeMask;
            this.outline = outline;
        }

        // builder
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private TransparencyStateShard transparency;
            private CullStateShard cull;
            private LightmapStateShard lightmap;
            private OverlayStateShard overlay;
            private WriteMaskStateShard writeMask;

            // setShaderState
            public CompositeStateBuilder m_173292_(ShaderStateShard shader) {
                this.shader = shader;
                return this;
            }

            // setTextureState
            public CompositeStateBuilder m_173290_(TextureStateShard texture) {
                this.texture = texture;
                return this;
            }

            // setTransparencyState
            public CompositeStateBuilder m_110685_(TransparencyStateShard transparency) {
                this.transparency = transparency;
                return this;
            }

            // setCullState
            public CompositeStateBuilder m_110661_(CullStateShard cull) {
                this.cull = cull;
                return this;
            }

            // setLightmapState
            public CompositeStateBuilder m_110671_(LightmapStateShard lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            // setOverlayState
            public CompositeStateBuilder m_110677_(OverlayStateShard overlay) {
                this.overlay = overlay;
                return this;
            }

            // setWriteMaskState
            public CompositeStateBuilder m_110687_(WriteMaskStateShard writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            // createCompositeState
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
