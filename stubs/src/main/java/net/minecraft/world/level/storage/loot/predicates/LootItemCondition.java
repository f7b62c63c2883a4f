// Stand-in for Minecraft's LootItemCondition: only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

/** A condition a loot entry or modifier checks against its context. */
public interface LootItemCondition extends Predicate<LootContext> {
}
