// Stand-in for Minecraft's ItemRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    // renderModelLists: the model's quads go nowhere
    public void m_115189_(BakedModel model, ItemStack stack, int packedLight, int packedOverlay,
                          PoseStack poseStack, VertexConsumer consumer) {
    }
}
