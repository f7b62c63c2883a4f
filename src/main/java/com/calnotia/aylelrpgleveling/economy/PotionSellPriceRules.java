package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Règles spécifiques de vente pour les potions.
 *
 * <p>Résolution (appelée depuis {@link MerchantSellPriceResolver#resolve} après
 * le contrôle des surcharges nominatives {@code @override:ID}) :
 * <ol>
 *   <li>{@code #potion:ID} si l'ID de la potion (ex: {@code minecraft:healing})
 *       est listé ;</li>
 *   <li>sinon, si la potion porte des effets, le prix de repli
 *       {@code #potion_default} ;</li>
 *   <li>une potion sans effet non listée est non monnayable.</li>
 * </ol>
 * Bonus forme : {@code #potion_splash_bonus} (+) pour les jets,
 * {@code #potion_lingering_bonus} (+) pour les persistantes, ajoutés au prix
 * retenu. Puissance : la puissance donnée par {@link PotionPotencyRules}
 * ajoute une fraction du prix (prix × puissance).
 * {@code #potion_apothecary_bonus} = 0 désactive la composante de puissance.
 */
public final class PotionSellPriceRules {

    /** Préfixe des clés de prix par ID de potion. */
    public static final String KEY_PREFIX = "#potion:";
    /** Clé du prix de repli pour une potion portant des effets non référencée. */
    public static final String KEY_DEFAULT = "#potion_default";
    /** Clés des bonus de forme (ajoutées au prix de base). */
    public static final String KEY_SPLASH_BONUS = "#potion_splash_bonus";
    public static final String KEY_LINGERING_BONUS = "#potion_lingering_bonus";
    /** Composante de puissance (0 = désactivée). */
    public static final String KEY_POTENCY_BONUS = "#potion_apothecary_bonus";

    /** Sentinelle : l'objet n'est pas une potion, résolution normale. */
    public static final int NOT_A_POTION = -2;

    private PotionSellPriceRules() {}

    public static boolean isPotionItem(ItemStack stack) {
        return stack.m_150930_(Items.f_42589_) || stack.m_150930_(Items.f_42736_)
                || stack.m_150930_(Items.f_42739_);
    }

    /**
     * @return {@link #NOT_A_POTION}, {@code -1} (non monnayable), ou le prix
     *         unitaire complet (prix de base + bonus forme + bonus puissance).
     */
    public static int resolve(ItemStack stack, Function<String, Integer> table,
                              boolean clientSide) {
        // Any other item returns the sentinel so the caller continues its normal resolution.
        if (stack == null || stack.m_41619_() || !isPotionItem(stack)) return NOT_A_POTION;
        ResourceLocation potionId =
                ForgeRegistries.POTIONS.getKey(PotionUtils.m_43579_(stack));
        // A potion type with no registry id skips the per-id key and goes straight to the effect
        // check.
        Integer base = potionId == null ? null : table.apply(KEY_PREFIX + potionId);
        if (base == null) {
            // An unlisted potion with no effects is unsellable even when a default price exists.
            if (PotionUtils.m_43547_(stack).isEmpty()) return -1;
            base = table.apply(KEY_DEFAULT);
            if (base == null) return -1; // pas de prix de repli : non monnayable
        }
        // A listed price of 0 or less makes the potion unsellable without falling back to the
        // default.
        if (base <= 0) return -1; // prix ≤ 0 = non monnayable
        int price = base;
        // Form bonuses are added before potency, so potency scales them too. Example: base 10,
        // splash bonus 5, potency 0.5 gives 15 + round(7.5) = 23.
        if (stack.m_150930_(Items.f_42736_)) price += bonus(table, KEY_SPLASH_BONUS);
        if (stack.m_150930_(Items.f_42739_)) price += bonus(table, KEY_LINGERING_BONUS);
        // Composante de puissance, sauf si explicitement désactivée (= 0).
        Integer coeff = table.apply(KEY_POTENCY_BONUS);
        // Only exactly 0 disables potency; any other value, even negative, keeps it on, and the
        // value never enters the amount.
        if (coeff == null || coeff != 0) {
            double potency = PotionPotencyRules.potencyOf(stack, clientSide);
            // Zero or negative potency adds nothing.
            if (potency > 0.0) price += (int) Math.round(price * potency);
        }
        return Math.max(1, price);
    }

    private static int bonus(Function<String, Integer> table, String key) {
        Integer v = table.apply(key);
        // Missing or negative bonuses count as 0, so a form bonus can never lower the price.
        return v == null ? 0 : Math.max(0, v);
    }
}
