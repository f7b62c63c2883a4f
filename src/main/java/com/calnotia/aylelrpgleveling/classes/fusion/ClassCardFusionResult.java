/*
 * Holds the outcome of one fusion attempt: a status, the produced card, the card's rarity and the
 * failure chance rolled against. Objects are built only through the three static factories, which
 * decide which fields mean something for each status, and every field is final once set.
 */
package com.calnotia.aylelrpgleveling.classes.fusion;

import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;

import net.minecraft.world.item.ItemStack;

public class ClassCardFusionResult {

    public enum Status {
        SUCCESS,
        FAILURE,
        INVALID
    }

    private final Status status;
    private final ItemStack resultCard;
    private final TooltipStyle.Rarity rarity;
    private final double failureChance;

    private ClassCardFusionResult(Status status, ItemStack resultCard, TooltipStyle.Rarity rarity, double failureChance) {
        this.status = status;
        this.resultCard = resultCard;
        this.rarity = rarity;
        this.failureChance = failureChance;
    }

    public static ClassCardFusionResult success(ItemStack resultCard, TooltipStyle.Rarity rarity, double failureChance) {
        return new ClassCardFusionResult(Status.SUCCESS, resultCard, rarity, failureChance);
    }

    public static ClassCardFusionResult failure(TooltipStyle.Rarity rarity, double failureChance) {
        // A failure keeps its rarity and chance for display but hands back the shared empty stack
        // rather than null.
        return new ClassCardFusionResult(Status.FAILURE, ItemStack.f_41583_, rarity, failureChance);
    }

    public static ClassCardFusionResult invalid() {
        // Invalid results carry a null rarity, so check isInvalid before calling getRarity; the
        // 0.0 chance was never rolled.
        return new ClassCardFusionResult(Status.INVALID, ItemStack.f_41583_, null, 0.0);
    }

    public Status getStatus() { return status; }
    public ItemStack getResultCard() { return resultCard; }
    public TooltipStyle.Rarity getRarity() { return rarity; }
    public double getFailureChance() { return failureChance; }

    public boolean isSuccess() { return status == Status.SUCCESS; }
    public boolean isFailure() { return status == Status.FAILURE; }
    public boolean isInvalid() { return status == Status.INVALID; }
}
