// Stand-in for Minecraft's BufferBuilder: only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** Takes vertices and counts them; nothing is drawn. */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private boolean building;
    private int vertices;

    // begin
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.mode = mode;
        this.format = format;
        this.building = true;
        this.vertices = 0;
    }

    // end
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    /**
     * These vertex setters return this and store nothing, whereas Minecraft's builder writes each
     * position, colour, uv, light and normal into its byte buffer.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    /**
     * The default colour is ignored here, whereas Minecraft's builder then gives that colour to
     * every following vertex.
     */
    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }

    /** Vertices ended since the buffer was begun (or since it was made). */
    public int vertexCount() {
        return vertices;
    }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertices;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertices) {
            this.mode = mode;
            this.format = format;
            this.vertices = vertices;
        }

        public int vertexCount() {
            return vertices;
        }
    }
}
