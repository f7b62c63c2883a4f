// Stand-in for Minecraft's PlayerRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.HumanoidModel<net.minecraft.client.player.AbstractClientPlayer>> {
}
