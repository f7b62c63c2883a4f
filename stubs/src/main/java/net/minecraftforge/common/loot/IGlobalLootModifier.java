// Stand-in for Forge's IGlobalLootModifier: only the members this mod calls.
package net.minecraftforge.common.loot;

public interface IGlobalLootModifier {
}
