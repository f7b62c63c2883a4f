/*
 * Declares the mod's items in one Forge deferred register under the aylelrpgleveling namespace:
 * class cards, a scroll and other special items, a training dummy, RPG armor sets, swords, axes, a
 * bow, a crossbow and a staff. Each entry pairs a registry path with a supplier that builds the
 * item. Forge calls each supplier only when the register runs during registry events, and each
 * RegistryObject field resolves to its item only after that. The register therefore has to be
 * hooked to the mod event bus before any of these fields are read.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.item.rpg.RPGArmorItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGAxeItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGBowItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGCrossbowItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGLeatherArmorItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGStaffItem;
import com.calnotia.aylelrpgleveling.item.rpg.RPGSwordItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Loading this class runs every ITEMS.register call below in field order; no item is constructed
 * at that point, only its supplier is queued.
 */
public class ModItems {

    /**
     * Namespace for every path below, so the first card resolves as
     * aylelrpgleveling:adventurer_card; ClassCardItem uses the same prefix in its translation
     * keys.
     */
    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, "aylelrpgleveling");

    // ── Class cards ──────────────────────────────────────────────────────
    public static final RegistryObject<AdventurerCardItem> ADVENTURER_CARD =
        ITEMS.register("adventurer_card", AdventurerCardItem::new);

    /**
     * Card items take no arguments: each subclass fixes its registry lookup id through getCardId,
     * and the constructor reference serves as the supplier Forge calls once at registration.
     */
    public static final RegistryObject<GuerrierCardItem> GUERRIER_CARD =
        ITEMS.register("guerrier_card", GuerrierCardItem::new);

    public static final RegistryObject<ArcherCardItem> ARCHER_CARD =
        ITEMS.register("archer_card", ArcherCardItem::new);

    public static final RegistryObject<MageCardItem> MAGE_CARD =
        ITEMS.register("mage_card", MageCardItem::new);

    public static final RegistryObject<BardCardItem> BARD_CARD =
        ITEMS.register("bard_card", BardCardItem::new);

    public static final RegistryObject<VoleurCardItem> VOLEUR_CARD =
        ITEMS.register("voleur_card", VoleurCardItem::new);

    public static final RegistryObject<NecromancerCardItem> NECROMANCER_CARD =
        ITEMS.register("necromancer_card", NecromancerCardItem::new);

    public static final RegistryObject<AssassinCardItem> ASSASSIN_CARD =
        ITEMS.register("assassin_card", AssassinCardItem::new);

    public static final RegistryObject<ChevalierCardItem> CHEVALIER_CARD =
        ITEMS.register("chevalier_card", ChevalierCardItem::new);

    public static final RegistryObject<PaladinCardItem> PALADIN_CARD =
        ITEMS.register("paladin_card", PaladinCardItem::new);

    public static final RegistryObject<MageEauCardItem> MAGE_EAU_CARD =
        ITEMS.register("mage_eau_card", MageEauCardItem::new);

    /**
     * The registry path carries a _card suffix while the item's card id is mage_neige; tooltips
     * and rarity look up the id, so the path can be renamed without touching ClassCardRegistry,
     * and the reverse also holds.
     */
    public static final RegistryObject<MageNeigeCardItem> MAGE_NEIGE_CARD =
        ITEMS.register("mage_neige_card", MageNeigeCardItem::new);

    // ── Scroll & special items ───────────────────────────────────────────
    public static final RegistryObject<ClassChangeScrollItem> CLASS_CHANGE_SCROLL =
        ITEMS.register("class_change_scroll", ClassChangeScrollItem::new);

    /**
     * The field name, the registry path and the class name all differ here; Java code refers to
     * the field, while saved stacks and commands refer to the path, so renaming the path breaks
     * existing item stacks.
     */
    public static final RegistryObject<NotorietyRecommendationLetterItem> RECOMMENDATION_LETTER =
        ITEMS.register("recommendation_letter", NotorietyRecommendationLetterItem::new);

    /**
     * Each field is typed with the concrete item class, so callers get that class from get()
     * without a cast.
     */
    public static final RegistryObject<RespecPotionItem> RESPEC_POTION =
        ITEMS.register("respec_potion", RespecPotionItem::new);

    public static final RegistryObject<ClassMasterItem> CLASS_MASTER =
        ITEMS.register("class_master", ClassMasterItem::new);

    /**
     * Registry paths must be unique within ITEMS; reusing one fails when the register is
     * processed, so check the whole file when adding an entry.
     */
    public static final RegistryObject<ItemBuyerItem> ITEM_BUYER =
        ITEMS.register("item_buyer", ItemBuyerItem::new);

    // ── Training Dummy ───────────────────────────────────────────────────
    public static final RegistryObject<TrainingDummyItem> TRAINING_DUMMY =
        ITEMS.register("training_dummy", TrainingDummyItem::new);

    // ── RPG Armor : Leather ──────────────────────────────────────────────
    public static final RegistryObject<RPGLeatherArmorItem> LEATHER_HELMET_RPG =
        ITEMS.register("leather_helmet_rpg",
            () -> new RPGLeatherArmorItem(ArmorItem.Type.HELMET, "calnotia:leather_helmet_rpg"));

    /**
     * Each RPG item also gets "calnotia:" plus its registry path, e.g. "calnotia:leather_helmet_rpg".
     * Nothing derives one from the other, so keep both in step when renaming. Leather uses its own
     * class and takes no material, unlike the chainmail to netherite sets.
     */
    public static final RegistryObject<RPGLeatherArmorItem> LEATHER_CHESTPLATE_RPG =
        ITEMS.register("leather_chestplate_rpg",
            () -> new RPGLeatherArmorItem(ArmorItem.Type.CHESTPLATE, "calnotia:leather_chestplate_rpg"));

    /**
     * The slot type decides which armor slot the piece occupies; the id string is a separate
     * value, so copying an entry means editing the slot, the path and the id.
     */
    public static final RegistryObject<RPGLeatherArmorItem> LEATHER_LEGGINGS_RPG =
        ITEMS.register("leather_leggings_rpg",
            () -> new RPGLeatherArmorItem(ArmorItem.Type.LEGGINGS, "calnotia:leather_leggings_rpg"));

    public static final RegistryObject<RPGLeatherArmorItem> LEATHER_BOOTS_RPG =
        ITEMS.register("leather_boots_rpg",
            () -> new RPGLeatherArmorItem(ArmorItem.Type.BOOTS, "calnotia:leather_boots_rpg"));

    // ── RPG Armor : Chainmail ────────────────────────────────────────────
    public static final RegistryObject<RPGArmorItem> CHAINMAIL_HELMET_RPG =
        ITEMS.register("chainmail_helmet_rpg",
            () -> new RPGArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, "calnotia:chainmail_helmet_rpg"));

    /**
     * Chainmail pieces pass the vanilla CHAIN material constant, so their material comes from that
     * constant even though the paths say chainmail.
     */
    public static final RegistryObject<RPGArmorItem> CHAINMAIL_CHESTPLATE_RPG =
        ITEMS.register("chainmail_chestplate_rpg",
            () -> new RPGArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, "calnotia:chainmail_chestplate_rpg"));

    public static final RegistryObject<RPGArmorItem> CHAINMAIL_LEGGINGS_RPG =
        ITEMS.register("chainmail_leggings_rpg",
            () -> new RPGArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, "calnotia:chainmail_leggings_rpg"));

    public static final RegistryObject<RPGArmorItem> CHAINMAIL_BOOTS_RPG =
        ITEMS.register("chainmail_boots_rpg",
            () -> new RPGArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, "calnotia:chainmail_boots_rpg"));

    // ── RPG Armor : Iron ─────────────────────────────────────────────────
    public static final RegistryObject<RPGArmorItem> IRON_HELMET_RPG =
        ITEMS.register("iron_helmet_rpg",
            () -> new RPGArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, "calnotia:iron_helmet_rpg"));

    /**
     * Iron, gold, diamond and netherite sets repeat the chainmail pattern exactly: one vanilla
     * material constant, then helmet, chestplate, leggings and boots.
     */
    public static final RegistryObject<RPGArmorItem> IRON_CHESTPLATE_RPG =
        ITEMS.register("iron_chestplate_rpg",
            () -> new RPGArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, "calnotia:iron_chestplate_rpg"));

    public static final RegistryObject<RPGArmorItem> IRON_LEGGINGS_RPG =
        ITEMS.register("iron_leggings_rpg",
            () -> new RPGArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, "calnotia:iron_leggings_rpg"));

    public static final RegistryObject<RPGArmorItem> IRON_BOOTS_RPG =
        ITEMS.register("iron_boots_rpg",
            () -> new RPGArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, "calnotia:iron_boots_rpg"));

    // ── RPG Armor : Gold ─────────────────────────────────────────────────
    public static final RegistryObject<RPGArmorItem> GOLD_HELMET_RPG =
        ITEMS.register("gold_helmet_rpg",
            () -> new RPGArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, "calnotia:gold_helmet_rpg"));

    /**
     * These paths use gold where vanilla item ids use golden, so they do not mirror vanilla
     * naming; lookups by path must use the gold spelling.
     */
    public static final RegistryObject<RPGArmorItem> GOLD_CHESTPLATE_RPG =
        ITEMS.register("gold_chestplate_rpg",
            () -> new RPGArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, "calnotia:gold_chestplate_rpg"));

    public static final RegistryObject<RPGArmorItem> GOLD_LEGGINGS_RPG =
        ITEMS.register("gold_leggings_rpg",
            () -> new RPGArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS, "calnotia:gold_leggings_rpg"));

    public static final RegistryObject<RPGArmorItem> GOLD_BOOTS_RPG =
        ITEMS.register("gold_boots_rpg",
            () -> new RPGArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, "calnotia:gold_boots_rpg"));

    // ── RPG Armor : Diamond ──────────────────────────────────────────────
    public static final RegistryObject<RPGArmorItem> DIAMOND_HELMET_RPG =
        ITEMS.register("diamond_helmet_rpg",
            () -> new RPGArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, "calnotia:diamond_helmet_rpg"));

    public static final RegistryObject<RPGArmorItem> DIAMOND_CHESTPLATE_RPG =
        ITEMS.register("diamond_chestplate_rpg",
            () -> new RPGArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, "calnotia:diamond_chestplate_rpg"));

    public static final RegistryObject<RPGArmorItem> DIAMOND_LEGGINGS_RPG =
        ITEMS.register("diamond_leggings_rpg",
            () -> new RPGArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, "calnotia:diamond_leggings_rpg"));

    public static final RegistryObject<RPGArmorItem> DIAMOND_BOOTS_RPG =
        ITEMS.register("diamond_boots_rpg",
            () -> new RPGArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, "calnotia:diamond_boots_rpg"));

    // ── RPG Armor : Netherite ────────────────────────────────────────────
    public static final RegistryObject<RPGArmorItem> NETHERITE_HELMET_RPG =
        ITEMS.register("netherite_helmet_rpg",
            () -> new RPGArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, "calnotia:netherite_helmet_rpg"));

    /**
     * Netherite armor is built directly with its material, like the other sets; nothing here ties
     * it to an upgrade from the diamond pieces.
     */
    public static final RegistryObject<RPGArmorItem> NETHERITE_CHESTPLATE_RPG =
        ITEMS.register("netherite_chestplate_rpg",
            () -> new RPGArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, "calnotia:netherite_chestplate_rpg"));

    public static final RegistryObject<RPGArmorItem> NETHERITE_LEGGINGS_RPG =
        ITEMS.register("netherite_leggings_rpg",
            () -> new RPGArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, "calnotia:netherite_leggings_rpg"));

    public static final RegistryObject<RPGArmorItem> NETHERITE_BOOTS_RPG =
        ITEMS.register("netherite_boots_rpg",
            () -> new RPGArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, "calnotia:netherite_boots_rpg"));

    // ── RPG Swords ───────────────────────────────────────────────────────
    public static final RegistryObject<RPGSwordItem> IRON_SWORD_RPG =
        ITEMS.register("iron_sword_rpg",
            () -> new RPGSwordItem(Tiers.IRON, "calnotia:iron_sword_rpg"));

    /**
     * Swords and axes pass a vanilla Tiers constant plus the id, with no slot or material; the
     * tier is the only thing that differs between entries of one weapon kind.
     */
    public static final RegistryObject<RPGSwordItem> GOLD_SWORD_RPG =
        ITEMS.register("gold_sword_rpg",
            () -> new RPGSwordItem(Tiers.GOLD, "calnotia:gold_sword_rpg"));

    public static final RegistryObject<RPGSwordItem> DIAMOND_SWORD_RPG =
        ITEMS.register("diamond_sword_rpg",
            () -> new RPGSwordItem(Tiers.DIAMOND, "calnotia:diamond_sword_rpg"));

    public static final RegistryObject<RPGSwordItem> NETHERITE_SWORD_RPG =
        ITEMS.register("netherite_sword_rpg",
            () -> new RPGSwordItem(Tiers.NETHERITE, "calnotia:netherite_sword_rpg"));

    // ── RPG Axes ─────────────────────────────────────────────────────────
    public static final RegistryObject<RPGAxeItem> IRON_AXE_RPG =
        ITEMS.register("iron_axe_rpg",
            () -> new RPGAxeItem(Tiers.IRON, "calnotia:iron_axe_rpg"));

    public static final RegistryObject<RPGAxeItem> GOLD_AXE_RPG =
        ITEMS.register("gold_axe_rpg",
            () -> new RPGAxeItem(Tiers.GOLD, "calnotia:gold_axe_rpg"));

    public static final RegistryObject<RPGAxeItem> DIAMOND_AXE_RPG =
        ITEMS.register("diamond_axe_rpg",
            () -> new RPGAxeItem(Tiers.DIAMOND, "calnotia:diamond_axe_rpg"));

    public static final RegistryObject<RPGAxeItem> NETHERITE_AXE_RPG =
        ITEMS.register("netherite_axe_rpg",
            () -> new RPGAxeItem(Tiers.NETHERITE, "calnotia:netherite_axe_rpg"));

    // ── RPG Wood / Stone weapons ─────────────────────────────────────────
    public static final RegistryObject<RPGSwordItem> WOOD_SWORD_RPG =
        ITEMS.register("wood_sword_rpg",
            () -> new RPGSwordItem(Tiers.WOOD, "calnotia:wood_sword_rpg"));

    /**
     * Wood and stone weapons sit in their own block after the axes, so the sword and axe tiers are
     * spread over two places; keep both in mind when adding or renaming a tier.
     */
    public static final RegistryObject<RPGSwordItem> STONE_SWORD_RPG =
        ITEMS.register("stone_sword_rpg",
            () -> new RPGSwordItem(Tiers.STONE, "calnotia:stone_sword_rpg"));

    public static final RegistryObject<RPGAxeItem> WOOD_AXE_RPG =
        ITEMS.register("wood_axe_rpg",
            () -> new RPGAxeItem(Tiers.WOOD, "calnotia:wood_axe_rpg"));

    public static final RegistryObject<RPGAxeItem> STONE_AXE_RPG =
        ITEMS.register("stone_axe_rpg",
            () -> new RPGAxeItem(Tiers.STONE, "calnotia:stone_axe_rpg"));

    // ── RPG Bow & Crossbow ───────────────────────────────────────────────
    public static final RegistryObject<RPGBowItem> BOW_RPG =
        ITEMS.register("bow_rpg",
            () -> new RPGBowItem("calnotia:bow_rpg"));

    /**
     * The bow, the crossbow and the staff take only the id string, with no tier or material; the
     * staff's path has no _rpg suffix, unlike the other RPG entries.
     */
    public static final RegistryObject<RPGCrossbowItem> CROSSBOW_RPG =
        ITEMS.register("crossbow_rpg",
            () -> new RPGCrossbowItem("calnotia:crossbow_rpg"));

    // ── RPG Staff ────────────────────────────────────────────────────────
    public static final RegistryObject<RPGStaffItem> MAGE_STAFF_ADVANCED =
        ITEMS.register("mage_staff_advanced",
            () -> new RPGStaffItem("calnotia:mage_staff_advanced"));

}
