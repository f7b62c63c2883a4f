package com.calnotia.aylelrpgleveling.item.rpg;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.api.type.WeaponType;
import com.calnotia.aylelrpgleveling.client.tooltip.EquipmentSetBonusTooltipAppender;
import com.calnotia.aylelrpgleveling.client.tooltip.RequiredLevelTooltipAppender;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;
import com.calnotia.aylelrpgleveling.economy.MerchantSellPriceResolver;
import com.calnotia.aylelrpgleveling.economy.client.VanillaItemPriceClientCache;
import com.calnotia.aylelrpgleveling.handler.CraftedItemBasicRollHandler;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Helpers de construction de tooltip pour les items RPG. Les stats rollees
 * affichees viennent de {@link RPGItemNBTHelper}.
 */
public class RPGItemTooltipHelper {
	
	public static void appendRPGTooltip(ItemStack stack, List<Component> tooltip) {
		// 1. ITEM NON ROLLE → message court et stop.
		if (!RPGItemNBTHelper.hasRPGStats(stack)) {
			// Returns early so an unrolled item shows only this line, with no rarity, stats or
			// price.
			tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.rpg_item.unrolled")
				.m_130940_(ChatFormatting.GRAY));
			return;
		}
		
		// 2. RARETE et TYPE D'ARME.
		TooltipStyle.Rarity rarity = getRarityFromStack(stack);
		tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.rarity_label")
			.m_7220_(rarity.getTranslatedName().m_6881_().m_130940_(rarity.getColor())));
		WeaponType weaponType = RPGWeaponTypeClassifier.getWeaponType(stack);
		if (weaponType != null) {
			tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.weapon_type_label")
				.m_7220_(Component.m_237115_(weaponType.getTranslationKey()).m_130940_(ChatFormatting.WHITE)));
		}
		
		// 3. NIVEAU EXIGE (client uniquement).
		if (FMLEnvironment.dist.isClient()) {
			RequiredLevelTooltipAppender.append(stack, tooltip);
		}
		
		// 4. QUALITE GLOBALE (moyenne des positions dans les ranges).
		double quality = computeRollQuality(stack);
		if (quality >= 0) {
			tooltip.add(Component.m_237110_("tooltip.aylelrpgleveling.rpg_item.roll_quality",
					Component.m_237113_(Math.round(quality * 100) + " %").m_130940_(qualityColor(quality)))
				.m_130940_(ChatFormatting.GRAY));
		}
		
		// 5. STATS ROLLEES, groupees (la couleur de chaque valeur encode sa position dans le range).
		tooltip.add(Component.m_237119_());
		appendDefensiveStats(stack, tooltip);
		appendOffensiveStats(stack, tooltip);
		appendElementStats(stack, tooltip);
		appendBonusStats(stack, tooltip);
		
		// 6. BONUS DE SET (client uniquement).
		if (FMLEnvironment.dist.isClient()) {
			EquipmentSetBonusTooltipAppender.append(stack, tooltip);
		}
		
		// 7. PRIX DE VENTE MARCHAND.
		appendSellValue(stack, tooltip);
	}
	
	/** Lignes de degats/resistances elementaires. */
	private static void appendElementStats(ItemStack stack, List<Component> tooltip) {
		RPGItemNBTHelper.forEachElementDamagePercent(stack, (element, percent) ->
			tooltip.add(Component.m_237110_("tooltip.aylelrpgleveling.rpg_item.element_damage",
					Component.m_237115_("element.aylelrpgleveling." + element))
				.m_130940_(ChatFormatting.GRAY)
				.m_7220_(Component.m_237113_(" " + formatSignedPercent(percent))
					.m_130940_(ChatFormatting.DARK_AQUA))));
		RPGItemNBTHelper.forEachElementResistancePercent(stack, (element, percent) ->
			tooltip.add(Component.m_237110_("tooltip.aylelrpgleveling.rpg_item.element_resistance",
					Component.m_237115_("element.aylelrpgleveling." + element))
				.m_130940_(ChatFormatting.GRAY)
				.m_7220_(Component.m_237113_(" " + formatSignedPercent(percent))
					.m_130940_(ChatFormatting.DARK_AQUA))));
	}
	
	/** Formate un pourcentage a signe explicite : {@code "+5 %"}, {@code "-3.5 %"}. */
	public static String formatSignedPercent(double percent) {
		// Whole numbers print without decimals: 5.0 gives "+5 %", -3.5 gives "-3.5 %", 0 gives "+0
		// %". String.format uses the default locale, so the decimal separator can be a comma.
		String number = percent == Math.rint(percent)
			? String.valueOf((long) percent)
			: String.format("%.1f", percent);
		return (percent >= 0 ? "+" : "") + number + " %";
	}

	private static void appendDefensiveStats(ItemStack stack, List<Component> tooltip) {
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.physical_armor", "physical_armor", ChatFormatting.BLUE);
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.magic_armor", "magic_armor", ChatFormatting.AQUA);
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.block_chance", "block_chance", ChatFormatting.YELLOW, " %");
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.block_score", "block_score", ChatFormatting.YELLOW, "");
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.perfect_block_chance", "perfect_block_chance", ChatFormatting.GOLD, " %");
	}

	private static void appendOffensiveStats(ItemStack stack, List<Component> tooltip) {
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.physical_damage", "physical_damage", ChatFormatting.RED);
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.ranged_damage", "ranged_damage", ChatFormatting.GREEN);
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.magic_damage", "magic_damage", ChatFormatting.LIGHT_PURPLE);
		// Perforation d'armure : phys et magic, affichées si rollées > 0
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.armor_pen_phys", "armor_pen_phys", ChatFormatting.GOLD);
		addRolledStatLine(tooltip, stack, "tooltip.aylelrpgleveling.rpg_item.armor_pen_magic", "armor_pen_magic", ChatFormatting.GOLD);
		// Shown as an extra line after the damage stats, not as a coloured value.
		if (RPGItemNBTHelper.isTwoHandedScaled(stack)) {
			tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.rpg_item.two_handed").m_130940_(ChatFormatting.DARK_GRAY));
		}
		if (stack.m_41720_() instanceof TridentItem) {
			tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.rpg_item.trident").m_130940_(ChatFormatting.DARK_GRAY));
		}

		// Stats de base par type d'arme : affichées seulement si non nulles,
		// en vert si positives, en rouge sinon.
		double typeSpeedPercent = AutoAttackRules.weaponSpeedPercentOf(stack);
		double typeAutoPercent = AutoAttackRules.weaponAutoDamagePercentOf(stack);
		// A zero weapon type modifier produces no line. Positive values are GREEN and negative
		// ones RED.
		if (typeSpeedPercent != 0) {
			tooltip.add(buildStatLine("tooltip.aylelrpgleveling.rpg_item.weapon_attack_speed",
				formatSignedPercent(typeSpeedPercent),
				typeSpeedPercent > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
		}
		if (typeAutoPercent != 0) {
			tooltip.add(buildStatLine("tooltip.aylelrpgleveling.rpg_item.weapon_auto_damage",
				formatSignedPercent(typeAutoPercent),
				typeAutoPercent > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
		}
	}

	/** Stats bonus rollees, groupees en un bloc. La couleur de la valeur encode la position dans le range. */
	private static void appendBonusStats(ItemStack stack, List<Component> tooltip) {
		Map<MajorStatType, Integer> bonusStats = RPGItemNBTHelper.getBonusStats(stack);
		if (bonusStats.isEmpty()) {
			return;
		}
		int[] range = RPGItemNBTHelper.getBonusRollRange(stack);
		int lines = bonusStats.size();
		
		// En-tete de section : lignes remplies (◆) puis lignes possibles restantes (◇).
		tooltip.add(Component.m_237119_());
		MutableComponent header = Component.m_237115_("tooltip.aylelrpgleveling.rpg_item.bonus_stats")
			.m_130940_(ChatFormatting.YELLOW);
		if (range != null) {
			// Clamped to at least the filled line count, so the repeat count below is never
			// negative (String.repeat throws on a negative count). Example: 2 bonus lines with
			// range[3] = 4 gives "◆◆◇◇".
			int possible = Math.max(lines, range[3]);
			header.m_7220_(Component.m_237113_(" " + "◆".repeat(lines)).m_130940_(ChatFormatting.GOLD))
				.m_7220_(Component.m_237113_("◇".repeat(possible - lines)).m_130940_(ChatFormatting.DARK_GRAY));
		}
		tooltip.add(header);

		bonusStats.forEach((stat, value) -> {
			// Bonus values are rated against range[0]..range[1]. Without a range they stay GREEN
			// and show no " / MAX".
			double position = range == null ? -1 : rangePosition(value, range[0], range[1]);
			MutableComponent line = Component.m_237113_("  + " + value + " ")
				.m_130940_(position < 0 ? ChatFormatting.GREEN : qualityColor(position))
				.m_7220_(Component.m_237115_(stat.getTranslationKey()).m_130940_(ChatFormatting.WHITE));
			if (position >= 0) {
				line.m_7220_(Component.m_237113_(" / " + range[1]).m_130940_(ChatFormatting.DARK_GRAY));
			}
			tooltip.add(line);
		});
		if (range != null) {
			tooltip.add(Component.m_237110_("tooltip.aylelrpgleveling.rpg_item.bonus_lines",
				lines, Math.max(lines, range[3])).m_130940_(ChatFormatting.DARK_GRAY));
		}
	}
	
	private static void addRolledStatLine(List<Component> tooltip, ItemStack stack, String translationKey,
			String rangeKey, ChatFormatting defaultColor) {
		addRolledStatLine(tooltip, stack, translationKey, rangeKey, defaultColor, "");
	}
	
	/** Affiche {@code "<stat> +V <unit> / MAX <unit>"}. La couleur de V encode la position dans le range. */
	private static void addRolledStatLine(List<Component> tooltip, ItemStack stack, String translationKey,
			String rangeKey, ChatFormatting defaultColor, String unit) {
		double value = RPGItemNBTHelper.getRolledStat(stack, rangeKey);
		// Zero or negative rolls produce no line, so stats an item did not roll stay hidden.
		if (value <= 0) {
			return;
		}
		double[] range = RPGItemNBTHelper.getRollRange(stack, rangeKey);
		double position = range == null ? -1 : rangePosition(value, range[0], range[1]);
		MutableComponent line = Component.m_237115_(translationKey).m_130940_(ChatFormatting.GRAY)
			.m_7220_(Component.m_237113_(" " + String.format("+%.1f", value) + unit)
				.m_130940_(position < 0 ? defaultColor : qualityColor(position)));
		if (position >= 0) {
			line.m_7220_(Component.m_237113_(" / " + String.format("%.1f", range[1]) + unit)
				.m_130940_(ChatFormatting.DARK_GRAY));
		}
		tooltip.add(line);
	}
	
	/**
	 * Position relative d'une valeur dans {@code [min, max]} (0 = bas, 1 = haut).
	 * @return la position, ou -1 si pas de range exploitable ou valeur hors range
	 */
	private static double rangePosition(double value, double min, double max) {
		// A 0.05 margin absorbs rounding in stored values. Zero or negative maxima, and values
		// outside the margin, return -1 so the caller falls back to its default colour and hides "
		// / MAX". Example: 7.5 in [5, 10] gives 0.5, which is BLUE.
		if (max <= 0 || value > max + 0.05 || value < min - 0.05) {
			return -1;
		}
		// A range with min equal to max is a fixed value and counts as a perfect roll (1).
		if (max - min < 1e-6) {
			return 1;
		}
		return Math.max(0, Math.min(1, (value - min) / (max - min)));
	}
	
	/** Palette : gris → vert → bleu → violet → or. */
	private static ChatFormatting qualityColor(double position) {
		if (position >= 0.95) {
			return ChatFormatting.GOLD;
		}
		if (position >= 0.75) {
			return ChatFormatting.LIGHT_PURPLE;
		}
		if (position >= 0.5) {
			return ChatFormatting.BLUE;
		}
		if (position >= 0.25) {
			return ChatFormatting.GREEN;
		}
		return ChatFormatting.GRAY;
	}
	
	/** Moyenne des positions de tous les rolls ayant un range exploitable (roll parfait = 1.0). -1 si aucun. */
	private static double computeRollQuality(ItemStack stack) {
		if (!RPGItemNBTHelper.hasRollRanges(stack)) {
			return -1;
		}
		double sum = 0;
		int count = 0;
		for (String key : RPGItemNBTHelper.RANGED_STAT_KEYS) {
			double value = RPGItemNBTHelper.getRolledStat(stack, key);
			if (value <= 0) {
				continue;
			}
			double[] range = RPGItemNBTHelper.getRollRange(stack, key);
			// Fixed ranges are skipped here even though rangePosition would rate them 1, so they
			// cannot push the average toward 100 %.
			if (range == null || range[1] - range[0] < 1e-6) {
				continue;
			}
			double position = rangePosition(value, range[0], range[1]);
			if (position < 0) {
				continue;
			}
			sum += position;
			count++;
		}
		int[] bonusRange = RPGItemNBTHelper.getBonusRollRange(stack);
		// Same rule for bonus stats: only a range with max above min enters the average.
		if (bonusRange != null && bonusRange[1] > bonusRange[0]) {
			for (int stat : RPGItemNBTHelper.getBonusStats(stack).values()) {
				double position = rangePosition(stat, bonusRange[0], bonusRange[1]);
				if (position < 0) {
					continue;
				}
				sum += position;
				count++;
			}
		}
		// -1 means nothing could be measured, and the caller then leaves out the quality line.
		// Example: positions 0.5 and 1.0 average to 0.75, shown as "75 %".
		return count == 0 ? -1 : sum / count;
	}
	
	/**
	 * Ligne {@code "Sell value : V"}. Crafté → prix résolu via le cache de prix
	 * client (ligne omise s'il est inconnu), suivi de la mention "crafté" ;
	 * sinon → prix enregistré dans le NBT, s'il existe.
	 */
	private static void appendSellValue(ItemStack stack, List<Component> tooltip) {
		// The blank separator and the "crafted" mark are added even when the price is unknown
		// (negative), so only the value line disappears.
		if (CraftedItemBasicRollHandler.isCrafted(stack)) {
			int price = MerchantSellPriceResolver.resolve(stack,
				VanillaItemPriceClientCache::getRawEntry, true);
			tooltip.add(Component.m_237119_());
			if (price >= 0) {
				tooltip.add(buildSellValueLine(stack, price));
			}
			tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.rpg_item.crafted")
				.m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
			return;
		}
		
		int sellValue = RPGItemNBTHelper.getSellValue(stack);
		// A negative stored sell value means none is recorded, and the section is left out
		// entirely.
		if (sellValue < 0) {
			return;
		}
		tooltip.add(Component.m_237119_());
		tooltip.add(buildSellValueLine(stack, sellValue));
	}
	
	/** {@code "Sell value : V"} (+ « / MAX » gris si le range est connu, couleur de V selon la position). Hors range → or neutre. */
	public static MutableComponent buildSellValueLine(ItemStack stack, int price) {
		int[] range = RPGItemNBTHelper.getSellValueRange(stack);
		// La position n'a de sens que si le tag correspond au prix affiche.
		double position = range != null && price == RPGItemNBTHelper.getSellValue(stack)
			? rangePosition(price, range[0], range[1]) : -1;
		MutableComponent line = Component.m_237115_("tooltip.aylelrpgleveling.rpg_item.sell_value")
			.m_130940_(ChatFormatting.GRAY)
			.m_7220_(Component.m_237113_(" " + price)
				.m_130940_(position < 0 ? ChatFormatting.GOLD : qualityColor(position)));
		if (position >= 0) {
			line.m_7220_(Component.m_237113_(" / " + range[1]).m_130940_(ChatFormatting.DARK_GRAY));
		}
		return line;
	}
	
	public static TooltipStyle.Rarity getRarityFromStack(ItemStack stack) {
		try {
			// Both rarity enums are matched by constant name. A name with no counterpart falls
			// back to BASIQUE.
			return TooltipStyle.Rarity.valueOf(RPGItemNBTHelper.getRarity(stack).name());
		} catch (IllegalArgumentException e) {
			return TooltipStyle.Rarity.BASIQUE;
		}
	}
	
	/** Nom traduit (clé {@code getDescriptionId()}) colore selon la rarete. */
	public static Component buildName(String descriptionId, ItemStack stack) {
		return TooltipStyle.buildTranslatedItemName(descriptionId, getRarityFromStack(stack));
	}
	
	private static Component buildStatLine(String translationKey, String value, ChatFormatting valueColor) {
		return Component.m_237115_(translationKey)
			.m_130940_(ChatFormatting.GRAY)
			.m_7220_(Component.m_237113_(" " + value).m_130940_(valueColor));
	}
}
