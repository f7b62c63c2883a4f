package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.handler.CraftedItemBasicRollHandler;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Résolution du prix unitaire de vente d'un objet.
 */
public final class MerchantSellPriceResolver {

    /** Préfixe de clé pour une surcharge par objet (prioritaire sur tout). */
    public static final String OVERRIDE_PREFIX = "@override:";

    /** Préfixe de clé pour un prix fixe par rareté. */
    public static final String STACKABLE_PREFIX = "$stackable:";

    /** Clé spéciale : prix de repli des objets sans rareté éligible. */
    public static final String DEFAULT_WITHOUT_RARITY = "$default_without_rarity";

    /**
     * Clé spéciale pour les objets fabriqués. Absente ou &gt; 0 → ils sont
     * évalués comme des objets vanilla (prix par ID, sinon
     * {@link #DEFAULT_WITHOUT_RARITY}). Vaut 0 → la résolution RPG habituelle
     * s'applique.
     */
    public static final String CRAFTED_AS_VANILLA = "$crafted_as_vanilla";

    /**
     * A declared rarity outside this set counts as no rarity, which turns off both the rarity
     * price and the declared-rarity checks for that item.
     */
    private static final Set<String> VALID_RARITIES = Set.of(
            "BASIQUE", "COMMUN", "COMMUN_RARE", "RARE", "LEGENDAIRE", "MYTHIQUE", "DIVIN");

    /** Rareté déclarée par objet, en cache sûr aux threads. */
    private static final Map<Item, String> STATIC_RARITY = new ConcurrentHashMap<>();

    private MerchantSellPriceResolver() {}

    /**
     * Applique la priorité stricte : objet invendable → surcharge nominative
     * ({@code @override:ID}) → sous-système de potions → objet fabriqué évalué
     * comme vanilla → valeur de vente RPG du NBT → prix fixe par rareté
     * ({@code $stackable:RARETE}) → prix par ID → objet empilable sans rareté
     * au prix {@link #DEFAULT_WITHOUT_RARITY} → non monnayable ({@code -1}).
     *
     * @param stack   objet sujet
     * @param table   résolution de clé → prix entier (peut renvoyer {@code null}
     *                si absente)
     * @param clientSide {@code true} lors d'un appel côté client
     * @return prix unitaire en pièces, ou {@code -1} si l'objet n'est pas monnayable
     */
    public static int resolve(ItemStack stack, Function<String, Integer> table, boolean clientSide) {
        // Null or empty stacks are never sellable.
        if (stack == null || stack.m_41619_()) return -1;
        // Verrou absolu : l'objet est exclu ou interdit de la vente.
        if (CalnotiaRPGAPI.isUnsellable(stack)) return -1;
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item missing from the registry has no id, so every id-keyed tier below is skipped for
        // it.
        String id = rl != null ? rl.toString() : null;

        // Surcharge nominative : une clé explicite prime sur tous les autres
        // paliers.
        if (id != null) {
            Integer override = table.apply(OVERRIDE_PREFIX + id);
            // Zero is accepted here and sells for nothing, unlike the later tiers where 0 means
            // unsellable; only a missing or negative override falls through.
            if (override != null && override >= 0) return override;
        }

        // Sous-système de potions :
        //   -2 → n'est pas une potion → résolution normale plus bas ;
        //   sinon → prix résolu (-1 = non monnayable) → retour immédiat.
        int potionPrice = PotionSellPriceRules.resolve(stack, table, clientSide);
        // A potion's price is final here, including -1, so the later tiers never price an unlisted
        // potion.
        if (potionPrice != PotionSellPriceRules.NOT_A_POTION) return potionPrice;

        // Objet fabriqué : évalué comme un objet vanilla, sauf si
        // $crafted_as_vanilla vaut 0.
        if (CraftedItemBasicRollHandler.isCrafted(stack)) {
            Integer craftedRule = table.apply(CRAFTED_AS_VANILLA);
            // A missing or positive value reprices as vanilla; 0 or any negative value continues
            // with RPG resolution.
            boolean repriceAsVanilla = craftedRule == null || craftedRule > 0;
            if (repriceAsVanilla) {
                if (id != null) {
                    Integer idPrice = table.apply(id);
                    // A listed id price decides alone, even when 0 or less, so the default
                    // fallback is not consulted.
                    if (idPrice != null) return idPrice > 0 ? idPrice : -1;
                }
                // 0 ou absent → ces objets ne se vendent pas.
                Integer fallback = table.apply(DEFAULT_WITHOUT_RARITY);
                // Unlike the final fallback, this one applies whatever the rarity or maximum stack
                // size of the crafted item.
                return fallback != null && fallback > 0 ? fallback : -1;
            }
            // Valeur 0 → on poursuit avec la résolution RPG.
        }

        // Valeur de vente RPG inscrite dans le NBT.
        int nbtValue = RPGItemNBTHelper.getSellValue(stack);
        // Zero is a real NBT price; only a negative value falls through.
        if (nbtValue >= 0) return nbtValue;

        // Rareté : issue du système RPG si l'objet porte des stats, sinon d'un
        // champ de rareté externe, et à défaut de la rareté déclarée.
        String rarity = saleRarity(stack);
        // Prix fixe par rareté.
        boolean hasRarity = rarity != null && !rarity.isEmpty();
        if (hasRarity) {
            Integer forced = table.apply(STACKABLE_PREFIX + rarity);
            // A rarity price of 0 or less does not block; resolution continues to the id price.
            if (forced != null && forced > 0) return forced;
        }

        // Prix propre à cet objet (≤ 0 → non monnayable).
        if (id != null) {
            Integer idPrice = table.apply(id);
            // A listed id price of 0 or less ends resolution as unsellable, so it also blocks the
            // default fallback.
            if (idPrice != null) return idPrice > 0 ? idPrice : -1;
        }

        // Objet empilable sans aucune rareté → prix de repli.
        if (!hasRarity && !hasStaticRarity(stack.m_41720_()) && stack.m_41741_() > 1) {
            Integer fallback = table.apply(DEFAULT_WITHOUT_RARITY);
            if (fallback != null && fallback > 0) return fallback;
        }

        return -1;
    }

