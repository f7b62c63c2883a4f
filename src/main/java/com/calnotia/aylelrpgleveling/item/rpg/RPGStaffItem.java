package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import com.calnotia.aylelrpgleveling.entity.projectile.RPGMageBoltEntity;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerResources;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Baton magique : tire des bolts de mage.
 */
public class RPGStaffItem extends Item
		implements TooltipStyle.RarityStyledItem, RPGConfiguredItem {
	
	private final String itemConfigId;
	private final float boltSpeed;
	
	public RPGStaffItem(String itemConfigId) {
		// The default bolt speed is 1.5.
		this(itemConfigId, 1.5f);
	}
	
	public RPGStaffItem(String itemConfigId, float boltSpeed) {
		super(new Item.Properties()
			.m_41487_(1)
			.m_41503_(250));
		this.itemConfigId = itemConfigId;
		this.boltSpeed = boltSpeed;
	}
	
	@Override
	public String getItemConfigId() {
		return itemConfigId;
	}
	
	/**
	 * Tire un bolt dans la direction du regard du joueur et joue le son de tir.
	 *
	 * @return toujours {@code true}
	 */
	public boolean fireAutoBolt(ServerPlayer player) {
		Level level = player.m_9236_();
		RPGMageBoltEntity bolt = new RPGMageBoltEntity(ModEntities.MAGE_BOLT.get(), level, player);
		// The bolt follows the player's current look rotation at boltSpeed, with 0.5 spread.
		bolt.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, boltSpeed, 0.5F);
		level.m_7967_(bolt);
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11862_, SoundSource.PLAYERS,
				0.5f, 1.0f);
		// Always true, because nothing here can refuse the shot.
		return true;
	}
	
	/**
	 * Paie le cout en mana du tir et synchronise les ressources au client.
	 * Cote serveur uniquement.
	 *
	 * @return {@code false} si le joueur n'est pas un joueur serveur, n'a pas de
	 *         donnees RPG ou n'a pas assez de mana
	 */
	@Deprecated
	public static boolean tryPayShotMana(Player player, ItemStack stack) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return false;
		}
		float manaCost = readManaCost(stack);
		// With no RPG data capability the result is false and nothing is paid.
		return serverPlayer.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).map(data -> {
			float currentMana = data.getCurrentMana();
			// An exact match is enough to pay. With too little mana nothing is deducted and no
			// packet is sent.
			if (currentMana < manaCost) {
				return false;
			}
			// The clamp keeps mana from going below 0 even if the cost is negative or rounding is
			// off.
			data.setCurrentMana(Math.max(0f, currentMana - manaCost));
			// Current and max values for both resources are sent, but only to this player and only
			// after a successful payment.
			CalnotiaRPGNetworkChannel.CHANNEL.send(
					PacketDistributor.PLAYER.with(() -> serverPlayer),
					new PacketServerToClientSyncPlayerResources(
							data.getCurrentMana(),
							data.getCurrentEndurance(),
							PlayerResourceFullRestorer.maxMana(PlayerResourceFullRestorer.buildDerivedStats(serverPlayer, data)),
							PlayerResourceFullRestorer.maxEndurance(PlayerResourceFullRestorer.buildDerivedStats(serverPlayer, data))));
			return true;
		}).orElse(false);
	}
	
	/**
	 * Cout en mana d'un tir : le NBT {@code aylelrpg_mana_cost} s'il est present,
	 * 5 sinon.
	 */
	public static float readManaCost(ItemStack stack) {
		// The tag presence is checked first, because an item without NBT has no tag to read.
		if (stack.m_41782_() && stack.m_41783_().m_128441_("aylelrpg_mana_cost")) {
			return stack.m_41783_().m_128457_("aylelrpg_mana_cost");
		}
		return 5.0f;
	}
	
	/** Cout en mana du baton (NBT). */
	public float getManaConsumption(ItemStack stack) {
		return readManaCost(stack);
	}
	
	@Override
	public TooltipStyle.Rarity getRarity() {
		return TooltipStyle.Rarity.BASIQUE;
	}
	
	@Override
	public Component m_7626_(ItemStack stack) {
		// The name colour follows the stack's stored rarity, not the fixed getRarity value.
		return RPGItemTooltipHelper.buildName(this.m_5524_(), stack);
	}
	
	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		RPGItemTooltipHelper.appendRPGTooltip(stack, tooltip);
		// The RPG lines come before any lines added by the parent class.
		super.m_7373_(stack, level, tooltip, flag);
	}
	
	@Override
	public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
		return repair.m_150930_(Items.f_151049_);
	}

	@Override
	public int getMaxDamage(ItemStack stack) {
		// Items rollés : la durabilité rollée remplace la durabilité de base.
		int rolled = RPGItemNBTHelper.getRolledDurability(stack);
		// A stored rolled durability above 0 replaces the base durability, which is used
		// otherwise.
		return rolled > 0 ? rolled : super.getMaxDamage(stack);
	}
}
