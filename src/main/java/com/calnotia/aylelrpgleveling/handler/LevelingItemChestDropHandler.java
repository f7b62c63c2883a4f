/*
 * Adds RPG loot to any loot table whose context has neither of the two parameters checked first.
 * Vanilla-namespace items already in the loot get basic stats rolled, then drops from
 * DropRollExecutor are appended. The roll uses DIVIN as maximum rarity, a dimension flag and the
 * drop-rate bonus of the entity in the context when it is a player.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.drop.DropRollExecutor;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

public class LevelingItemChestDropHandler extends LootModifier {

    /**
     * Codec.unit ignores its input and always returns this one instance with an empty condition
     * array, so every decoded modifier applies unconditionally.
     */
    public static final Codec<LevelingItemChestDropHandler> CODEC =
            Codec.unit(new LevelingItemChestDropHandler(new LootItemCondition[0]));

    public LevelingItemChestDropHandler(LootItemCondition[] conditionsIn) {
        super(conditionsIn);
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Loot d'un bloc cassé → ignorer
        if (context.m_78953_(LootContextParams.f_81461_) != null) {
            // Returning the list unchanged leaves this loot to other handlers.
            return generatedLoot;
        }
        // Loot d'une entité tuée → ignorer
        if (context.m_78953_(LootContextParams.f_81457_) != null) {
            return generatedLoot;
        }

        // Stats de base pour les items vanilla du butin
        grantBasicStatsToVanillaLoot(generatedLoot);

        // Bonus de drop du joueur (0 si aucun joueur)
        double playerBonus = getPlayerDropRateBonus(context);

        // Rareté max DIVIN ; la dimension est transmise au tirage
        boolean isNether = context.m_78952_().m_46472_() == Level.f_46429_;
        List<ItemStack> drops = DropRollExecutor.roll(MobRarity.DIVIN, isNether,
                false, playerBonus, context.m_230907_());
        // Stats are rolled before this append, so the rolled drops are never passed through the
        // vanilla stat roller.
        generatedLoot.addAll(drops);
        return generatedLoot;
    }

    /**
     * Rolls basic RPG stats on every non-empty vanilla item in the loot that lacks them.
     */
    private static void grantBasicStatsToVanillaLoot(ObjectArrayList<ItemStack> loot) {
        for (int i = 0; i < loot.size(); i++) {
            ItemStack stack = loot.get(i);
            // Skips empty stacks and items whose registry namespace is not "minecraft". Remaining
            // stacks are changed in place.
            if (stack.m_41619_()
                    || !"minecraft".equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_())) {
                continue;
            }
            RPGItemStatRoller.rollBasicStatsIfMissing(stack);
        }
    }

    private double getPlayerDropRateBonus(LootContext context) {
        Entity entity = context.m_78953_(LootContextParams.f_81455_);
        // A null or non-player entity gives a bonus of 0.
        if (entity instanceof Player player) {
            return CalnotiaRPGAPI.getPlayerDropRateBonus(player);
        }
        return 0.0;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
