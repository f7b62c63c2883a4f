package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.handler.MobLevelOnSpawnHandler;
import com.calnotia.aylelrpgleveling.handler.RPGCombatHandler;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player's splash potion landing on a mob: its potency window and its harming as a spell. */
class SplashPotionTest {

    @Test
    void aPotentHarmingSplashLengthensItsOtherEffectAndHitsAsASpell() {
        Launcher host = TestHost.start();
        ServerPlayer thrower = host.login("SplashThrower");
        ServerLevel level = host.server.m_129783_();
        thrower.m_6034_(-300, 64, 300);
        IronGolem golem = Mobs.vanillaType("iron_golem", IronGolem::new, MobCategory.MISC, 100.0D).m_20615_(level);
        golem.m_6034_(-297, 64, 300);
        golem.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_LEVEL_TAG, 1);
        golem.getPersistentData().m_128405_(MobLevelOnSpawnHandler.IMPOSED_RANK_TAG, 0);
        level.m_7967_(golem);
        List<DamageSource> hits = new ArrayList<>();
        List<Boolean> spells = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((LivingDamageEvent e) -> {
            if (e.getEntity() == golem) {
                hits.add(e.getSource());
                spells.add(RPGCombatHandler.isSpellHit(e.getSource()));
            }
        });

        // A brewed potion of harming with night vision, marked with a potency, thrown as the splash-potion use does.
        ResourceLocation id = new ResourceLocation("aylelsplashtest", "harming_sight");
        if (!ForgeRegistries.POTIONS.containsKey(id)) {
            ForgeRegistries.POTIONS.register(id, new Potion(new MobEffectInstance(MobEffects.f_19602_, 1, 0),
                    new MobEffectInstance(MobEffects.f_19611_, 3600, 0)));
        }
        ItemStack bottle = new ItemStack(Items.f_42736_);
        bottle.m_41784_().m_128359_("Potion", id.toString());
        bottle.m_41784_().m_128347_(PotionPotencyRules.NBT_POTION_POTENCY, 0.5);
        ThrownPotion first = throwAt(host, thrower, golem, bottle);

        // Night vision is a duration-mode effect: the splash window gives it 3600 x (1 + 0.5).
        MobEffectInstance sight = golem.m_21124_(MobEffects.f_19611_);
        assertNotNull(sight, "splashed");
        assertEquals(5400, sight.m_19557_(), 1);
        // The vanilla magic hit is cancelled and re-dealt as the thrower's spell (which the golem
        // may dodge: more potions are thrown until one lands).
        ThrownPotion landed = first;
        for (int i = 0; i < 30 && hits.isEmpty(); i++) landed = throwAt(host, thrower, golem, bottle);
        assertEquals(1, hits.size(), hits.toString());
        assertTrue(spells.get(0), "a spell hit");
        assertSame(landed, hits.get(0).m_7640_());
        assertSame(thrower, hits.get(0).m_7639_());
        golem.m_146870_();
    }

    /** The potion thrown as the splash-potion use does, at the mob's middle, until it lands. */
    private static ThrownPotion throwAt(Launcher host, ServerPlayer thrower, IronGolem golem, ItemStack bottle) {
        ThrownPotion potion = new ThrownPotion(thrower.m_284548_(), thrower);
        potion.m_37446_(bottle);
        Vec3 aim = golem.m_20191_().m_82399_().m_82546_(potion.m_20182_());
        potion.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 0.5F, 0.0F);
        thrower.m_284548_().m_7967_(potion);
        for (int i = 0; i < 40 && !potion.m_213877_(); i++) host.tick();
        assertTrue(potion.m_213877_(), "the potion landed");
        return potion;
    }
}
