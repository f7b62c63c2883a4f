/*
 * Turns a class card item into data-driven content. Each subclass names a definition id through
 * getCardId, ClassCardRegistry supplies the rarity, stats, conversions and skills, and an integer
 * tier stored in the stack's tag picks which tier of that content applies. Static helpers write,
 * repair and read that tier, treating an absent value or one below 1 as 1, and resolve a skill's
 * level on a given stack. The name, rarity and tooltip repeat the registry lookup on every call.
 * When the id is unregistered they fall back to gray text, BASIQUE rarity or a red line.
 */
package com.calnotia.aylelrpgleveling.item;

import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.card.ClassCardDefinition;
import com.calnotia.aylelrpgleveling.classes.api.IClassSkill;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Base item for class cards — rendue à partir de la {@link ClassCardRegistry}.
 *
 * <p>Le NBT {@code cardLevel} (1-N) sélectionne le contenu exact de la carte
 * (stats accordées + skills accordés au tier). Les sous-classes n'ont qu'à
 * surcharger {@link #getCardId()}.
 */
public abstract class ClassCardItem extends Item implements TooltipStyle.RarityStyledItem {

    /**
     * Tag key for the tier, shared by every helper here; a stack whose tier sits under any other
     * key reads back as tier 1.
     */
    public static final String NBT_CARD_LEVEL = "cardLevel";

    /**
     * Cached because values() returns a new array on each call; its declaration order also fixes
     * the order of the stat lines in the tooltip.
     */
    private static final MajorStatType[] ALL_MAJOR_STATS = MajorStatType.values();

    /**
     * Stack limit set in the constructor; stacks also need identical tags to merge, so cards of
     * different tiers never share a stack.
     */
    public static final int MAX_STACK = 16;

    public ClassCardItem() {
        super(new Properties().m_41487_(MAX_STACK));
    }

    /** Definition id referenced by {@link ClassCardRegistry}. */
    public abstract String getCardId();

    /* ═══ NBT helpers ═════════════════════════════════════════════════════ */

    public ItemStack createCard(int cardLevel) {
        ItemStack stack = new ItemStack(this);
        // No clamping here: createCard(0) stores 0, which getCardLevel still reads as 1 and
        // normalizeCardLevel rewrites to 1.
        stack.m_41784_().m_128405_(NBT_CARD_LEVEL, cardLevel);
        return stack;
    }

    /**
     * Repairs the tier in place and reports whether it wrote anything. Non-card items and tags
     * already holding a tier of 1 or more return false. A card with no tag, no key, or a stored 0
     * or negative value gets 1 written, creating the tag if needed, and returns true. A missing
     * key reads as 0, so it takes the same path as an explicit 0.
     */
    public static boolean normalizeCardLevel(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ClassCardItem)) return false;
        if (stack.m_41782_() && stack.m_41783_().m_128451_(NBT_CARD_LEVEL) >= 1) return false;
        stack.m_41784_().m_128405_(NBT_CARD_LEVEL, 1);
        return true;
    }

    /**
     * Reads without writing and clamps only from below: no tag or a stored -2 gives 1, a stored 4
     * gives 4, and no upper bound is applied.
     */
    public static int getCardLevel(ItemStack stack) {
        if (!stack.m_41782_()) return 1;
        return Math.max(1, stack.m_41783_().m_128451_(NBT_CARD_LEVEL));
    }

    @Nullable
    public static IClassCard getClassCard(ItemStack stack) {
        // Null both for items that are not class cards and for card ids that have no registry
        // entry.
        if (stack.m_41720_() instanceof ClassCardItem cardItem) {
            return ClassCardRegistry.get(cardItem.getCardId());
        }
        return null;
    }

    /**
     * Niveau concret d'un skill sur cette carte, ou {@code 0} si absent.
     * Résolu depuis le contenu de la carte au tier accordé, via
     * {@link IClassSkill#getSkillLevel(int)}.
     */
    public static int getSkillLevel(ItemStack cardStack, String skillId) {
        IClassCard card = getClassCard(cardStack);
        if (card == null) return 0;
        int cardTier = getCardLevel(cardStack);
        // Only the skills granted at the stack's own tier are searched; the first id match is
        // evaluated at that same tier, and no card or no match yields 0.
        List<IClassSkill> skills = card.getSkillsForTier(cardTier);
        for (int i = 0; i < skills.size(); i++) {
            IClassSkill skill = skills.get(i);
            if (skill.getId().equals(skillId)) {
                return skill.getSkillLevel(cardTier);
            }
        }
        return 0;
    }

    /* ═══ Rarity (vient de la definition) ════════════════════════════════ */

    @Override
    public TooltipStyle.Rarity getRarity() {
        // An unregistered id falls back to BASIQUE rather than failing.
        IClassCard card = ClassCardRegistry.get(getCardId());
        if (card == null) {
            return TooltipStyle.Rarity.BASIQUE;
        }
        return card.getRarity();
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        IClassCard card = ClassCardRegistry.get(getCardId());
        if (card == null) {
            return Component.m_237115_("item.aylelrpgleveling.class_card").m_130940_(ChatFormatting.GRAY);
        }
        int cardLevel = getCardLevel(stack);
        // For tier 3 this renders the translated name followed by " +3"; the suffix keeps its own
        // white color, while the rarity color and bold style the rest.
        return Component.m_237115_(card.getTranslationKey())
                .m_7220_(Component.m_237113_(" +" + cardLevel).m_130940_(ChatFormatting.WHITE))
                .m_130944_(card.getRarity().getColor(), ChatFormatting.BOLD);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                         List<Component> tooltip, TooltipFlag flag) {
        // Tooltip sections run in a fixed order: rarity, collection number, max level, spacer,
        // optional lore, every major stat, conversions, then the tier's skills. An unregistered id
        // yields one red line and nothing else.
        IClassCard card = ClassCardRegistry.get(getCardId());
        if (card == null) {
            tooltip.add(Component.m_237115_("item.aylelrpgleveling.class_card.no_data")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        int cardLevel = getCardLevel(stack);
        TooltipStyle.Rarity rarity = card.getRarity();

        /* Rareté */
        tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.rarity_label")
                .m_7220_(rarity.getTranslatedName().m_6881_().m_130940_(rarity.getColor())));

        /* Numéro de collection, dérivé de l'id de la carte. */
        int collectionNumber = ClassCardDefinition.collectionNumberOf(card.getCardId());
        // A number of zero or below hides the line; positive numbers are zero-padded to three
        // digits, so 7 shows as 007.
        if (collectionNumber > 0) {
            tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.card.collection_number")
                    .m_7220_(Component.m_237113_(String.format("%03d", collectionNumber))
                            .m_130940_(ChatFormatting.WHITE)));
        }

        /* Niveau maximum associé au tier de cette carte.
         * Affiché seulement quand le client a reçu la config de niveau. */
        if (StatsConfigClientCache.isLoaded()) {
            int levelsPerTier = StatsConfigClientCache.getLevelsPerTier();
            // Tier 3 with 10 levels per tier gives 30; a product equal to Integer.MAX_VALUE is
            // shown as ∞ instead of a number.
            int maxLevel = Math.max(1, cardLevel) * levelsPerTier;
            String maxLevelText = maxLevel == Integer.MAX_VALUE ? "∞" : String.valueOf(maxLevel);
            tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.card.max_level")
                    .m_7220_(Component.m_237113_(maxLevelText).m_130940_(ChatFormatting.WHITE)));
        }

        tooltip.add(Component.m_237119_());

        /* Description RP */
        String rp = card.getRpDescription();
        // Lore is a translation key, not literal text; an empty key drops both the line and its
        // spacer.
        if (!rp.isEmpty()) {
            tooltip.add(Component.m_237115_(rp)
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            tooltip.add(Component.m_237119_());
        }

        tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.card.effects").m_130940_(rarity.getColor()));

        /* Bonus de stats */
        tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.card.stat_bonuses").m_130940_(ChatFormatting.WHITE));
        Map<MajorStatType, Integer> statBonuses = card.getStatBonuses(cardLevel);
        for (MajorStatType stat : ALL_MAJOR_STATS) {
            // Stats absent from the bonus map still print, showing + 0.
            int value = statBonuses.getOrDefault(stat, 0);
            tooltip.add(Component.m_237113_("  + " + value + " ")
                    .m_130940_(ChatFormatting.GREEN)
                    .m_7220_(Component.m_237115_(stat.getTranslationKey())
                            .m_130940_(ChatFormatting.WHITE)));
        }

        /* ── Conversions stat→dérivé ─────────────────────────────────────
           Pour chaque stat, une ligne par dérivé vers lequel la classe de
           la carte convertit cette stat. */
        Map<MajorStatType, Map<String, Double>> affinities = card.getClassStatConversions();
        // The spacer and header appear only for a non-null, non-empty map; stats with no entry in
        // it are skipped inside the loop.
        if (affinities != null && !affinities.isEmpty()) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.card.class_conversions")
                    .m_130940_(rarity.getColor()));
            for (MajorStatType stat : ALL_MAJOR_STATS) {
                Map<String, Double> perStat = affinities.get(stat);
                if (perStat == null) continue;
                for (Map.Entry<String, Double> conversion : perStat.entrySet()) {
                    tooltip.add(Component.m_237113_("  ")
                            .m_7220_(classConversionLine(stat, conversion.getKey(),
                                    conversion.getValue())));
                }
            }
        }

        /* Skills accordés au tier */
        java.util.List<IClassSkill> skills = card.getSkillsForTier(cardLevel);
        if (!skills.isEmpty()) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("tooltip.aylelrpgleveling.card.skills").m_130940_(rarity.getColor()));
            for (IClassSkill skill : skills) {
                // Evaluated at the card's own tier, the same tier getSkillLevel uses.
                int skillLevel = skill.getSkillLevel(cardLevel);
                tooltip.add(Component.m_237113_("  ")
                        .m_7220_(Component.m_237115_("tooltip.aylelrpgleveling.card.skill.passive").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(" "))
                        .m_7220_(Component.m_237115_(skill.getNameKey()).m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237110_("tooltip.aylelrpgleveling.card.skill.level", skillLevel)
                                .m_130940_(ChatFormatting.YELLOW)));
            }
        }

    }

    /**
     * Ligne tooltip de conversion stat → dérivé. Clés i18n : stat via
     * {@link MajorStatType#getTranslationKey()}, dérivé via
     * {@code aylelrpgleveling.stat_tooltip.derived.*}. Le taux {@code perPoint}
     * est affiché tel quel, signé, au format {@code 0.##}.
     */
    public static Component classConversionLine(MajorStatType stat, String derivedKey, double perPoint) {
        // At most two decimals, with trailing zeros dropped. Non-negative rates get a leading
        // plus, while negatives keep the formatter's minus. So 0.5 shows +0.5, 1.234 shows +1.23,
        // 2 shows +2 and -0.25 shows -0.25.
        DecimalFormat fmt = new DecimalFormat("0.##");
        String rate = fmt.format(perPoint);
        return Component.m_237110_("tooltip.aylelrpgleveling.card.class_conversion.line",
                Component.m_237115_(stat.getTranslationKey()).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_((perPoint >= 0 ? "+" : "") + rate).m_130940_(ChatFormatting.GREEN),
                Component.m_237115_("aylelrpgleveling.stat_tooltip.derived." + derivedKey)
                        .m_130940_(ChatFormatting.WHITE))
                .m_130940_(ChatFormatting.GRAY);
    }
}
