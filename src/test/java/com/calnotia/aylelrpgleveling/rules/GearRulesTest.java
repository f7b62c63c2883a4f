/*
 * Checks two gear rules against a started host: the level a worn piece demands and the potency a
 * potion carries. The required level comes first from an integer override in the item's tag, then
 * from its rarity's configured level, and it applies only to pieces that count as gear.
 * usablePieces applies this rule to a whole worn array and usableBy to one piece, both for a given
 * player or level. The potency test installs a server table of named keys, reads potency, effect
 * modes and poison recipes from it, and restores the loader's sync table in a finally block.
 */
package com.calnotia.aylelrpgleveling.rules;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules.PotencyMode;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.config.PotionPotencyConfigLoader;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import com.calnotia.aylelrpgleveling.stats.WornItemStatRules;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The gear rules: the level an item asks of its wearer and a potion's potency. */
class GearRulesTest {

    /**
     * Sets a rarity on the stack and returns the same stack, so a test item can be built inline.
     */
    private static ItemStack rpg(ItemStack stack, MobRarity rarity) {
        RPGItemNBTHelper.setRarity(stack, rarity);
        return stack;
    }

    @Test
    void theRequiredLevelComesFromTheItemThenItsRarityAndGatesOnlyGear() {
        Launcher host = TestHost.start();
        // The level RARE requires in the loaded config. The assertions below compare against this
        // value instead of a fixed number.
        int rare = ItemStatsConfigLoader.getRequiredLevelForRarity(MobRarity.RARE);
        assertTrue(rare > 1, "RARE is gated by default");
        ItemStack chest = rpg(new ItemStack(ModItems.IRON_CHESTPLATE_RPG.get()), MobRarity.RARE);
        assertEquals(rare, WornItemStatRules.requiredLevel(chest), "rarity default");
        // An integer override of 12 in the stack's tag replaces the rarity's level.
        chest.m_41784_().m_128405_(WornItemStatRules.REQUIRED_LEVEL_OVERRIDE_KEY, 12);
        assertEquals(12, WornItemStatRules.requiredLevel(chest), "the item's own level wins");
        // An override of 0 counts as none, and a string "50" under the same key is ignored, so in
        // both cases the level falls back to the rarity.
        chest.m_41784_().m_128405_(WornItemStatRules.REQUIRED_LEVEL_OVERRIDE_KEY, 0);
        assertEquals(rare, WornItemStatRules.requiredLevel(chest), "0 falls back to the rarity");
        chest.m_41784_().m_128359_(WornItemStatRules.REQUIRED_LEVEL_OVERRIDE_KEY, "50");
        assertEquals(rare, WornItemStatRules.requiredLevel(chest), "a text value is no override");

        // A stack with no rarity set gives 0. So does this sword, which has BASIQUE rarity and no
        // damage set.
        assertEquals(0, WornItemStatRules.requiredLevel(new ItemStack(ModItems.IRON_CHESTPLATE_RPG.get())), "no RPG stats");
        assertEquals(0, WornItemStatRules.requiredLevel(rpg(new ItemStack(ModItems.IRON_SWORD_RPG.get()), MobRarity.BASIQUE)));
        // A bone with a rarity is not gear and gives 0. Once a physical damage value is stored on
        // it, it takes RARE's level.
        ItemStack bone = rpg(new ItemStack(Items.f_42500_), MobRarity.RARE);
        assertEquals(0, WornItemStatRules.requiredLevel(bone), "not gear");
        RPGItemNBTHelper.setPhysicalDamage(bone, 4.0);
        assertEquals(rare, WornItemStatRules.requiredLevel(bone), "anything that deals damage is gated");

        ItemStack sword = rpg(new ItemStack(ModItems.IRON_SWORD_RPG.get()), MobRarity.COMMUN);
        RPGItemNBTHelper.setPhysicalDamage(sword, 6.0);
        // Six worn slots: the chest at index 1, the sword at index 5 and the others empty.
        ItemStack[] worn = {ItemStack.f_41583_, chest, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, sword};
        // At RARE's required level nothing is gated, so the method returns the input array itself
        // rather than a copy.
        ItemStack[] atTop = WornItemStatRules.usablePieces(worn, rare);
        assertSame(worn, atTop, "all usable: the same array");
        // At level 1 a new array comes back in which the gated chest and sword are replaced by
        // empty stacks, while the input array still holds the original chest.
        ItemStack[] atOne = WornItemStatRules.usablePieces(worn, 1);
        assertNotSame(worn, atOne);
        assertTrue(atOne[1].m_41619_(), "gated chest emptied");
        assertTrue(atOne[5].m_41619_(), "gated sword emptied");
        assertSame(chest, worn[1], "input untouched");

        ServerPlayer novice = host.login("RulesNovice");
        try {
            // A newly logged-in player fails the chest's requirement. An empty piece and a null
            // wearer both pass, and usableBy returns an empty stack for a piece the wearer cannot
            // use.
            assertFalse(WornItemStatRules.meetsLevelRequirement(novice, chest));
            assertTrue(WornItemStatRules.meetsLevelRequirement(novice, ItemStack.f_41583_), "empty piece");
            assertTrue(WornItemStatRules.meetsLevelRequirement(null, chest), "no wearer");
            assertTrue(WornItemStatRules.usableBy(novice, chest).m_41619_());
        } finally {
            host.logout(novice);
        }
    }

