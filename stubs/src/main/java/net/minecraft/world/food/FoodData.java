// Stand-in for Minecraft's FoodData: only the members this mod calls.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

public class FoodData {
    private static final float EXHAUSTION_PER_POINT = 4.0F;
    private static final int REGEN_INTERVAL = 80;

    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public FoodData() {
    }

    // setFoodLevel
    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    // setSaturation
    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }

    // setExhaustion
    public void m_150378_(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }

    // getExhaustionLevel
    public float m_150380_() {
        return exhaustionLevel;
    }

    /**
     * tick: every 4 exhaustion spends a point of saturation, else of food; a well-fed hurt
     * player heals one point every 80 ticks and gets tired by it. Called by the player's tick.
     */
    public void m_38710_(Player player) {
        if (exhaustionLevel > EXHAUSTION_PER_POINT) {
            exhaustionLevel -= EXHAUSTION_PER_POINT;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            } else {
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }
        if (foodLevel >= 18 && player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_()) {
            if (++tickTimer >= REGEN_INTERVAL) {
                player.m_5634_(1.0F);
                exhaustionLevel = Math.min(exhaustionLevel + 6.0F, 40.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
