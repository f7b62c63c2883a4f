// Stand-in for Minecraft's Sheets: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    private static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    private static final RenderType TRANSLUCENT_ITEM_SHEET = sheet("item_entity_translucent_cull");
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = sheet("entity_translucent_cull");

    /**
     * Only the atlas texture is set here; vanilla's sheets are translucent entity types with full
     * render state.
     */
    private static RenderType sheet(String kind) {
        return RenderType.m_173215_(kind + "[" + BLOCK_ATLAS + "]", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, true, RenderType.CompositeState.m_110628_()
                        .m_173290_(new RenderStateShard.TextureStateShard(BLOCK_ATLAS, false, false))
                        .m_110691_(true));
    }

    // translucentItemSheet
    public static RenderType m_110791_() {
        return TRANSLUCENT_ITEM_SHEET;
    }

    // translucentCullBlockSheet
    public static RenderType m_110792_() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }
}