    @Test
    void potencyIsCappedAndEachEffectScalesByItsMode() {
        TestHost.start();
        // Builds a server table with a potency cap of 1.5, auto as the default mode, an explicit
        // duration mode for poison, and two poison level rows (row 0 has percent 4; row 1 has
        // percent 8 and duration 20). It also gives one potion id a percent of 30 but no duration.
        // The table is a HashMap copy so that later puts work.
        Map<String, Double> table = new HashMap<>(Map.of(PotionPotencyRules.KEY_MAX, 1.5,
                PotionPotencyRules.KEY_DEFAULT_MODE, PotionPotencyRules.CODE_AUTO,
                PotionPotencyRules.KEY_MODE_PREFIX + "minecraft:poison", PotionPotencyRules.CODE_DURATION,
                PotionPotencyRules.KEY_POISON_LEVELS, 2.0, PotionPotencyRules.KEY_POISON_LEVEL_PCT + "0", 4.0,
                PotionPotencyRules.KEY_POISON_LEVEL_PCT + "1", 8.0, PotionPotencyRules.KEY_POISON_LEVEL_DUR + "1", 20.0,
                PotionPotencyRules.KEY_POISON_PCT_PREFIX + "rulestest:venom", 30.0));
        try {
            PotionPotencyRules.setServerTable(table);
            ItemStack potion = new ItemStack(Items.f_42589_);
            // A potion without the potency tag has potency 0. A stored 3.0 is cut to the cap of
            // 1.5, and a stored -1.0 becomes 0.
            assertEquals(0.0, PotionPotencyRules.potencyOf(potion, false), "no mark");
            potion.m_41784_().m_128347_(PotionPotencyRules.NBT_POTION_POTENCY, 3.0);
            assertEquals(1.5, PotionPotencyRules.potencyOf(potion, false), 1e-9, "capped");
            potion.m_41784_().m_128347_(PotionPotencyRules.NBT_POTION_POTENCY, -1.0);
            assertEquals(0.0, PotionPotencyRules.potencyOf(potion, false), "negative");

            // An explicit per-effect entry wins. Under the auto default, instant health and
            // attribute effects resolve to MAGNITUDE and a plain effect resolves to DURATION.
            assertEquals(PotencyMode.DURATION, PotionPotencyRules.modeOf(MobEffects.f_19614_, false), "explicit entry wins");
            assertEquals(PotencyMode.MAGNITUDE, PotionPotencyRules.modeOf(MobEffects.f_19601_, false), "instant health");
            assertEquals(PotencyMode.MAGNITUDE, PotionPotencyRules.modeOf(MobEffects.f_19596_, false), "attribute effect");
            assertEquals(PotencyMode.DURATION, PotionPotencyRules.modeOf(MobEffects.f_19611_, false), "plain effect");

            // Level 7 is past the last of the two rows, so it takes the last row, {8, 20}.
            assertArrayEquals(new double[] {8.0, 20.0}, PotionPotencyRules.poisonRecipe(null, 7, false), "last row");
            // The venom id has only a percent, so its pair is dropped and level -1 reads row 0.
            // That gives percent 4, and since row 0 has no duration cell, the 10 comes from the
            // fallback.
            assertArrayEquals(new double[] {4.0, 10.0}, PotionPotencyRules.poisonRecipe("rulestest:venom", -1, false),
                    "half a per-potion pair is ignored; a missing cell falls back");

            // With the default mode set to none and the enabled flag at 0, an effect with no
            // explicit entry gets NONE, and any stored potency reads as 0.
            table.put(PotionPotencyRules.KEY_DEFAULT_MODE, PotionPotencyRules.CODE_NONE);
            table.put(PotionPotencyRules.KEY_ENABLED, 0.0);
            PotionPotencyRules.setServerTable(table);
            assertEquals(PotencyMode.NONE, PotionPotencyRules.modeOf(MobEffects.f_19611_, false), "default mode");
            potion.m_41784_().m_128347_(PotionPotencyRules.NBT_POTION_POTENCY, 0.5);
            assertEquals(0.0, PotionPotencyRules.potencyOf(potion, false), "disabled");
        } finally {
            // Installs the table the loader syncs again, so other tests see the configured rules.
            PotionPotencyRules.setServerTable(PotionPotencyConfigLoader.getSyncTable());
        }
    }
}
