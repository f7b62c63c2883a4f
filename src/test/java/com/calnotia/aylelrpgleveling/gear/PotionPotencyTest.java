package com.calnotia.aylelrpgleveling.gear;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Potion potency: the potency mark on a drunk potion lengthens a duration-mode effect [J48]. */
class PotionPotencyTest {

    @Test
    void aPotentNightVisionPotionLastsLonger() {
        Launcher host = TestHost.start();
        // The vanilla potion as the game registers it: Night Vision, 3:00.
        ResourceLocation id = new ResourceLocation("minecraft", "night_vision");
        if (!ForgeRegistries.POTIONS.containsKey(id)) {
            ForgeRegistries.POTIONS.register(id, new Potion(new MobEffectInstance(MobEffects.f_19611_, 3600, 0)));
        }
        ServerPlayer player = host.login("PotentDrinker");
        ItemStack potion = new ItemStack(Items.f_42589_);
        potion.m_41784_().m_128359_("Potion", id.toString());
        potion.m_41784_().m_128347_(PotionPotencyRules.NBT_POTION_POTENCY, 0.5);
        player.m_8061_(EquipmentSlot.MAINHAND, potion);
        host.tick();
        player.m_6672_(InteractionHand.MAIN_HAND);
        for (int i = 0; i < 40 && player.m_21124_(MobEffects.f_19611_) == null; i++) host.tick();
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19611_);
        assertNotNull(effect, "drunk");
        // night_vision is a duration-mode effect: 3600 ticks x (1 + 0.5).
        assertEquals(5400, effect.m_19557_());
    }
}
