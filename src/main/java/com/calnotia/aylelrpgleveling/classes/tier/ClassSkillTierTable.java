package com.calnotia.aylelrpgleveling.classes.tier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Socle commun des tables de déblocage de skills par classe.
 *
 * <p>Chaque classe publie une sous-classe concrète (singleton) qui déclare, via
 * {@link #unlock(int, String, int)}, chaque palier auquel un niveau d'un skill se débloque,
 * puis scelle les données avec {@link #seal()}.</p>
 *
 * <p><b>Validation au scellage</b> :</p>
 * <ul>
 *   <li>un skill doit déclarer ses niveaux <b>sans trou</b> : niveaux 1..N tous présents ;</li>
 *   <li>un même niveau d'un skill ne peut être déclaré qu'une fois ;</li>
 *   <li>les paliers doivent être <b>monotones non décroissants</b> par niveau (gagner un niveau
 *       de skill ne peut pas reculer dans le temps) ;</li>
 *   <li>les paliers de carte et de skill doivent être ≥ 1.</li>
 * </ul>
 * Toute violation lève une {@link IllegalStateException} <b>au chargement</b>.
 */
public abstract class ClassSkillTierTable {

    // Saisie brute, remplie par unlock() puis consommée par seal().
    private final List<int[]> rawUnlocks = new ArrayList<>();
    /**
     * Parallel to rawUnlocks: entry i here is the skill for rawUnlocks entry i, which holds
     * {cardTier, skillLevel}.
     */
    private final List<String> rawSkillIds = new ArrayList<>();

    // En lecture ssi tiersBySkill != null (scellé).
    private Map<String, int[]> tiersBySkill;

    /**
     * Déclare qu'un niveau d'un skill se débloque à un palier de carte. À appeler dans le
     * constructeur. Les erreurs structurelles (trous, monotonie, bornes) sont levées à {@link #seal()}.
     *
     * @param cardTier   palier de carte déclenchant le déblocage (>= 1)
     * @param skillId    identifiant du skill (ex: "chevalier.frappe")
     * @param skillLevel niveau du skill visé (>= 1)
     */
    protected final void unlock(int cardTier, String skillId, int skillLevel) {
        // Nothing is checked here; bounds, duplicates and gaps are only reported by seal(). Calls
        // made after seal() refill lists that are never read again.
        rawSkillIds.add(skillId);
        rawUnlocks.add(new int[] { cardTier, skillLevel });
    }

    /**
     * Scelle la table : valide l'intégrité de chaque skill (niveaux sans trou, monotonie,
     * bornes), puis construit l'index de lecture. Lève {@link IllegalStateException} à la
     * moindre incohérence. À appeler en FIN de constructeur.
     */
    protected final void seal() {
        // 1) Collecte les unlocks bruts par skill: skillLevel -> cardTier.
        Map<String, Map<Integer, Integer>> collected = new HashMap<>();
        for (int i = 0; i < rawUnlocks.size(); i++) {
            String skillId = rawSkillIds.get(i);
            int cardTier = rawUnlocks.get(i)[0];
            int skillLevel = rawUnlocks.get(i)[1];
            if (cardTier < 1) {
                throw new IllegalStateException(getClass().getSimpleName()
                        + " : palier de carte invalide (" + cardTier + ") pour le skill '"
                        + skillId + "'. Minimum 1.");
            }
            if (skillLevel < 1) {
                throw new IllegalStateException(getClass().getSimpleName()
                        + " : niveau de skill invalide (" + skillLevel + ") pour le skill '"
                        + skillId + "'. Minimum 1.");
            }
            Map<Integer, Integer> levels = collected.computeIfAbsent(skillId, k -> new HashMap<>());
            // Declaring a level twice throws even when both declarations name the same tier.
            if (levels.containsKey(skillLevel)) {
                throw new IllegalStateException(getClass().getSimpleName()
                        + " : le skill '" + skillId + "' declare deux fois son niveau "
                        + skillLevel + ".");
            }
            levels.put(skillLevel, cardTier);
        }

        // 2) Valide chaque skill et construit tiers[skillLevel-1].
        Map<String, int[]> index = new HashMap<>();
        for (Map.Entry<String, Map<Integer, Integer>> entry : collected.entrySet()) {
            String skillId = entry.getKey();
            Map<Integer, Integer> levels = entry.getValue();

            // Every collected skill has at least one level, so maxLevel is at least 1 and tiers is
            // never empty.
            int maxLevel = 0;
            for (int level : levels.keySet()) {
                if (level > maxLevel) maxLevel = level;
            }

            int[] tiers = new int[maxLevel];
            int previousTier = 0;
            // Levels {1, 3} fail at level 2, and {1:3, 2:2} fail as a step back. Equal tiers such
            // as {1:2, 2:2} are allowed and unlock both levels together.
            for (int level = 1; level <= maxLevel; level++) {
                Integer tier = levels.get(level);
                if (tier == null) {
                    throw new IllegalStateException(getClass().getSimpleName()
                            + " : le skill '" + skillId + "' saute le niveau " + level
                            + " (declare jusqu'au niveau " + maxLevel + ").");
                }
                if (tier < previousTier) {
                    throw new IllegalStateException(getClass().getSimpleName()
                            + " : le skill '" + skillId + "' recule — niveau " + level
                            + " au palier " + tier + ", alors que le niveau precedent est au palier "
                            + previousTier + ".");
                }
                tiers[level - 1] = tier;
                previousTier = tier;
            }
            index.put(skillId, tiers);
        }

        // Assigned only once every skill has passed, so a failed seal leaves no partial index.
        tiersBySkill = index;
        // Libere la saisie brute (la lecture passe desormais par tiersBySkill).
        rawUnlocks.clear();
        rawSkillIds.clear();
    }

    /** Palier minimal où le skill devient accessible ({@link Integer#MAX_VALUE} s'il n'est pas déclaré). */
    public final int getUnlockTier(String skillId) {
        // Calling this before seal() throws NullPointerException, because tiersBySkill is still
        // null.
        int[] tiers = tiersBySkill.get(skillId);
        return (tiers == null || tiers.length == 0) ? Integer.MAX_VALUE : tiers[0];
    }

    /** Niveau effectif d'un skill à un palier donné. */
    public final int getSkillLevel(String skillId, int cardTier) {
        int[] tiers = tiersBySkill.get(skillId);
        if (tiers == null) return 0;
        int level = 0;
        // Relies on non-decreasing tiers and counts the leading tiers at or below cardTier. With
        // tiers [2, 3, 4], card tier 1 gives 0, 3 gives 2 and 9 gives 3.
        for (int i = 0; i < tiers.length && cardTier >= tiers[i]; i++) {
            level = i + 1;
        }
        return level;
    }

    /**
     * True once cardTier reaches the skill's first tier.
     */
    public final boolean isUnlockedAt(String skillId, int cardTier) {
        return getSkillLevel(skillId, cardTier) > 0;
    }
}
