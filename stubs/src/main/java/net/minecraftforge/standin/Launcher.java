// Stand-in for the game and Forge's mod loader: starts the mod as FML does, runs an integrated server with one player, and a console.
package net.minecraftforge.standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.HashMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The host: Forge's loading of the mod (its @Mod class, its event subscribers, the registries and
 * setup events), then the game's part (an integrated server with one overworld, logged-in players
 * and, on the client dist, the client that plays as the first one). One per JVM: {@link #get()}.
 */
public final class Launcher {
    /** The mod's @Mod class, which FML would find in the mod jar's metadata. */
    private static final String MOD_CLASS = "com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod";
    private static Launcher instance;

    public final IEventBus modBus;
    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** The player the console and the client play as. */
    public final ServerPlayer player;
    /** The client of this JVM, or null on the dedicated server dist. */
    public final Minecraft client;
    private final Map<UUID, SavedPlayer> savedPlayers = new HashMap<>();
    /** The item tints registered on the client (RegisterColorHandlersEvent.Item), as the game keeps them. */
    public final net.minecraft.client.color.item.ItemColors itemColors = new net.minecraft.client.color.item.ItemColors();

    private Launcher(String playerName) throws Exception {
        if (System.getProperty("fml.mods") == null) {
            System.setProperty("fml.mods", "aylelrpgleveling");
        }
        boolean isClient = FMLEnvironment.dist == Dist.CLIENT;
        Bootstrap.bootStrap();
        modBus = FMLJavaModLoadingContext.get().getModEventBus();
        new ForgeMod();
        Class<?> modClass = Class.forName(MOD_CLASS);
        modClass.getConstructor().newInstance();
        registerSubscribers(modClass);

        for (ForgeRegistry<?> registry : ForgeRegistry.all()) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.FORGE_SUPPLIERS));
        modBus.post(new RegisterCapabilitiesEvent());
        postSetup(new FMLCommonSetupEvent());
        client = isClient ? new Minecraft(new Window(854, 480, 2.0)) : null;
        if (isClient) {
            postSetup(new FMLClientSetupEvent());
            modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(client.m_167973_()));
            modBus.post(new EntityRenderersEvent.RegisterRenderers(client.m_91290_()));
            modBus.post(new EntityRenderersEvent.AddLayers(client.m_91290_().context()));
            modBus.post(new ModelEvent.RegisterAdditional(client.m_91304_()));
            modBus.post(new RegisterColorHandlersEvent.Item(itemColors));
            modBus.post(new RegisterKeyMappingsEvent());
        }
        postSetup(new InterModProcessEvent(Collections.emptyList()));

        server = new MinecraftServer();
        loadData(modClass);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, new CommandBuildContext() {}));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = login(playerName);
    }

    /** Starts the mod and the game once in this JVM, with the player "Dev", and returns the host. */
    public static synchronized Launcher get() {
        if (instance == null) {
            try {
                instance = new Launcher("Dev");
            } catch (Exception e) {
                throw new IllegalStateException("The mod did not start", e);
            }
        }
        return instance;
    }

    private void postSetup(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    /** Registers every @Mod.EventBusSubscriber class of the mod on its bus, for this dist. */
    private void registerSubscribers(Class<?> modClass) throws Exception {
        for (String name : modClassNames(modClass)) {
            Class<?> c = Class.forName(name, false, modClass.getClassLoader());
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
    }

    /** The names of the classes beside the @Mod class: its folder or jar, as FML scans the mod file. */
    private static List<String> modClassNames(Class<?> modClass) throws Exception {
        return modFiles(modClass, modClass.getPackageName().replace('.', '/'), ".class").stream()
                .map(p -> p.substring(0, p.length() - 6).replace('/', '.'))
                .toList();
    }

    /** The paths, relative to the mod file's root, of its files under a folder with that ending. */
    private static List<String> modFiles(Class<?> modClass, String folder, String ending) throws Exception {
        Path root = Paths.get(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileSystem jar = null;
        if (Files.isRegularFile(root)) {
            jar = FileSystems.newFileSystem(URI.create("jar:" + root.toUri()), Collections.emptyMap());
            root = jar.getPath("/");
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.exists(root.resolve(folder)) ? Files.walk(root.resolve(folder)) : Stream.empty()) {
            Path base = root;
            files.map(p -> base.relativize(p).toString())
                    .filter(p -> p.endsWith(ending))
                    .sorted()
                    .forEach(names::add);
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return names;
    }

    /** The server's data load: the global loot modifiers, Forge's and the mod's entity type tags. */
    private static void loadData(Class<?> modClass) throws Exception {
        LootModifierManager.load();
        // Forge's data: forge:bosses holds the vanilla bosses; of those, this host has the ender dragon.
        EntityType.f_20565_.bindTag(Tags.EntityTypes.BOSSES);
        for (String file : modFiles(modClass, "data", ".json")) {
            String[] parts = file.split("/", 5);
            if (parts.length < 5 || !parts[2].equals("tags") || !parts[3].equals("entity_types")) {
                continue;
            }
            TagKey<EntityType<?>> tag = TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation(parts[1], parts[4].substring(0, parts[4].length() - 5)));
            try (InputStream in = modClass.getClassLoader().getResourceAsStream(file)) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement entry : json.getAsJsonArray("values")) {
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(entry.getAsString()));
                    if (type != null) {
                        type.bindTag(tag);
                    }
                }
            }
        }
    }

    /**
     * Logs a player in as the integrated server does: created (its capabilities attached), placed
     * in the overworld, then PlayerLoggedInEvent. The first one is the player the client plays as.
     */
    public ServerPlayer login(String name) {
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        new ServerGamePacketListenerImpl(new Connection(), p);
        SavedPlayer saved = savedPlayers.get(p.m_20148_());
        if (saved != null) {
            saved.loadInto(p);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(p));
        }
        server.setOperatorLevel(p.m_20148_(), 4);
        server.m_6846_().placeNewPlayer(p);
        server.m_129783_().m_7967_(p);
        if (client != null && client.f_91074_ == null) {
            ClientLevel level = new ClientLevel(server.m_129783_().m_46472_(), server.m_206579_());
            client.f_91073_ = level;
            client.f_91074_ = new LocalPlayer(level, p.m_36316_(), p.m_19879_());
            client.connect(new ClientPacketListener());
            SimpleChannel.localClientPlayer = () -> p;
            NetworkHooks.clientScreenOpener = (opener, windowId, serverMenu, title, extraData) -> {
                if (opener == p) {
                    MenuType<?> type = serverMenu.m_6772_();
                    AbstractContainerMenu menu = type.create(windowId, client.f_91074_.m_150109_(), extraData);
                    client.f_91074_.f_36096_ = menu;
                    MenuScreens.open(type, menu, client.f_91074_.m_150109_(), title);
                }
            };
        }
        // The joining player is sent the server's data packs; every player learns of the new one and
        // the new one of every player (the tab list), then the player is logged in.
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), p));
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            other.f_8906_.m_9829_(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(p)));
        }
        p.f_8906_.m_9829_(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(server.m_6846_().m_11314_()));
        deliverToClient();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    /** Logs a player out: PlayerLoggedOutEvent, then it leaves the player list and the level. */
    public void logout(ServerPlayer p) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(p));
        savedPlayers.put(p.m_20148_(), new SavedPlayer(p));
        server.m_6846_().remove(p);
        p.m_146870_();
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            other.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(List.of(p.m_20148_())));
        }
        deliverToClient();
    }

    /**
     * Host side: the vanilla packets that reached the end of the client player's connection (past
     * any handler a mod put in its pipeline) are handled by the client: the tab list's entries.
     */
    private void deliverToClient() {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        ServerPlayer local = server.m_6846_().m_11259_(client.f_91074_.m_20148_());
        if (local == null) {
            return;
        }
        EmbeddedChannel channel = (EmbeddedChannel) local.f_8906_.f_9742_.channel();
        for (Object packet; (packet = channel.readOutbound()) != null; ) {
            if (packet instanceof ClientboundPlayerInfoUpdatePacket update
                    && update.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) {
                for (ClientboundPlayerInfoUpdatePacket.Entry entry : update.entries()) {
                    client.m_91403_().addPlayerInfo(entry.profileId(), new PlayerInfo(entry.profile(), entry.profileId()));
                }
            } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
                remove.profileIds().forEach(client.m_91403_()::removePlayerInfo);
            }
        }
    }

    /**
     * The player data file of a player who logged out, kept in memory for this run: Forge's part
     * (capabilities and persistent data) and the inventory, read back when the same player logs in.
     */
    private static final class SavedPlayer {
        private final CompoundTag forgeData;
        private final List<ItemStack> items = new ArrayList<>();
        private final ItemStack offhand;

        SavedPlayer(ServerPlayer p) {
            forgeData = p.saveForgeData();
            p.m_150109_().f_35974_.forEach(stack -> items.add(stack.m_41777_()));
            p.m_150109_().f_35975_.forEach(stack -> items.add(stack.m_41777_()));
            offhand = p.m_21206_().m_41777_();
        }

        void loadInto(ServerPlayer p) {
            p.loadForgeData(forgeData);
            int main = p.m_150109_().f_35974_.size();
            for (int i = 0; i < items.size(); i++) {
                (i < main ? p.m_150109_().f_35974_ : p.m_150109_().f_35975_).set(i < main ? i : i - main, items.get(i).m_41777_());
            }
            p.m_8061_(EquipmentSlot.OFFHAND, offhand.m_41777_());
        }
    }

    /** Runs a command line (without its slash) as that player; returns the command's result, or -1 on a syntax error. */
    public int command(ServerPlayer p, String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = new CommandSourceStack(p::m_213846_, p, server, server.m_129944_(p.m_36316_()));
        try {
            ParseResults<CommandSourceStack> parse = dispatcher.parse(cmd, source);
            CommandEvent event = new CommandEvent(parse);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.getException() != null) {
                    p.m_213846_(Component.m_237113_(String.valueOf(event.getException().getMessage())));
                }
                return 1;
            }
            return dispatcher.execute(parse);
        } catch (Exception e) {
            p.m_213846_(Component.m_237113_(String.valueOf(e.getMessage())));
            return -1;
        }
    }

    /** One game tick: the server's (ServerTickEvent around it), then the client's. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tickServer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        if (client != null) {
            deliverToClient();
            mirrorLocalPlayer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Host side: what the game's packets keep up to date on the client, copied from the server
     * player it plays as: the level's time (time packet), the player's place and look (teleport),
     * its maximum health and health, its effects (effect packets), and each inventory slot and the
     * held slot (container slot sync). Stacks and effects are copies, as a packet would make them.
     */
    private void mirrorLocalPlayer() {
        LocalPlayer local = client.f_91074_;
        ServerPlayer source = local == null ? null : server.m_6846_().m_11259_(local.m_20148_());
        if (source == null) {
            return;
        }
        client.f_91073_.setGameTime(source.m_9236_().m_46467_());
        if (!source.m_20182_().equals(local.m_20182_()) || source.m_146908_() != local.m_146908_()
                || source.m_146909_() != local.m_146909_()) {
            local.m_7678_(source.m_20185_(), source.m_20186_(), source.m_20189_(), source.m_146908_(), source.m_146909_());
        }
        AttributeInstance maxFrom = source.m_21051_(Attributes.f_22276_);
        AttributeInstance maxTo = local.m_21051_(Attributes.f_22276_);
        maxTo.m_22100_(maxFrom.m_22115_());
        for (AttributeModifier modifier : maxTo.m_22122_()) {
            if (maxFrom.m_22111_(modifier.m_22209_()) != modifier) {
                maxTo.m_22120_(modifier.m_22209_());
            }
        }
        for (AttributeModifier modifier : maxFrom.m_22122_()) {
            if (maxTo.m_22111_(modifier.m_22209_()) == null) {
                maxTo.m_22125_(modifier);
            }
        }
        local.m_21153_(source.m_21223_());
        Map<MobEffect, MobEffectInstance> effects = local.m_21221_();
        effects.keySet().retainAll(source.m_21221_().keySet());
        for (MobEffectInstance effect : source.m_21220_()) {
            effects.put(effect.m_19544_(), new MobEffectInstance(effect));
        }
        Inventory from = source.m_150109_();
        Inventory to = local.m_150109_();
        to.f_35977_ = from.f_35977_;
        copySlots(from.f_35974_, to.f_35974_);
        copySlots(from.f_35975_, to.f_35975_);
        if (!sameStack(source.m_21206_(), local.m_21206_())) {
            local.m_8061_(EquipmentSlot.OFFHAND, source.m_21206_().m_41777_());
        }
    }

    private static void copySlots(List<ItemStack> from, List<ItemStack> to) {
        for (int i = 0; i < from.size(); i++) {
            if (!sameStack(from.get(i), to.get(i))) {
                to.set(i, from.get(i).m_41777_());
            }
        }
    }

    private static boolean sameStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() && b.m_41619_();
        }
        return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    /** One rendered client frame: the Forge render events, the HUD and the open screen. */
    public GuiGraphics renderFrame() {
        return client.renderFrame(1.0F, 0, 0);
    }

    /** Posts an event on the Forge bus as the game would, and returns it. */
    public <E extends Event> E post(E event) {
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Stops the server: ServerStoppingEvent, the players logged out, ServerStoppedEvent. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            logout(p);
        }
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** The console: each line typed runs as the player's command, what the player is told is printed. */
    public static void main(String[] args) throws Exception {
        Launcher host = get();
        int printed = printMessages(host.player, 0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            host.command(host.player, line.trim());
            host.tick();
            printed = printMessages(host.player, printed);
        }
        host.stop();
        System.exit(0);
    }

    private static int printMessages(ServerPlayer p, int from) {
        List<Component> messages = p.messages();
        for (int i = from; i < messages.size(); i++) {
            System.out.println(messages.get(i).getString());
        }
        return messages.size();
    }
}
