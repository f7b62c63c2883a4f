/*
 * Marks entities of configured types as bosses, gives each structure at most one boss, and queues
 * respawns after a boss dies. Each living entity that joins a server level is checked against its
 * boss setting. A boss is flagged with the persistent "aylelrpg_boss" key, given a saved home
 * position and tracked in LIVE_BOSSES; an unflagged candidate for structure adoption goes to
 * ADOPTION_QUEUE instead. Loaded chunks are queued by onChunkLoad and drained with the adoption
 * queue at the end of each server tick, and BossStructureAnchorSavedData keys stop a structure
 * start from getting a second boss. Deaths and newly found structures both become PendingRespawn
 * entries in BossRespawnSavedData.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.config.MobScalingConfigLoader;
import com.calnotia.aylelrpgleveling.data.BossRespawnSavedData;
import com.calnotia.aylelrpgleveling.data.BossStructureAnchorSavedData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BossStructureSpawnAndRespawnHandler {

    private BossStructureSpawnAndRespawnHandler() {}

    /**
     * Turns the entity's type into its registry key string, or null when the registry has no key
     * for that type.
     */
    private static String entityId(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key == null ? null : key.toString();
    }

    /**
     * Only the persistent flag decides this, not the type or its setting, so a type with a boss
     * setting can still have ordinary members.
     */
    public static boolean isBoss(Entity entity) {
        return entity.getPersistentData().m_128471_("aylelrpg_boss");
    }

    /**
     * High priority lets the summon cancel and the boss flag take effect before listeners of lower
     * priority on the same event see the entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;

        MobScalingConfigLoader.BossSetting setting =
                MobScalingConfigLoader.getBossSetting(entityId(living));
        if (setting == null) return;

        CompoundTag data = living.getPersistentData();

        // A freshly built wither still has invulnerable ticks: cancel it and give the materials back.
        if (setting.blockPlayerSummon()
                && !event.loadedFromDisk()
                && !data.m_128471_("aylelrpg_boss")
                && living instanceof WitherBoss wither
                && wither.m_31502_() > 0
                && event.getLevel() instanceof ServerLevel serverLevel) {
            event.setCanceled(true);
            refundWitherSummon(serverLevel, wither.m_20183_());
            return;
        }

        // For alwaysBoss types, an entity loaded from disk becomes a boss only if its mob rank is
        // 3. A new one becomes a boss unless BossRespawnSavedData reports a wait for this id and
        // dimension, checked with the same clock value that onLivingDeath uses for due times, so a
        // spawn during the wait stays an ordinary mob.
        if (setting.alwaysBoss()
                && !data.m_128471_("aylelrpg_boss")
                && event.getLevel() instanceof ServerLevel respawnCheckLevel) {
            if (event.loadedFromDisk()) {
                if (CalnotiaRPGAPI.getMobRank(living) == 3) {
                    data.m_128379_("aylelrpg_boss", true);
                }
            } else {
                MinecraftServer server = respawnCheckLevel.m_7654_();
                BossRespawnSavedData pending = BossRespawnSavedData.get(server);
                if (!pending.isWaiting(setting.entityId(),
                        respawnCheckLevel.m_46472_().m_135782_().toString(), server.m_129783_().m_46467_())) {
                    data.m_128379_("aylelrpg_boss", true);
                }
            }
        }

        boolean isBoss = data.m_128471_("aylelrpg_boss");

        // Non-bosses stop here. Adoption candidates are held by weak references, so an entity
        // unloaded before the next tick is not kept alive by the queue.
        if (!isBoss) {
            if (setting.adoptInStructure() && !setting.structure().isEmpty()) {
                // ADOPTION_QUEUE is a plain ArrayList, so every access locks on the list itself.
                synchronized (ADOPTION_QUEUE) {
                    ADOPTION_QUEUE.add(new WeakReference<>(living));
                }
            }
            return;
        }

        if (living instanceof Mob mob) {
            mob.m_21530_();
        }

        // The home is written only once and lives in persistent data, so it survives reloads. The
        // type compared on the next line gets the fixed home 0, 128, 0 instead of its join
        // position.
        if (!data.m_128441_("aylelrpg_boss_home")) {
            CompoundTag home = new CompoundTag();
            boolean dragon = living.m_6095_() == EntityType.f_20565_;
            home.m_128347_("x", dragon ? 0.0 : living.m_20185_());
            home.m_128347_("y", dragon ? 128.0 : living.m_20186_());
            home.m_128347_("z", dragon ? 0.0 : living.m_20189_());
            data.m_128365_("aylelrpg_boss_home", home);
        }
        // Tracked so that upkeepLiveBosses reaches it every BOSS_UPKEEP_INTERVAL_TICKS.
        LIVE_BOSSES.add(living);
    }

    /**
     * Hands the refund to the server's executor instead of running it inside the join event being
     * cancelled, then drops a stack of 3 and a stack of 4 and messages each player in a box
     * extending SUMMON_MESSAGE_RADIUS blocks around pos.
     */
    private static void refundWitherSummon(ServerLevel level, BlockPos pos) {
        level.m_7654_().execute(() -> {
            drop(level, pos, new ItemStack(Items.f_42679_, 3));
            drop(level, pos, new ItemStack(Items.f_42049_, 4));
            Component message = Component.m_237115_("message.aylelrpgleveling.boss.wither_summon_blocked")
                    .m_130940_(ChatFormatting.RED);
            for (ServerPlayer player : level.m_45976_(ServerPlayer.class,
                    new AABB(pos).m_82400_(SUMMON_MESSAGE_RADIUS))) {
                player.m_213846_(message);
            }
        });
    }

    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // Adding 0.5 to each coordinate centres the item on the block.
        ItemEntity item = new ItemEntity(level,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        item.m_32060_();
        level.m_7967_(item);
    }

    /**
     * Only flagged bosses whose setting has protectBlocks are denied; unflagged members of the
     * same type keep the default result.
     */
    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        if (entity == null || entity.m_9236_().m_5776_()) return;

        MobScalingConfigLoader.BossSetting setting =
                MobScalingConfigLoader.getBossSetting(entityId(entity));
        if (setting != null && setting.protectBlocks() && isBoss(entity)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Lowest priority plus the cancel check means a respawn is queued only for a death that every
     * other listener let through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;

        LivingEntity boss = event.getEntity();
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;

        String id = entityId(boss);
        MobScalingConfigLoader.BossSetting setting = MobScalingConfigLoader.getBossSetting(id);
        // A respawnMinutes of zero or less means the type is never queued for respawn.
        if (setting == null || setting.respawnMinutes() <= 0 || !isBoss(boss)) return;

        LIVE_BOSSES.remove(boss);

        double x = boss.m_20185_();
        double y = boss.m_20186_();
        double z = boss.m_20189_();
        CompoundTag data = boss.getPersistentData();
        // The saved home takes precedence over the death position, so the respawn is queued where
        // the boss first joined or was adopted.
        if (data.m_128441_("aylelrpg_boss_home")) {
            CompoundTag home = data.m_128469_("aylelrpg_boss_home");
            x = home.m_128459_("x");
            y = home.m_128459_("y");
            z = home.m_128459_("z");
        }

        MinecraftServer server = level.m_7654_();
        BossRespawnSavedData respawns = BossRespawnSavedData.get(server);
        String dimension = level.m_46472_().m_135782_().toString();
        // Nothing is added when an entry for this id, dimension and home is already pending, so
        // two deaths at the same home do not stack respawns.
        if (respawns.hasPendingAt(id, dimension, x, y, z)) return;

        // Minutes become ticks at 20 per second: 2.5 minutes gives round(2.5 * 60 * 20) = 3000
        // ticks after now.
        long due = server.m_129783_().m_46467_() + Math.round(setting.respawnMinutes() * 60.0 * 20.0);
        // Same shape as the structure-anchor entry, which differs only in its last flag.
        respawns.add(new BossRespawnSavedData.PendingRespawn(id, dimension,
                x, y, z, due, true, false));
    }

    /**
     * Only the dimension key and chunk coordinates are kept; the scan looks the chunk up again by
     * these coordinates.
     */
    private record LoadedChunk(ResourceKey<Level> dimension, int x, int z) {}

    private static final ConcurrentLinkedQueue<LoadedChunk> CHUNKS_TO_SCAN =
            new ConcurrentLinkedQueue<>();

    /**
     * The remaining queued chunks wait for the following ticks.
     */
    private static final int CHUNKS_PER_TICK = 64;

    private static final List<WeakReference<LivingEntity>> ADOPTION_QUEUE = new ArrayList<>();

    /**
     * Weak keys let a boss drop out once nothing else references it, even if no death event
     * removes it.
     */
    private static final Set<LivingEntity> LIVE_BOSSES =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * 200 ticks is ten seconds at 20 ticks per second.
     */
    private static final int BOSS_UPKEEP_INTERVAL_TICKS = 200;

    /**
     * 20 * 60 = 1200 ticks. Upkeep renews it every 200 ticks, well before that span runs out.
     */
    private static final long WARDEN_DIG_COOLDOWN_TICKS = 20L * 60L;

    private static final double SUMMON_MESSAGE_RADIUS = 16.0;

    /**
     * findSafeSpot searches rings up to 12 blocks out, covering at most 25 × 25 columns.
     */
    private static final int SAFE_SPOT_RADIUS = 12;

    /**
     * Each column is scanned at most 32 blocks above the origin's height.
     */
    private static final int SAFE_SPOT_HEIGHT = 32;

    /**
     * Only full chunks in server levels are queued; the structure lookup waits for the next server
     * tick.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        CHUNKS_TO_SCAN.add(new LoadedChunk(level.m_46472_(),
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));
    }

    /**
     * Acting only in the END phase drains the queues once per tick; upkeep runs when the server's
     * tick counter is divisible by BOSS_UPKEEP_INTERVAL_TICKS.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        scanLoadedChunks(server);
        processAdoptions(server);
        if (server.m_129921_() % BOSS_UPKEEP_INTERVAL_TICKS == 0) {
            upkeepLiveBosses();
        }
    }

    /**
     * Polls at most CHUNKS_PER_TICK entries. An entry whose level or chunk lookup gives null is
     * dropped, not queued again.
     */
    private static void scanLoadedChunks(MinecraftServer server) {
        if (CHUNKS_TO_SCAN.isEmpty()) return;
        Map<String, MobScalingConfigLoader.BossSetting> settings =
                MobScalingConfigLoader.getBossSettings();

        for (int i = 0; i < CHUNKS_PER_TICK; i++) {
            LoadedChunk loaded = CHUNKS_TO_SCAN.poll();
            if (loaded == null) return;

            ServerLevel level = server.m_129880_(loaded.dimension());
            if (level == null) continue;
            LevelChunk chunk = level.m_7726_().m_7131_(loaded.x(), loaded.z());
            if (chunk == null) continue;

            Map<Structure, StructureStart> starts = chunk.m_6633_();
            if (starts.isEmpty()) continue;

            Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);

            for (var entry : starts.entrySet()) {
                if (!entry.getValue().m_73603_()) continue;
                ResourceLocation structureId = registry.m_7981_(entry.getKey());
                if (structureId == null) continue;

                for (MobScalingConfigLoader.BossSetting setting : settings.values()) {
                    // Settings that adopt existing mobs are left to processAdoptions; this scan
                    // serves the others.
                    if (setting.adoptInStructure()) continue;
                    if (!structureId.toString().equals(setting.structure())) continue;

                    anchorSpawnBoss(level, setting, structureId.toString(), entry.getValue());
                }
            }
        }
    }

    /**
     * The key is built from the dimension, the structure id and the start chunk, so every chunk a
     * structure spans yields the same key. Only a call whose key anchors.add accepts schedules a
     * boss.
     */
    private static void anchorSpawnBoss(ServerLevel level,
                                        MobScalingConfigLoader.BossSetting setting,
                                        String structureId, StructureStart start) {
        ChunkPos startChunk = start.m_163625_();
        String key = BossStructureAnchorSavedData.key(
                level.m_46472_().m_135782_().toString(), structureId,
                startChunk.f_45578_, startChunk.f_45579_);
        BossStructureAnchorSavedData anchors = BossStructureAnchorSavedData.get(level.m_7654_());
        if (!anchors.add(key)) return;

        List<StructurePiece> pieces = start.m_73602_();
        // The boss goes to the x and z centre of the first piece's box, or of the whole start when
        // it has no pieces, with y taken from the box's m_162396_ value.
        BoundingBox box = pieces.isEmpty()
                ? start.m_73601_() : pieces.get(0).m_73547_();
        BlockPos center = box.m_162394_();

        long now = level.m_7654_().m_129783_().m_46467_();
        // The due time is now, so this entry is due as soon as it is stored.
        BossRespawnSavedData.get(level.m_7654_()).add(new BossRespawnSavedData.PendingRespawn(
                setting.entityId(), level.m_46472_().m_135782_().toString(),
                center.m_123341_(), box.m_162396_(), center.m_123343_(), now, true, true));

        CalnotiaRPGLevelingMod.LOGGER.info(
                "[CalnotiaRPGLeveling] Boss {} programmé pour {} en {} {} ({}).",
                setting.entityId(), structureId, center.m_123341_(), center.m_123343_(),
                level.m_46472_().m_135782_());
    }

    /**
     * Referents are copied out and the queue is cleared under the lock, and the work then happens
     * outside it, so entities queued meanwhile wait for the next tick. The first candidate per
     * structure start becomes the boss; later ones are removed.
     */
    private static void processAdoptions(MinecraftServer server) {
        List<LivingEntity> ready;
        synchronized (ADOPTION_QUEUE) {
            if (ADOPTION_QUEUE.isEmpty()) return;
            ready = new ArrayList<>(ADOPTION_QUEUE.size());
            for (WeakReference<LivingEntity> ref : ADOPTION_QUEUE) {
                LivingEntity living = ref.get();
                if (living != null) ready.add(living);
            }
            ADOPTION_QUEUE.clear();
        }

        for (LivingEntity living : ready) {
            if (!living.m_6084_() || !(living.m_9236_() instanceof ServerLevel level)) continue;
            CompoundTag data = living.getPersistentData();
            if (data.m_128471_("aylelrpg_boss")) continue;

            MobScalingConfigLoader.BossSetting setting =
                    MobScalingConfigLoader.getBossSetting(entityId(living));
            if (setting == null) continue;

            // A null parse result skips the candidate rather than throwing.
            ResourceLocation structureId = ResourceLocation.m_135820_(setting.structure());
            if (structureId == null) continue;
            Structure structure = level.m_9598_()
                    .m_175515_(Registries.f_256944_).m_7745_(structureId);
            if (structure == null) continue;

            StructureStart start = level.m_215010_().m_220524_(living.m_20183_(), structure);
            if (start == null || !start.m_73603_()) continue;

            ChunkPos startChunk = start.m_163625_();
            String key = BossStructureAnchorSavedData.key(
                    level.m_46472_().m_135782_().toString(), setting.structure(),
                    startChunk.f_45578_, startChunk.f_45579_);
            BossStructureAnchorSavedData anchors = BossStructureAnchorSavedData.get(server);
            // The structure already has its boss: drop the extra candidate.
            if (!anchors.add(key)) {
                living.m_146870_();
                continue;
            }

            // Unlike onEntityJoinLevel, this always overwrites the home with the adoption
            // position.
            CompoundTag home = new CompoundTag();
            home.m_128347_("x", living.m_20185_());
            home.m_128347_("y", living.m_20186_());
            home.m_128347_("z", living.m_20189_());
            data.m_128365_("aylelrpg_boss_home", home);

            // This method does not itself set the aylelrpg_boss flag; that is left to
            // MobLevelOnSpawnHandler.reprofileAsBoss.
            MobLevelOnSpawnHandler.reprofileAsBoss(living);
            LIVE_BOSSES.add(living);
        }
    }

    private static void upkeepLiveBosses() {
        if (LIVE_BOSSES.isEmpty()) return;
        // Iterating a copy keeps the weak set unchanged during the loop. Entries that fail the
        // check are skipped, not removed.
        for (LivingEntity boss : new ArrayList<>(LIVE_BOSSES)) {
            if (boss == null || !boss.m_6084_()) continue;
            // Keeps boss wardens from digging away.
            if (boss instanceof Warden warden) {
                warden.m_6274_().m_21882_(
                        MemoryModuleType.f_217770_,
                        Unit.INSTANCE, WARDEN_DIG_COOLDOWN_TICKS);
            }
        }
    }

    /**
     * Walks square rings outward from origin, where ring 0 is origin's own column, and returns the
     * first column that scanColumn accepts, or null past SAFE_SPOT_RADIUS.
     */
    public static BlockPos findSafeSpot(ServerLevel level, EntityType<?> type, BlockPos origin) {
        for (int ring = 0; ring <= SAFE_SPOT_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Interior cells were covered by earlier rings, so ring r visits only its 8r
                    // border cells; ring 1 visits 8.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    BlockPos found = scanColumn(level, type,
                            origin.m_123341_() + dx, origin.m_123342_(), origin.m_123343_() + dz);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    /**
     * The column must first pass m_46805_. Then y runs from the larger of fromY and m_141937_ + 1
     * up to the smaller of m_151558_ - 4 and fromY + 32; with fromY 64 and room in the level, that
     * is 64 to 96.
     */
    private static BlockPos scanColumn(ServerLevel level, EntityType<?> type, int x, int fromY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, fromY, z);
        if (!level.m_46805_(pos)) return null;
        int top = Math.min(level.m_151558_() - 4, fromY + SAFE_SPOT_HEIGHT);
        for (int y = Math.max(level.m_141937_() + 1, fromY); y <= top; y++) {
            pos.m_122178_(x, y, z);
            BlockPos below = pos.m_7495_();
            // Only a y whose lower block passes the upward face check, whose two fluid states both
            // pass m_76178_, and whose hitbox for the type fits is accepted.
            if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) continue;
            if (!level.m_6425_(below).m_76178_()) continue;
            if (!level.m_6425_(pos).m_76178_()) continue;
            var hitbox = type.m_20585_(x + 0.5, y, z + 0.5);
            if (!level.m_45772_(hitbox)) continue;
            // pos is reused on every step, so the result goes through m_7949_ rather than
            // returning pos itself.
            return pos.m_7949_();
        }
        return null;
    }

}
