// Stand-in for Minecraft's Tiers: only the members this mod calls.
package net.minecraft.world.item;

/** The vanilla tool materials: durability and attack damage bonus. */
public enum Tiers implements Tier {
    WOOD(59, 0.0F),
    STONE(131, 1.0F),
    IRON(250, 2.0F),
    DIAMOND(1561, 3.0F),
    GOLD(32, 0.0F),
    NETHERITE(2031, 4.0F);

    private final int uses;
    private final float attackDamageBonus;

    Tiers(int uses, float attackDamageBonus) {
        this.uses = uses;
        this.attackDamageBonus = attackDamageBonus;
    }

    @Override
    public int m_6609_() {
        return uses;
    }

    /** The damage a weapon of this tier adds to its own. */
    static float attackDamageBonus(Tier tier) {
        return tier instanceof Tiers t ? t.attackDamageBonus : 0.0F;
    }
}
