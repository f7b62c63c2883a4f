// Stand-in for Minecraft's MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PermissionsChangedEvent;

/**
 * The game server: its levels (an overworld from the start), its players, its tick count and
 * the tasks handed to it. The thread that creates it is its server thread.
 */
public class MinecraftServer {
    private static final ResourceKey<Level> OVERWORLD =
            ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_("minecraft:overworld"));

    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, Integer> operatorLevels = new HashMap<>();
    private final Thread serverThread = Thread.currentThread();
    private boolean pvp = true;
    private int tickCount;

    public MinecraftServer() {
        Bootstrap.bootStrap();
        this.levels.put(OVERWORLD, new ServerLevel(this, OVERWORLD, registryAccess));
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(OVERWORLD);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** isPvpAllowed */
    public boolean m_129799_() {
        return pvp;
    }

    /** getProfilePermissions: the operator level of a profile, 0 when it is no operator */
    public int m_129944_(GameProfile profile) {
        return operatorLevels.getOrDefault(profile.getId(), 0);
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipeManager;
    }

    /** registryAccess */
    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /** isSameThread: whether the caller runs on the server thread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Hands a task to the server; it runs on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    /** tell: queues a task, even on the server thread; it runs at the start of the next tick. */
    public void m_6937_(TickTask task) {
        pendingTasks.add(task);
    }

    /** Makes a profile an operator of the given permission level (0 takes it back). */
    public void setOperatorLevel(UUID profileId, int level) {
        ServerPlayer player = playerList.m_11259_(profileId);
        int newLevel = Math.max(level, 0);
        // Forge: PermissionsChangedEvent for a player online whose level changes; cancelled, the level stays.
        if (player != null && newLevel != operatorLevels.getOrDefault(profileId, 0)
                && MinecraftForge.EVENT_BUS.post(new PermissionsChangedEvent(player, newLevel))) {
            return;
        }
        if (level <= 0) operatorLevels.remove(profileId);
        else operatorLevels.put(profileId, level);
    }

    /**
     * One server tick: the tasks handed in run, the tick count advances and every level ticks.
     * The host fires Forge's ServerTickEvent around it.
     */
    public void tickServer() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }
}
