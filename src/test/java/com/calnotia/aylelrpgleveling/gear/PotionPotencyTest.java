package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyActiveEffectStore;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Potion potency: the potency mark on a drunk potion lengthens a duration-mode effect, scales an instant heal and a speed bonus. */
class PotionPotencyTest {

    /** A vanilla potion as the game registers it, marked with a potency, in the player's hand. */
    private static void holdPotion(ServerPlayer player, String name, MobEffectInstance effect, double potency) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        if (!ForgeRegistries.POTIONS.containsKey(id)) {
            ForgeRegistries.POTIONS.register(id, new Potion(effect));
        }
        ItemStack potion = new ItemStack(Items.f_42589_);
        potion.m_41784_().m_128359_("Potion", id.toString());
        potion.m_41784_().m_128347_(PotionPotencyRules.NBT_POTION_POTENCY, potency);
        player.m_8061_(EquipmentSlot.MAINHAND, potion);
    }

    /** The player drinks the potion in hand, as holding use does until it is finished. */
    private static void drink(Launcher host, ServerPlayer player) {
        host.tick();
        player.m_6672_(InteractionHand.MAIN_HAND);
        for (int i = 0; i < 40 && player.m_6117_(); i++) host.tick();
    }

    @Test
    void aPotentNightVisionPotionLastsLonger() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("PotentDrinker");
        holdPotion(player, "night_vision", new MobEffectInstance(MobEffects.f_19611_, 3600, 0), 0.5);
        drink(host, player);
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19611_);
        assertNotNull(effect, "drunk");
        // night_vision is a duration-mode effect: 3600 ticks x (1 + 0.5).
        assertEquals(5400, effect.m_19557_());
    }

    @Test
    void aPotentHealingPotionHealsTheScaledAmount() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("PotentHealer");
        holdPotion(player, "healing", new MobEffectInstance(MobEffects.f_19601_, 1, 0), 0.5);
        player.m_21153_(1.0F);
        drink(host, player);
        // Instant health I heals 4, scaled by its level's factor (potion.heal.pct.0) and, in magnitude mode, by 1 + 0.5.
        assertEquals(1.0F + 4.0 * PotionPotencyRules.healingLevelFactor(0, false) * 1.5, player.m_21223_(), 1.0E-4);
    }

    @Test
    void aPotentSwiftnessPotionKeepsItsRecordAndItsSpeedBonusEndsWithTheEffect() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("PotentRunner");
        double walk = player.m_21133_(Attributes.f_22279_);
        holdPotion(player, "swiftness", new MobEffectInstance(MobEffects.f_19596_, 200, 0), 0.4);
        drink(host, player);
        host.tick();
        // Swiftness I multiplies speed by 1.2, a magnitude-mode effect: the potency appends x (1 + 0.2 x 0.4).
        assertEquals(0.4, PotionPotencyActiveEffectStore.getActivePotency(player, MobEffects.f_19596_), 1.0E-9);
        assertEquals(walk * 1.2 * 1.08, player.m_21133_(Attributes.f_22279_), 1.0E-9);
        player.m_21195_(MobEffects.f_19596_);
        host.tick();
        assertEquals(walk, player.m_21133_(Attributes.f_22279_), 1.0E-9);
    }
}
