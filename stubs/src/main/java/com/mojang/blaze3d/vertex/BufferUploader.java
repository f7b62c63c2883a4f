// Stand-in for Minecraft's BufferUploader: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    // drawWithShader: nothing is drawn here
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
