/*
 * Describes one tier of a class card: its tier number, level cap and list of skills, all in final
 * fields. Instances come only from the nested Builder. The builder starts with a level cap of 50
 * and collects skills in the order they are added. build() copies that list into an unmodifiable
 * list, so later builder calls don't change tiers already built.
 */
package com.calnotia.aylelrpgleveling.classes.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClassCardTier {
    private final int tier;
    private final int levelCap;
    private final List<IClassSkill> skills;

    private ClassCardTier(Builder builder) {
        this.tier = builder.tier;
        this.levelCap = builder.levelCap;
        // Copying before wrapping detaches the tier from the builder's list. Callers of getSkills
        // get a read-only view.
        this.skills = Collections.unmodifiableList(new ArrayList<>(builder.skills));
    }

    public int getTier() { return tier; }
    public int getLevelCap() { return levelCap; }
    public List<IClassSkill> getSkills() { return skills; }

    public static Builder builder(int tier) { return new Builder(tier); }

    public static class Builder {
        private final int tier;
        private int levelCap = 50;
        private final List<IClassSkill> skills = new ArrayList<>();

        private Builder(int tier) { this.tier = tier; }

        public Builder levelCap(int cap) { this.levelCap = cap; return this; }

        public Builder addSkill(IClassSkill skill) {
            // Nulls and duplicates are accepted as given, and insertion order is kept.
            skills.add(skill);
            return this;
        }

        public ClassCardTier build() { return new ClassCardTier(this); }
    }
}
