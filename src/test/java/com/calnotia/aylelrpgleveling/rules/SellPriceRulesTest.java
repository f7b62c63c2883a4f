/*
 * Checks the order in which the merchant sell-price resolver consults a price table, using plain
 * maps read through their get method. Each step changes one entry and checks which tier answers. A
 * result of -1 means the stack cannot be sold, while 0 is a real price of nothing. Potions are
 * tested separately because they use only their own potion keys.
 */
package com.calnotia.aylelrpgleveling.rules;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import com.calnotia.aylelrpgleveling.economy.MerchantSellPriceResolver;
import com.calnotia.aylelrpgleveling.handler.CraftedItemBasicRollHandler;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The sell price priority the merchant NPC and the site export rest on. */
class SellPriceRulesTest {
    private static final String BONE = "minecraft:bone";

    /**
     * Looks prices up in the map. A missing key gives null, which the resolver handles as having
     * no entry, as the removals below show.
     */
    private static int price(ItemStack stack, Map<String, Integer> table) {
        return MerchantSellPriceResolver.resolve(stack, table::get, false);
    }

    private static ItemStack bone() {
        // Three bones: a plain, stackable item with no RPG data.
        return new ItemStack(Items.f_42500_, 3);
    }

    @Test
    void theItemPriceTiersApplyInTheirOrder() {
        TestHost.start();
        Map<String, Integer> table = new HashMap<>(Map.of(BONE, 7, "$default_without_rarity", 2,
                "$stackable:RARE", 40));
        assertEquals(-1, price(ItemStack.f_41583_, table), "empty stack");
        assertEquals(7, price(bone(), table), "price by id");

        ItemStack locked = bone();
        // The unsellable mark gives -1 even when a positive override exists.
        CalnotiaRPGAPI.markUnsellable(locked);
        table.put("@override:" + BONE, 30);
        assertEquals(-1, price(locked, table), "unsellable beats the override");
        // An override of 0 is used as a price, while a negative override is skipped and the id
        // price of 7 answers.
        table.put("@override:" + BONE, 0);
        assertEquals(0, price(bone(), table), "an override of 0 sells for nothing");
        table.put("@override:" + BONE, -1);
        assertEquals(7, price(bone(), table), "a negative override falls through");

        ItemStack crafted = bone();
        // A crafted bone with an RPG sell value of 99 is still priced by its id, at 7. Setting
        // $crafted_as_vanilla to 0 makes it keep the NBT value instead.
        crafted.m_41784_().m_128379_(CraftedItemBasicRollHandler.CRAFTED_ITEM_TAG, true);
        RPGItemNBTHelper.setSellValue(crafted, 99);
        assertEquals(7, price(crafted, table), "crafted reprices as vanilla by id");
        table.put("$crafted_as_vanilla", 0);
        assertEquals(99, price(crafted, table), "crafted_as_vanilla 0 keeps the RPG value");

        ItemStack rpg = bone();
        // An NBT sell value of 0 is returned as a price, not skipped.
        RPGItemNBTHelper.setSellValue(rpg, 0);
        assertEquals(0, price(rpg, table), "an NBT value of 0 is a price");

        ItemStack rare = bone();
        // A rarity string under the external key selects the $stackable:RARE entry, 40, ahead of
        // the id price. Setting that entry to 0 lets the id price answer instead.
        rare.m_41784_().m_128359_(RPGItemNBTHelper.EXTERNAL_RARITY_KEY, "RARE");
        assertEquals(40, price(rare, table), "rarity price before the id price");
        table.put("$stackable:RARE", 0);
        assertEquals(7, price(rare, table), "a rarity price of 0 does not block");

        // With no id entry, a plain bone takes the default of 2, but the rare bone gets no default
        // and cannot be sold. An id entry of 0 also stops the default from applying.
        table.remove(BONE);
        assertEquals(2, price(bone(), table), "default for a stackable without rarity");
        assertEquals(-1, price(rare, table), "no default for an item with a rarity");
        table.put(BONE, 0);
        assertEquals(-1, price(bone(), table), "an id price of 0 blocks the default");
    }

    @Test
    void aPotionIsPricedByItsOwnRulesOnly() {
        TestHost.start();
        ResourceLocation id = new ResourceLocation("aylelrpgtest", "rules_sight");
        // Registers the test potion only if the registry does not hold it yet, so a second start
        // of the host does not register it twice.
        if (!ForgeRegistries.POTIONS.containsKey(id)) {
            ForgeRegistries.POTIONS.register(id, new Potion(new MobEffectInstance(MobEffects.f_19611_, 3600, 0)));
        }
        // Potion keys: a base of 10 for this potion, a splash bonus of 5 and a potion default of
        // 4. The item default of 3 is also set, and potions must ignore it.
        Map<String, Integer> table = new HashMap<>(Map.of("#potion:" + id, 10, "#potion_splash_bonus", 5,
                "#potion_default", 4, "$default_without_rarity", 3));
        ItemStack splash = new ItemStack(Items.f_42736_);
        splash.m_41784_().m_128359_("Potion", id.toString());
        // The splash form adds its bonus: 10 + 5 = 15.
        assertEquals(15, price(splash, table), "base + splash bonus");
        // A potency of 0.5 scales the base and the bonus together: 15 × 1.5 = 22.5, which is
        // asserted as 23. Setting the apothecary bonus to 0 removes the scaling.
        splash.m_41784_().m_128347_(PotionPotencyRules.NBT_POTION_POTENCY, 0.5);
        assertEquals(23, price(splash, table), "potency scales base and form bonus");
        table.put("#potion_apothecary_bonus", 0);
        assertEquals(15, price(splash, table), "potency switched off by 0");

        ItemStack water = new ItemStack(Items.f_42589_);
        // A potion stack with no Potion tag has neither an entry nor effects, so it cannot be sold
        // even though $default_without_rarity is set.
        assertEquals(-1, price(water, table), "an unlisted potion without effects is unsellable");
        // A listed price of 0 gives -1 without falling back to #potion_default. Once the entry is
        // removed, the potion, which has an effect, takes the default of 4.
        table.put("#potion:" + id, 0);
        ItemStack plain = new ItemStack(Items.f_42589_);
        plain.m_41784_().m_128359_("Potion", id.toString());
        assertEquals(-1, price(plain, table), "a listed price of 0 does not fall back to the default");
        table.remove("#potion:" + id);
        assertEquals(4, price(plain, table), "an unlisted potion with effects takes the potion default");
    }
}
