/*
 * Each mob rarity tier pairs a translation key with a chat color and maps to a fixed border color
 * and XP multiplier. The constants are declared from lowest to highest multiplier, so values() and
 * ordinals follow that ranking.
 */
package com.calnotia.aylelrpgleveling.api.type;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public enum MobRarity {
    BASIQUE("api.aylelrpgleveling.rarity.basic", ChatFormatting.GRAY),
    COMMUN("api.aylelrpgleveling.rarity.common", ChatFormatting.GREEN),
    COMMUN_RARE("api.aylelrpgleveling.rarity.uncommon_rare", ChatFormatting.DARK_GREEN),
    RARE("api.aylelrpgleveling.rarity.rare", ChatFormatting.BLUE),
    LEGENDAIRE("api.aylelrpgleveling.rarity.legendary", ChatFormatting.DARK_PURPLE),
    MYTHIQUE("api.aylelrpgleveling.rarity.mythic", ChatFormatting.GOLD),
    DIVIN("api.aylelrpgleveling.rarity.divine", ChatFormatting.RED);

    private final String translationKey;
    private final ChatFormatting color;

    MobRarity(String translationKey, ChatFormatting color) {
        this.translationKey = translationKey;
        this.color = color;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public Component getTranslatedName() {
        return Component.m_237115_(translationKey);
    }

    /**
     * Every value has 0xFF as its top byte. Neither switch here has a default branch, so a new
     * constant needs a case in each or the enum will not compile.
     */
    public int getBorderColor() {
        return switch (this) {
            case BASIQUE -> 0xFF9E9E9E;
            case COMMUN -> 0xFF55FF55;
            case COMMUN_RARE -> 0xFF1B5E20;
            case RARE -> 0xFF3F51B5;
            case LEGENDAIRE -> 0xFF9C27B0;
            case MYTHIQUE -> 0xFFFF9800;
            case DIVIN -> 0xFFD32F2F;
        };
    }

    /**
     * The multiplier rises by 0.025 per tier, from 1.000 for BASIQUE to 1.150 for DIVIN; RARE, the
     * fourth tier, gets 1.000 + 3 × 0.025 = 1.075.
     */
    public double getXpMultiplier() {
        return switch (this) {
            case BASIQUE -> 1.000;
            case COMMUN -> 1.025;
            case COMMUN_RARE -> 1.050;
            case RARE -> 1.075;
            case LEGENDAIRE -> 1.100;
            case MYTHIQUE -> 1.125;
            case DIVIN -> 1.150;
        };
    }
}
