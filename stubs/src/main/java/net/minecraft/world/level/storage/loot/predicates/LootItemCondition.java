// Stand-in for Minecraft's LootItemCondition: only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
}
