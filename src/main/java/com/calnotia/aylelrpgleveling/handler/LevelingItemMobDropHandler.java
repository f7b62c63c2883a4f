package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.capability.mob.MobRPGDataProvider;
import com.calnotia.aylelrpgleveling.config.ItemStatsConfigLoader;
import com.calnotia.aylelrpgleveling.drop.DropRollExecutor;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class LevelingItemMobDropHandler {

    /**
     * Concurrent set of mob UUIDs whose death was already handled; each entry lives until the end
     * of the current server tick.
     */
    private static final Set<UUID> processedDeaths = Collections.newSetFromMap(new ConcurrentHashMap<>());

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            processedDeaths.clear();
        }
    }

    @SubscribeEvent
    public static void onMobDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob.m_9236_().m_5776_()) return;

        boolean isMonster = mob.m_6095_().m_20674_() == MobCategory.MONSTER;
        boolean isEnemy = mob instanceof Enemy;
        // Only mobs in the MONSTER category or implementing Enemy drop leveled items.
        if (!isMonster && !isEnemy) return;

        // Déduplique les death events ; l'entrée est retirée à la fin du tick serveur
        UUID mobId = mob.m_20148_();
        // add returns false for a UUID already present, so a repeated death event before the
        // end of the tick drops nothing more.
        if (!processedDeaths.add(mobId)) return;

        // Bonus de drop du tueur (0 si ce n'est pas un joueur)
        double playerBonus = getKillerDropRateBonus(event.getSource());

        boolean isNether = mob.m_9236_().m_46472_() == Level.f_46429_;
        int mobLevel = mob.getCapability(MobRPGDataProvider.MOB_RPG_DATA)
                .map(d -> d.getLevel()).orElse(1);
        // The mob's level caps the highest rarity that can roll.
        MobRarity maxRarity = ItemStatsConfigLoader.getMaxRarityForLevel(mobLevel);
        List<ItemStack> drops = DropRollExecutor.roll(maxRarity, isNether, true,
                playerBonus, mob.m_217043_());
        for (ItemStack drop : drops) {
            mob.m_19983_(drop);
        }
    }

    private static double getKillerDropRateBonus(DamageSource source) {
        if (source.m_7639_() instanceof Player player) {
            return CalnotiaRPGAPI.getPlayerDropRateBonus(player);
        }
        return 0.0;
    }
}
