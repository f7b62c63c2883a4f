package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.config.BossLootConfigLoader;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.data.BossRespawnSavedData;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemStatRoller;
import com.calnotia.aylelrpgleveling.party.PartyLootManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Butin et respawn des boss listés dans {@link BossLootConfigLoader}.
 *
 * <ul>
 *   <li><b>Butin</b> — les dégâts faits à un boss listé sont cumulés par
 *       joueur (ceux d'un familier sont crédités à son maître). À sa mort,
 *       le joueur en ligne ayant le plus tapé l'emporte : deux tirages
 *       (chance de butin puis chance de butin bonus) donnent chacun un
 *       objet tiré dans {@code loot}, créé avec des stats RPG rollées.
 *       La distribution passe par {@link PartyLootManager}.</li>
 *   <li><b>Respawn</b> — si activé, le boss réapparaît à son home après
 *       le délai de respawn configuré.</li>
 * </ul>
 *
 * <p>La file des respawns est persistée ({@link BossRespawnSavedData})
 * et vérifiée toutes les {@value #RESPAWN_CHECK_INTERVAL_TICKS} ticks.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class BossLootAndRespawnHandler {

    private BossLootAndRespawnHandler() {}

    /** CompoundTag persistant sur le boss : position de respawn. */
    public static final String HOME_TAG = "aylelrpg_boss_home";

    /** Fréquence des ticks de respawn en attente (10 s). */
    private static final int RESPAWN_CHECK_INTERVAL_TICKS = 200;

    /**
     * Cumul de dégâts par boss vivant, par joueur (qui a le plus tapé
     * tire le butin). Strictement transitoire : faible (clés faibles sur
     * l'entité) et jamais sauvegardé.
     */
    private static final Map<LivingEntity, Map<UUID, Double>> DAMAGE_BY_BOSS = new WeakHashMap<>();

    /**
     * Garde anti-doublon d'un respawn de boss : rayon autour du point
     * d'apparition dans lequel un boss du même type suffit à considérer
     * que « son » boss est déjà là.
     */
    private static final double ALREADY_THERE_RADIUS = 48.0;

    /**
     * This is null when the type has no registry key, and callers then look up configs with a null
     * id.
     */
    private static String entityId(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key == null ? null : key.toString();
    }

    /**
     * Entrée de butin du boss, ou null. Null aussi quand le type a un
     * réglage de boss ({@link MobScalingConfigLoader}) mais que l'entité
     * n'est pas marquée boss.
     */
    private static BossLootConfigLoader.BossEntry bossEntry(Entity entity) {
        if (BossLootConfigLoader.isEmpty()) return null;
        String id = entityId(entity);
        // For types that have a boss setting, only instances marked as boss count. Plain instances
        // of the same type get no damage tracking, loot or home.
        if (MobScalingConfigLoader.getBossSetting(id) != null
                && !BossStructureSpawnAndRespawnHandler.isBoss(entity)) return null;
        return BossLootConfigLoader.getBoss(id);
    }

    // ------------------------------------------------------------------
    // Tout boss listé avec respawn activé reçoit son home (sa position
    // d'arrivée dans le monde), s'il n'en a pas déjà un.
    // ------------------------------------------------------------------
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        BossLootConfigLoader.BossEntry entry = bossEntry(living);
        if (entry == null || !entry.respawnEnabled()) return;
        CompoundTag data = living.getPersistentData();
        // An existing home is never overwritten. Bosses loaded from disk keep their first home,
        // and respawned bosses keep the home set before they are added.
        if (data.m_128441_(HOME_TAG)) return;
        CompoundTag home = new CompoundTag();
        home.m_128347_("x", living.m_20185_());
        home.m_128347_("y", living.m_20186_());
        home.m_128347_("z", living.m_20189_());
        data.m_128365_(HOME_TAG, home);
    }

    // ------------------------------------------------------------------
    // Cumul des dégâts faits aux boss listés, par joueur
    // ------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // LOWEST priority lets the amount reflect changes made by other handlers. Cancelled or
        // non-positive hits are not credited.
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        LivingEntity boss = event.getEntity();
        if (boss.m_9236_().m_5776_() || bossEntry(boss) == null) return;

        ServerPlayer player = creditedPlayer(event.getSource().m_7639_());
        if (player == null) return;

        // Les dégâts au-delà des PV restants ne comptent pas.
        double dealt = Math.min(event.getAmount(), Math.max(0.0F, boss.m_21223_()));
        // Credit is capped at the health left before the hit. For example, a hit of 50 on a boss
        // with 12 health left credits 12. Credits add up per player UUID.
        DAMAGE_BY_BOSS
                .computeIfAbsent(boss, b -> new HashMap<>())
                .merge(player.m_20148_(), dealt, Double::sum);
    }

    /** Joueur crédité : direct, ou maître d'un familier. */
    private static ServerPlayer creditedPlayer(Entity attacker) {
        if (attacker instanceof ServerPlayer player) return player;
        // Damage from a pet counts only when its owner is an online server player. Otherwise it is
        // dropped.
        if (attacker instanceof OwnableEntity ownable
                && ownable.m_269323_() instanceof ServerPlayer owner) return owner;
        return null;
    }

    // ------------------------------------------------------------------
    // Mort : butin à celui qui a le plus tapé + respawn programmé
    // ------------------------------------------------------------------
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity boss = event.getEntity();
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        BossLootConfigLoader.BossEntry entry = bossEntry(boss);
        if (entry == null) return;

        // The entry is removed before any early return, so a dead boss never stays in the map.
        Map<UUID, Double> damage = DAMAGE_BY_BOSS.remove(boss);
        // Respawn programmé ici seulement si le type n'a pas de réglage de boss.
        if (entry.respawnEnabled()
                && MobScalingConfigLoader.getBossSetting(entry.entityId()) == null) {
            // Scheduling happens before the damage and loot checks, so the boss respawns even when
            // nobody earned loot.
            scheduleRespawn(level, boss, entry);
        }

        // Nobody is messaged when no credited damage was recorded or the loot list is empty.
        if (damage == null || damage.isEmpty() || entry.loot().isEmpty()) return;

        MinecraftServer server = level.m_7654_();
        ServerPlayer winner = null;
        // Starting at -1 lets any online contributor win. On a tie, the first one met in map
        // iteration order wins.
        double best = -1.0;
        // Only online contributors are listed, and they are the ones who receive the messages.
        List<ServerPlayer> participants = new ArrayList<>();
        for (Map.Entry<UUID, Double> contribution : damage.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(contribution.getKey());
            if (player == null) continue; // déconnecté : rien à distribuer en ligne
            participants.add(player);
            if (contribution.getValue() > best) {
                best = contribution.getValue();
                winner = player;
            }
        }
        if (winner == null) return;

        RandomSource random = level.m_213780_();
        List<ItemStack> won = new ArrayList<>();
        // The two rolls are independent, so 0 to 2 items can drop. A chance of 100 always passes
        // and 0 never does, since the draw is below 1.
        if (random.m_188500_() * 100.0 < entry.lootChancePercent()) {
            ItemStack stack = createLoot(entry, random);
            if (!stack.m_41619_()) won.add(stack);
        }
        if (random.m_188500_() * 100.0 < entry.bonusLootChancePercent()) {
            ItemStack stack = createLoot(entry, random);
            if (!stack.m_41619_()) won.add(stack);
        }

        Component bossName = boss.m_5446_();
        // With nothing won, participants are told and no item moves.
        if (won.isEmpty()) {
            Component message = Component.m_237110_("message.aylelrpgleveling.boss_loot.nothing", bossName)
                    .m_130940_(ChatFormatting.GRAY);
            for (ServerPlayer participant : participants) participant.m_213846_(message);
            return;
        }
        // La party peut prendre en charge la distribution par jets.
        if (PartyLootManager.startBossRolls(winner, boss, won, participants)) return;

        for (ItemStack stack : won) {
            Component message = Component.m_237110_("message.aylelrpgleveling.boss_loot.won",
                    winner.m_5446_(), bossName, stack.m_41611_())
                    .m_130940_(ChatFormatting.GOLD);
            give(winner, stack);
            for (ServerPlayer participant : participants) participant.m_213846_(message);
        }
    }

    private static ItemStack createLoot(BossLootConfigLoader.BossEntry entry, RandomSource random) {
        String id = entry.loot().get(random.m_188503_(entry.loot().size()));
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // An invalid or unregistered id logs a warning and yields an empty stack, which the caller
        // drops.
        if (key == null || !ForgeRegistries.ITEMS.containsKey(key)) {
            CalnotiaRPGLevelingMod.LOGGER.warn(
                    "[CalnotiaRPGLeveling] Butin de {} : objet inconnu {}", entry.entityId(), id);
            return ItemStack.f_41583_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(key);
        if (item == null) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(item);
        RPGItemStatRoller.rollItem(stack, id);
        return stack;
    }

    /** Remise de l'objet au joueur via {@link PartyLootManager}. */
    private static void give(ServerPlayer player, ItemStack stack) {
        PartyLootManager.giveReserved(player, stack);
    }

    // ------------------------------------------------------------------
    // Respawn programmé : persisté
    // ------------------------------------------------------------------
    private static void scheduleRespawn(ServerLevel level, LivingEntity boss,
                                        BossLootConfigLoader.BossEntry entry) {
        // Point d'apparition : le home du boss, sinon sa position de mort.
        double x = boss.m_20185_();
        double y = boss.m_20186_();
        double z = boss.m_20189_();
        CompoundTag data = boss.getPersistentData();
        if (data.m_128441_(HOME_TAG)) {
            CompoundTag home = data.m_128469_(HOME_TAG);
            x = home.m_128459_("x");
            y = home.m_128459_("y");
            z = home.m_128459_("z");
        }

        MinecraftServer server = level.m_7654_();
        long due = server.m_129783_().m_46467_() + entry.respawnDelayTicks();
        BossRespawnSavedData.get(server).add(new BossRespawnSavedData.PendingRespawn(
                entry.entityId(), level.m_46472_().m_135782_().toString(), x, y, z, due));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Because of this check, a respawn may run up to 199 ticks after it is due.
        if (server == null || server.m_129921_() % RESPAWN_CHECK_INTERVAL_TICKS != 0) return;

        BossRespawnSavedData data = BossRespawnSavedData.get(server);
        if (data.isEmpty()) return;
        long now = server.m_129783_().m_46467_();

        // The loop iterates over a copy because entries are removed during it.
        for (BossRespawnSavedData.PendingRespawn respawn : new ArrayList<>(data.getPending())) {
            if (now < respawn.dueGameTime()) continue;

            ResourceLocation dimension = ResourceLocation.m_135820_(respawn.dimension());
            ServerLevel level = dimension == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            ResourceLocation typeKey = ResourceLocation.m_135820_(respawn.entityId());
            EntityType<?> type = typeKey == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(typeKey);
            // A dimension or type that cannot be resolved drops the entry for good, with no retry.
            if (level == null || type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(typeKey)) {
                // Dimension ou type introuvable : respawn abandonné.
                data.remove(respawn);
                continue;
            }

            BlockPos pos = BlockPos.m_274561_(respawn.x(), respawn.y(), respawn.z());
            // The entry stays queued and is checked again 200 ticks later.
            if (!level.m_143340_(pos)) {
                // Position pas chargée : on retente au prochain passage.
                continue;
            }
            // Un dragon est déjà présent dans ce monde : respawn abandonné.
            if (type == EntityType.f_20565_ && !level.m_8857_().isEmpty()) {
                // The entry is dropped instead of retried, so a dragon killed later does not bring
                // this one back.
                data.remove(respawn);
                continue;
            }
            if (respawn.findSafeSpot()) {
                BlockPos spot = BossStructureSpawnAndRespawnHandler.findSafeSpot(level, type, pos);
                if (spot == null) continue; // pas d'emplacement sûr : réessai au prochain passage
                // The placed entry has findSafeSpot false, so the spot is not searched again, and
                // it is centred on the block.
                BossRespawnSavedData.PendingRespawn placed =
                        new BossRespawnSavedData.PendingRespawn(respawn.entityId(), respawn.dimension(),
                                spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                                respawn.dueGameTime(), respawn.asBoss(), false);
                // The original entry is removed, because that one is in the store, not the placed
                // copy.
                if (respawnBoss(level, type, placed)) data.remove(respawn);
            } else if (respawnBoss(level, type, respawn)) {
                data.remove(respawn);
            }
        }
    }

    /**
     * Fait respawn le boss.
     *
     * @return {@code true} si c'est réglé (apparu, ou boss déjà présent) —
     *         {@code false} si le respawn doit se rejouer (entité non
     *         créée, échec d'ajout au monde).
     */
    private static boolean respawnBoss(ServerLevel level, EntityType<?> type,
                                       BossRespawnSavedData.PendingRespawn respawn) {
        // Garde anti-doublon, pour un respawn marqué boss seulement : un boss
        // vivant du même type déjà dans le rayon suffit.
        if (respawn.asBoss()) {
            // The box reaches 48 blocks in every direction from the point, which makes a cube 96
            // blocks wide.
            AABB around = new AABB(respawn.x(), respawn.y(), respawn.z(),
                                   respawn.x(), respawn.y(), respawn.z())
                    .m_82400_(ALREADY_THERE_RADIUS);
            if (!level.m_6249_((Entity) null, around,
                    e -> e.m_6095_() == type && e.m_6084_() && BossStructureSpawnAndRespawnHandler.isBoss(e)).isEmpty()) {
                // Returning true counts the respawn as settled, and the caller removes the entry.
                return true; // déjà présent : rien à poser
            }
        }

        Entity entity = type.m_20615_(level);
        // Returning false keeps the entry queued for the next check.
        if (entity == null) return false;
        entity.m_7678_(respawn.x(), respawn.y(), respawn.z(),
                level.m_213780_().m_188501_() * 360.0F, 0.0F);

        // Home du nouveau boss : sa position de respawn.
        CompoundTag home = new CompoundTag();
        home.m_128347_("x", respawn.x());
        home.m_128347_("y", respawn.y());
        home.m_128347_("z", respawn.z());
        // The home is set before the entity is added, so onEntityJoinLevel finds it and does not
        // replace it.
        entity.getPersistentData().m_128365_(HOME_TAG, home);

        // Un respawn marqué boss garde son marqueur de boss.
        if (respawn.asBoss()) entity.getPersistentData().m_128379_("aylelrpg_boss", true);

        // Dragon : rattaché au combat de l'End, origine et phase initiales.
        if (entity instanceof EnderDragon dragon) {
            dragon.m_287231_(level.m_8586_());
            dragon.m_287266_(BlockPos.f_121853_);
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
        }
        if (entity instanceof Mob mob) {
            // Finalisation du spawn, puis mob rendu persistant.
            BlockPos pos = mob.m_20183_();
            // Spawn finalization runs before the entity is added to the level.
            ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            // Persistence matters here because the queue entry is removed once the entity is
            // added.
            mob.m_21530_();
        }
        boolean added = level.m_7967_(entity);
        if (added) {
            CalnotiaRPGLevelingMod.LOGGER.info("[CalnotiaRPGLeveling] {} réapparu en {} {} {} ({}).",
                    respawn.entityId(), (int) respawn.x(), (int) respawn.y(), (int) respawn.z(),
                    level.m_46472_().m_135782_());
        }
        // False keeps the entry queued, so the add is tried again at the next check.
        return added;
    }
}