    /**
     * Détermine si un objet transporte d'autres objets : son NBT contient un
     * compound de type item (clé {@code id} texte hors air + {@code Count} &gt; 0,
     * y compris imbriqué), ou au moins un emplacement de sa capacité d'items
     * est occupé.
     */
    public static boolean holdsOtherItems(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        // NBT is inspected first; the capability is consulted only when the NBT shows no carried
        // item.
        if (stack.m_41782_() && containsItemCompound(stack.m_41783_(), 0)) return true;
        try {
            IItemHandler handler = stack
                    .getCapability(ForgeCapabilities.ITEM_HANDLER)
                    .resolve().orElse(null);
            if (handler != null) {
                for (int i = 0, n = handler.getSlots(); i < n; i++) {
                    if (!handler.getStackInSlot(i).m_41619_()) return true;
                }
            }
        } catch (Exception ignored) {}
        // Any exception from the capability lookup is swallowed, so the answer then rests on the
        // NBT check alone.
        return false;
    }

    /** Profondeur max de parcours NBT. */
    private static final int MAX_NBT_DEPTH = 8;

    private static boolean containsItemCompound(Tag tag, int depth) {
        // The root is depth 0, so tags nested deeper than 8 levels are never inspected and count
        // as holding nothing.
        if (tag == null || depth > MAX_NBT_DEPTH) return false;
        if (tag instanceof CompoundTag ct) {
            // 8 = type de tag texte
            if (ct.m_128425_("id", 8)
                    && ct.m_128441_("Count")
                    && ct.m_128445_("Count") > 0
                    && !"minecraft:air".equals(ct.m_128461_("id"))) {
                return true;
            }
            for (String key : ct.m_128431_()) {
                if (containsItemCompound(ct.m_128423_(key), depth + 1)) return true;
            }
        } else if (tag instanceof ListTag lt) {
            for (Tag t : lt) {
                if (containsItemCompound(t, depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Rareté servant de clé de prix pour un objet. Ordre de résolution :
     * système RPG, champ de rareté externe, puis, pour les objets empilables,
     * rareté déclarée pour l'objet. Vide si l'objet n'a aucune rareté éligible.
     */
    public static String saleRarity(ItemStack stack) {
        // RPG stats take precedence; the external rarity is read only when the stack has none.
        String rarity = RPGItemNBTHelper.hasRPGStats(stack)
                ? RPGItemNBTHelper.getRarity(stack).name()
                : RPGItemNBTHelper.getExternalRarity(stack);
        // Seuls les objets empilables se rabattent sur la rareté déclarée.
        if ((rarity == null || rarity.isEmpty()) && stack.m_41741_() > 1) {
            rarity = staticRarity(stack.m_41720_());
        }
        // Never null: an empty string means no eligible rarity.
        return rarity == null ? "" : rarity;
    }

    private static boolean hasStaticRarity(Item item) {
        return !staticRarity(item).isEmpty();
    }

    /** {@code true} si une rareté valide est déclarée pour l'objet. */
    public static boolean hasDeclaredRarity(Item item) {
        return hasStaticRarity(item);
    }

    /** Rareté déclarée, validée contre les raretés connues, ou vide. */
    private static String staticRarity(Item item) {
        // The result is cached per item, including an empty one, so a declaration is read once and
        // later changes to it are not seen.
        return STATIC_RARITY.computeIfAbsent(item, MerchantSellPriceResolver::readStaticRarity);
    }

    private static String readStaticRarity(Item item) {
        String rarity = CalnotiaRPGAPI.getDeclaredRarityName(item);
        return rarity != null && VALID_RARITIES.contains(rarity) ? rarity : "";
    }
}
