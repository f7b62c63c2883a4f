// Stand-in for Minecraft's MultiBufferSource: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    // getBuffer
    VertexConsumer m_6299_(RenderType type);

    /** One open batch per render type; ending a batch "draws" it (here: counts and drops it). */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private long verticesDrawn;

        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return open.computeIfAbsent(type, t -> new BufferBuilder());
        }

        // endBatch (all)
        public void m_109911_() {
            for (BufferBuilder builder : open.values()) {
                verticesDrawn += builder.vertexCount();
            }
            open.clear();
        }

        // endBatch (one type)
        public void m_109912_(RenderType type) {
            BufferBuilder builder = open.remove(type);
            if (builder != null) {
                verticesDrawn += builder.vertexCount();
            }
        }
    }
}
