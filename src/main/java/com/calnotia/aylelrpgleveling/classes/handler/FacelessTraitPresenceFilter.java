package com.calnotia.aylelrpgleveling.classes.handler;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPartyChangedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassChangedEvent;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.party.PartyManager;
import com.calnotia.aylelrpgleveling.party.PartySavedData;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PermissionsChangedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Faceless trait presence concealment.
 *
 * <ul>
 *   <li>Hidden players are sent to viewers as unlisted tab entries with a blank name.</li>
 *   <li>Hidden players never trigger "X joined the game" / "X left the game".</li>
 *   <li>Hidden players' death messages and advancements are removed.</li>
 *   <li>Disguised players' chat, tab entries and armor are shown under their disguise.</li>
 *   <li>Whispers (msg/tell/w) to a hidden player fail as "No player was found".</li>
 * </ul>
 *
 * <p>The channel filter is a Netty outbound handler inserted before the vanilla packet
 * handler. Viewers at or above the configured admin permission level and party members
 * see everything, as if the trait were not active.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class FacelessTraitPresenceFilter {

    /**
     * A fixed handler name lets a later datapack sync find and replace the filter on the same
     * channel.
     */
    private static final String HANDLER_NAME = "aylelrpgleveling_faceless_filter";
    /**
     * This is the name of the vanilla connection handler in the Netty pipeline.
     */
    private static final String VANILLA_PACKET_HANDLER = "packet_handler";

    private static final Set<String> PRIVATE_MESSAGE_COMMANDS = Set.of("msg", "tell", "w");

    /** Translation keys whose first argument is a player that has just connected or left. */
    private static final Set<String> PRESENCE_KEYS = Set.of(
            "multiplayer.player.joined",
            "multiplayer.player.joined.renamed",
            "multiplayer.player.left"
    );

    /** Players currently holding the Faceless trait. */
    private static final Set<UUID> FACELESS = ConcurrentHashMap.newKeySet();

    /**
     * Per-viewer filter handlers, keyed by viewer. The party set is resolved once per party
     * change (see {@link #onPartyChanged}) so the hot packet path never touches PartySavedData.
     */
    private static final Map<UUID, ViewerFilter> FILTERS = new ConcurrentHashMap<>();

    /**
     * Players whose death was attributed to another player, with an expiry time. Used to
     * rewrite the death message of the corresponding {@code ClientboundPlayerCombatKillPacket}
     * and system chat line to the generic style.
     */
    private static final Map<UUID, Long> ANONYMOUS_DEATHS = new ConcurrentHashMap<>();
    /**
     * Each entry stays valid for 10 seconds, which covers the combat-kill packet and the system
     * chat line sent after the death event.
     */
    private static final long ANONYMOUS_DEATH_WINDOW_MS = 10_000L;

    private FacelessTraitPresenceFilter() {}

    /** Whether the player's active class card has the Faceless trait. */
    public static boolean hasFacelessTrait(Player player) {
        if (player == null) return false;
        String id = CalnotiaRPGAPI.getActiveClassId(player);
        if (id == null || id.isEmpty()) return false;
        IClassCard card = ClassCardRegistry.get(id);
        return card != null && card.hasFacelessTrait();
    }

    /**
     * Whether {@code subjectId} must be hidden from {@code viewer}. Admins (by profile
     * permission level) and party allies see the real face.
     */
    public static boolean isHiddenFrom(ServerPlayer viewer, UUID subjectId) {
        if (viewer == null || subjectId == null) return false;
        // A player is never hidden from themselves.
        if (!FACELESS.contains(subjectId) || subjectId.equals(viewer.m_20148_())) return false;
        // The admin level is read from the profile on every call; it is not cached.
        if (isAdmin(viewer.f_8924_.m_129944_(viewer.m_36316_()))) return false;
        return !computeAllies(viewer).contains(subjectId);
    }

    /**
     * Whether {@code target} may be invited to {@code inviter}'s party: same dimension and within
     * {@link LevelingConfigLoader#getFacelessPartyInviteRangeBlocks()} blocks.
     */
    public static boolean isWithinFacelessInviteRange(ServerPlayer inviter, ServerPlayer target) {
        // Players in different levels are never in range.
        if (inviter == null || target == null || inviter.m_9236_() != target.m_9236_()) return false;
        double range = LevelingConfigLoader.getFacelessPartyInviteRangeBlocks();
        // Squared distances avoid a square root. For example, a range of 32 blocks means
        // distanceToSqr must be 1024 or less.
        return inviter.m_20280_(target) <= range * range;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerDataLoaded(PlayerEvent.LoadFromFile event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Membership is set when the player data loads, before any packets for this player are
            // filtered.
            refreshAll(sp);
        }
    }

    @SubscribeEvent
    public static void onClassChanged(CalnotiaPlayerClassChangedEvent event) {
        ServerPlayer subject = event.getPlayer();
        // The disguise manager is updated first, so the appearance refresh below uses the new
        // disguise state.
        FacelessDisguiseManager.onClassChanged(subject);
        // Other viewers are refreshed only when Faceless membership actually changed.
        if (refreshAll(subject)) {
            // Refresh the subject's appearance for every other viewer.
            for (ServerPlayer viewer : subject.f_8924_.m_6846_().m_11314_()) {
                if (viewer != subject) {
                    FacelessDisguiseManager.refreshAppearance(viewer, subject);
                }
            }
        }
    }

    /**
     * Recomputes the player's entry in {@link #FACELESS} from the active class.
     *
     * @return {@code true} if the entry changed
     */
    private static boolean refreshAll(ServerPlayer sp) {
        boolean has = hasFacelessTrait(sp);
        boolean changed;
        if (has) {
            // Set.add and Set.remove return true only when membership actually changes.
            changed = FACELESS.add(sp.m_20148_());
        } else {
            changed = FACELESS.remove(sp.m_20148_());
        }
        return changed;
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null || player.f_8906_ == null) return;

        ViewerFilter filter = new ViewerFilter(player.m_20148_());
        // Both flags are set before the handler is installed, so the very first filtered packet
        // already sees the right permissions and party.
        filter.admin = isAdmin(player.f_8924_.m_129944_(player.m_36316_()));
        filter.allies = computeAllies(player);

        Channel channel = player.f_8906_.f_9742_.channel();
        if (channel == null) return;
        ChannelPipeline pipeline = channel.pipeline();
        // Without the vanilla handler there is no insertion point, and no filter is installed.
        if (pipeline.get(VANILLA_PACKET_HANDLER) == null) return;
        if (pipeline.get(HANDLER_NAME) != null) {
            pipeline.remove(HANDLER_NAME); // replace a filter already on this channel
        }
        pipeline.addBefore(VANILLA_PACKET_HANDLER, HANDLER_NAME, filter);
        // This replaces any earlier filter for the same player, so FILTERS holds only the handler
        // that is currently on the channel.
        FILTERS.put(player.m_20148_(), filter);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The channel handler goes away with the channel; only the map entry needs removing here.
        FILTERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPermissionsChanged(PermissionsChangedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        ViewerFilter filter = FILTERS.get(viewer.m_20148_());
        if (filter == null) return;
        boolean admin = isAdmin(event.getNewLevel());
        // Nothing is resent unless the admin flag actually flips.
        if (admin == filter.admin) return;
        filter.admin = admin;
        resendAllFacelessTo(viewer);
    }

    @SubscribeEvent
    public static void onPartyChanged(CalnotiaPartyChangedEvent event) {
        MinecraftServer server = event.getServer();
        // Only the changed player and the members can gain or lose visibility.
        Set<UUID> affected = new HashSet<>(event.getMemberIds());
        if (event.getPlayerId() != null) {
            affected.add(event.getPlayerId());
        }
        for (UUID viewerId : affected) {
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerId);
            ViewerFilter filter = FILTERS.get(viewerId);
            if (viewer == null || filter == null) continue;
            Set<UUID> before = filter.allies;
            Set<UUID> after = computeAllies(viewer);
            filter.allies = after;
            // This is the symmetric difference of the two sets. For example, before {A,B} and
            // after {A,C} gives changed B and C; A is skipped.
            Set<UUID> changed = new HashSet<>(before);
            changed.addAll(after);
            for (UUID subjectId : changed) {
                if (before.contains(subjectId) == after.contains(subjectId)) continue;
                // Only Faceless subjects look different to allies and non-allies, so only they
                // need a refresh.
                if (!FACELESS.contains(subjectId)) continue;
                ServerPlayer subject = server.m_6846_().m_11259_(subjectId);
                if (subject != null && subject != viewer) {
                    FacelessDisguiseManager.refreshAppearance(viewer, subject);
                }
            }
        }
    }

    /** Refreshes every Faceless player's appearance (other than the viewer) for {@code viewer}. */
    private static void resendAllFacelessTo(ServerPlayer viewer) {
        for (ServerPlayer sp : viewer.f_8924_.m_6846_().m_11314_()) {
            if (sp == viewer || !FACELESS.contains(sp.m_20148_())) continue;
            FacelessDisguiseManager.refreshAppearance(viewer, sp);
        }
    }

    /**
     * Forces {@code viewer}'s client to forget and re-learn {@code subject}'s tab entry, so a
     * changed name or skin takes effect.
     */
    static void resendPlayerInfo(ServerPlayer viewer, ServerPlayer subject) {
        // The entry is removed first, so the following add is applied as a new entry carrying the
        // new name and skin.
        viewer.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(List.of(subject.m_20148_())));
        viewer.f_8906_.m_9829_(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(subject)));
    }

    private static boolean isAdmin(int permissionLevel) {
        // For example, a configured level of 2 makes permission levels 2 to 4 admin.
        return permissionLevel >= LevelingConfigLoader.getFacelessAdminPermissionLevel();
    }

    /** The viewer's party members; empty if the viewer has no party. */
    static Set<UUID> computeAllies(ServerPlayer viewer) {
        PartySavedData.Party party = PartyManager.getPartyOf(viewer.f_8924_, viewer.m_20148_());
        // An immutable copy is made so that later party edits reach the filter only through
        // onPartyChanged.
        return party == null ? Set.of() : Set.copyOf(party.getMemberIds());
    }

    // -------------------------------------------------------------------------
    // Death messages
    // -------------------------------------------------------------------------

    /**
     * Records who was killed by a player. The "X was slain by Y" line for these victims is then
     * rewritten to the generic style at the packet level. Runs at lowest priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerKilled(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!wasKilledByAPlayer(victim, event.getSource())) return;
        // Expired entries are removed only when a new qualifying death arrives. Until then they
        // stay in the map but no longer match.
        long now = System.currentTimeMillis();
        if (!ANONYMOUS_DEATHS.isEmpty()) {
            ANONYMOUS_DEATHS.values().removeIf(until -> until < now);
        }
        ANONYMOUS_DEATHS.put(victim.m_20148_(), now + ANONYMOUS_DEATH_WINDOW_MS);
    }

    /** Whether the damage source's entity or the victim's kill credit is a player or another player's companion. */
    private static boolean wasKilledByAPlayer(ServerPlayer victim, DamageSource source) {
        if (isPlayerSide(victim, source == null ? null : source.m_7639_())) return true;
        return isPlayerSide(victim, victim.m_21232_());
    }

    private static boolean isPlayerSide(ServerPlayer victim, Entity entity) {
        // A victim who caused their own death is not counted as killed by a player.
        if (entity == null || entity == victim) return false;
        if (entity instanceof Player) return true;
        UUID owner = MobKillGrantsPlayerXPHandler.findCompanionOwnerId(entity);
        // A companion owned by the victim does not count. One owned by any other player does.
        return owner != null && !owner.equals(victim.m_20148_());
    }

    // -------------------------------------------------------------------------
    // Whispers
    // -------------------------------------------------------------------------

    /**
     * A whisper to a player hidden from the sender fails before the command runs, with the
     * vanilla "No player was found" error.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // With no Faceless player online, no whisper can target a hidden player.
        if (FACELESS.isEmpty()) return;
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        CommandSourceStack source = parse.getContext().getSource();
        if (!(source.m_81373_() instanceof ServerPlayer sender)) return;
        List<ParsedCommandNode<CommandSourceStack>> nodes = parse.getContext().getNodes();
        // Only the first node's literal is checked. /w and /tell redirect to the msg node, whose
        // arguments sit in a child context.
        if (nodes.isEmpty() || !PRIVATE_MESSAGE_COMMANDS.contains(nodes.get(0).getNode().getName())) return;

        // Resolve the "targets" selector against the sender and cancel when any selected player
        // is hidden from them. The child contexts are searched because /w and /tell redirect.
        for (CommandContextBuilder<CommandSourceStack> ctx = parse.getContext();
             ctx != null; ctx = ctx.getChild()) {
            ParsedArgument<CommandSourceStack, ?> arg = ctx.getArguments().get("targets");
            if (arg == null || !(arg.getResult() instanceof EntitySelector selector)) continue;
            try {
                for (ServerPlayer target : selector.m_121166_(source)) {
                    if (isHiddenFrom(sender, target.m_20148_())) {
                        // The exception is set before cancelling, so the sender sees the vanilla
                        // "No player was found" error.
                        event.setException(EntityArgument.ERROR_NO_PLAYERS_FOUND.create());
                        event.setCanceled(true);
                        return;
                    }
                }
            } catch (CommandSyntaxException ignored) {
                // malformed selector: let the command itself report the syntax error
            }
            // Only the first context that has a "targets" argument is examined.
            return;
        }
    }

    // -------------------------------------------------------------------------
    // Channel filter
    // -------------------------------------------------------------------------

    /**
     * Per-viewer outbound packet filter, inserted before the vanilla packet handler. Carries the
     * viewer's admin flag and precomputed party set.
     */
    private static final class ViewerFilter extends ChannelOutboundHandlerAdapter {
        private final UUID viewerId;
        private volatile boolean admin;
        /**
         * Written on the server thread and read on the channel's event loop, so the field is
         * volatile. The set is replaced as a whole and never mutated.
         */
        private volatile Set<UUID> allies = Set.of();

        private ViewerFilter(UUID viewerId) {
            this.viewerId = viewerId;
        }

        private boolean hides(UUID subjectId) {
            return subjectId != null
                    && FACELESS.contains(subjectId)
                    && !subjectId.equals(viewerId)
                    && !admin
                    && !allies.contains(subjectId);
        }

        /** The disguise to apply for this viewer, or null when the real face shows. */
        private FacelessDisguiseManager.Disguise disguiseSeen(FacelessDisguiseManager.Disguise disguise) {
            if (disguise == null) return null;
            UUID ownerId = disguise.ownerId();
            // The real face shows to the owner, to admins and to the owner's party. Everyone else
            // gets the disguise.
            return ownerId.equals(viewerId) || admin || allies.contains(ownerId) ? null : disguise;
        }

        private FacelessDisguiseManager.Disguise disguiseSeen(UUID subjectId) {
            return disguiseSeen(FacelessDisguiseManager.disguiseOf(subjectId));
        }

        /** Disguise to apply to {@code subjectId}'s chat; the owner sees their own messages disguised too. */
        private FacelessDisguiseManager.Disguise chatDisguiseSeen(UUID subjectId) {
            FacelessDisguiseManager.Disguise disguise = FacelessDisguiseManager.disguiseOf(subjectId);
            // Unlike the other disguise checks, the owner is not exempt here. The owner sees their
            // own messages under the disguise.
            if (disguise != null && disguise.ownerId().equals(viewerId)) return disguise;
            return disguiseSeen(disguise);
        }

        /** Whether {@code victimId} was recently killed by a player; admins are exempt. */
        private boolean isAnonymousDeath(UUID victimId) {
            // The expiry is checked here as well, because stale entries are pruned only when the
            // next player-caused death is recorded.
            if (victimId == null || admin || FacelessTraitPresenceFilter.ANONYMOUS_DEATHS.isEmpty()) {
                return false;
            }
            Long until = FacelessTraitPresenceFilter.ANONYMOUS_DEATHS.get(victimId);
            return until != null && until >= System.currentTimeMillis();
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            boolean idle = FACELESS.isEmpty()
                    && FacelessTraitPresenceFilter.ANONYMOUS_DEATHS.isEmpty()
                    && !FacelessDisguiseManager.anyDisguise();
            // The idle check skips all per-packet work while nothing is hidden, disguised or
            // anonymised.
            Object out = idle ? msg : filter(msg);
            // A dropped packet still completes its promise, so listeners waiting on the write
            // future are not left pending.
            if (out == null) {
                promise.trySuccess();
                return;
            }
            super.write(ctx, out, promise);
        }

        private Object filter(Object msg) {
            if (msg instanceof ClientboundSystemChatPacket chat) {
                Component content = filterMessage(chat.content(), false);
                if (content == null) return null;
                // When nothing changed, the original packet is reused.
                return content == chat.content()
                        ? msg
                        : new ClientboundSystemChatPacket(content, chat.overlay());
            }
            if (msg instanceof ClientboundPlayerCombatKillPacket kill) {
                // The death screen line is only ever rewritten, never dropped.
                Component message = filterMessage(kill.getMessage(), true);
                // A null from filterMessage is treated as "keep the original", so the victim's
                // death screen always gets a line.
                if (message == null || message == kill.getMessage()) return msg;
                return new ClientboundPlayerCombatKillPacket(kill.getPlayerId(), message);
            }
            if (msg instanceof ClientboundPlayerInfoUpdatePacket info) {
                return filterPlayerInfo(info);
            }
            // This check comes after chat and player info because those are also filtered when no
            // disguise exists.
            if (!FacelessDisguiseManager.anyDisguise()) {
                return msg; // the rewrites below exist solely to apply disguises
            }
            if (msg instanceof ClientboundSetEquipmentPacket equipment) {
                return filterEquipment(equipment);
            }
            if (msg instanceof ClientboundPlayerChatPacket playerChat) {
                FacelessDisguiseManager.Disguise disguise = chatDisguiseSeen(playerChat.sender());
                if (disguise == null) {
                    return msg;
                }
                // Only the sender name changes; the signed body is passed through untouched.
                return new ClientboundPlayerChatPacket(playerChat.sender(), playerChat.index(),
                        playerChat.signature(), playerChat.body(),
                        playerChat.unsignedContent(), playerChat.filterMask(),
                        withDisguisedName(playerChat.chatType(), disguise));
            }
            if (msg instanceof ClientboundDisguisedChatPacket disguisedChat) {
                FacelessDisguiseManager.Disguise disguise =
                        chatDisguiseSeen(playerIdOf(disguisedChat.chatType().name()));
                if (disguise == null) {
                    return msg;
                }
                return new ClientboundDisguisedChatPacket(disguisedChat.message(),
                        withDisguisedName(disguisedChat.chatType(), disguise));
            }
            if (msg instanceof ClientboundBundlePacket bundle) {
                return filterBundle(bundle);
            }
            return msg;
        }

        /**
         * Filters each packet of a bundle. When a disguised player is spawned without an
         * equipment packet in the bundle, one carrying the disguise armor is added.
         */
        private Object filterBundle(ClientboundBundlePacket bundle) {
            List<Packet<ClientGamePacketListener>> out = new ArrayList<>();
            boolean changed = false;
            FacelessDisguiseManager.Disguise spawnedDisguise = null;
            boolean hasEquipment = false;
            for (Packet<ClientGamePacketListener> sub : bundle.subPackets()) {
                // Only the last add-player packet in the bundle is tracked. An equipment packet
                // anywhere in the bundle counts as present.
                if (sub instanceof ClientboundAddPlayerPacket add) {
                    spawnedDisguise = disguiseSeen(FacelessDisguiseManager.disguiseOfEntity(add.getEntityId()));
                }
                if (sub instanceof ClientboundSetEquipmentPacket) {
                    hasEquipment = true;
                }
                // Sub-packets go through the same filter, so a sub-packet can be rewritten or
                // dropped just like a top-level one.
                Object filtered = filter(sub);
                if (filtered != sub) {
                    changed = true;
                }
                if (filtered != null) {
                    out.add((Packet<ClientGamePacketListener>) filtered);
                }
            }
            // For example, a bundle that spawns a disguised entity but carries no equipment packet
            // gets one appended with the disguise armor. Without it, the real armor could show
            // until the next equipment update.
            if (spawnedDisguise != null && !hasEquipment) {
                out.add(new ClientboundSetEquipmentPacket(
                        spawnedDisguise.entityId(), spawnedDisguise.armor()));
                changed = true;
            }
            // An unchanged bundle is returned as the same instance, which avoids allocating a new
            // one.
            return changed ? new ClientboundBundlePacket(out) : bundle;
        }

        /** Replaces the armor slots with the wearer's disguise armor; other slots pass through. */
        private Object filterEquipment(ClientboundSetEquipmentPacket equipment) {
            FacelessDisguiseManager.Disguise disguise = disguiseSeen(
                    FacelessDisguiseManager.disguiseOfEntity(equipment.getEntity()));
            if (disguise == null) {
                return equipment;
            }
            // The list is sized for the kept non-armor slots plus the four armor slots.
            List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>(equipment.getSlots().size() + 4);
            for (Pair<EquipmentSlot, ItemStack> slot : equipment.getSlots()) {
                // Real armor entries are always dropped, so only the disguise armor reaches this
                // viewer.
                if (slot.getFirst().m_20743_() != EquipmentSlot.Type.ARMOR) {
                    slots.add(slot);
                }
            }
            slots.addAll(disguise.armor());
            return new ClientboundSetEquipmentPacket(equipment.getEntity(), slots);
        }

        /**
         * Replaces the sender name of a chat type binding with the disguise name, with matching
         * click, hover and insertion, keeping the chat type and target name.
         */
        private static ChatType.BoundNetwork withDisguisedName(ChatType.BoundNetwork chatType,
                                                               FacelessDisguiseManager.Disguise disguise) {
            String name = disguise.name();
            Component display = net.minecraft.network.chat.Component.m_237113_(name)
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.SUGGEST_COMMAND, "/tell " + name + " "))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.SHOW_ENTITY,
                                    new HoverEvent.EntityTooltipInfo(
                                            EntityType.PLAYER, disguise.targetId(),
                                            net.minecraft.network.chat.Component.m_237113_(name))))
                            .withInsertion(name));
            // The chat type and the target name are kept unchanged.
            return new ChatType.BoundNetwork(chatType.chatType(), display, chatType.targetName());
        }

        /**
         * Filters a localized presence/death/advancement message.
         *
         * @return the original message, a rewritten generic line, or {@code null} to drop it
         */
        private Component filterMessage(Component message, boolean ownDeath) {
            if (!(message.m_214077_() instanceof TranslatableContents translatable)) {
                return message;
            }
            String key = translatable.m_237508_();
            Object[] args = translatable.m_237523_();
            if (args.length == 0) return message;

            // For presence and advancement lines, args[0] is the subject. Its show_entity hover
            // supplies the UUID.
            if (PRESENCE_KEYS.contains(key) || key.startsWith("chat.type.advancement.")) {
                return hides(playerIdOf(args[0])) ? null : message;
            }
            if (key.startsWith("death.")) {
                // A hidden victim's line is dropped (except on their own death screen); a death
                // caused by a player or naming a hidden player is rewritten to the generic line.
                if (!ownDeath && hides(playerIdOf(args[0]))) return null;
                // More than one argument means the line names a killer or a second party. The
                // generic line keeps only the victim.
                if (args.length > 1 && isAnonymousDeath(playerIdOf(args[0]))) {
                    return net.minecraft.network.chat.Component.m_237110_(
                            "death.attack.generic", args[0]).m_6270_(message.m_7383_());
                }
                // For example, "death.attack.player" with args [victim, killer] becomes
                // "death.attack.generic" [victim] when the killer is hidden from this viewer.
                for (int i = 1; i < args.length; ++i) {
                    if (hides(playerIdOf(args[i]))) {
                        return net.minecraft.network.chat.Component.m_237110_(
                                "death.attack.generic", args[0]).m_6270_(message.m_7383_());
                    }
                }
            }
            return message;
        }

        /**
         * Rebuilds the player-info packet when it names a hidden or disguised subject.
         *
         * @return the original packet or a rebuilt one
         */
        private Object filterPlayerInfo(ClientboundPlayerInfoUpdatePacket info) {
            EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = info.actions();
            // Only these three actions carry a name, listing or display name. For example, a
            // latency-only update passes through unchanged.
            if (!actions.contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)
                    && !actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED)
                    && !actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME)) {
                return info; // latency/gamemode/chat-session refreshes carry no identity
            }
            boolean any = false;
            for (ClientboundPlayerInfoUpdatePacket.Entry entry : info.entries()) {
                // The packet is rebuilt as a whole if any one entry needs rewriting. Entries that
                // need no change are re-encoded with their original values.
                if (hides(entry.profileId()) || disguiseSeen(entry.profileId()) != null) {
                    any = true;
                    break;
                }
            }
            if (!any) return info;

            // The packet constructor decodes everything it needs from this buffer before
            // returning, so the buffer is released in the finally block, even when encoding
            // throws.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // The writes must mirror the vanilla wire format exactly: the action set, then for
                // each entry its UUID followed by one field per action. A missing or extra field
                // would desynchronise the client's decoder.
                buf.writeEnumSet(actions, ClientboundPlayerInfoUpdatePacket.Action.class);
                buf.writeCollection(info.entries(), (out, entry) -> {
                    FacelessDisguiseManager.Disguise disguise = disguiseSeen(entry.profileId());
                    // A disguised player appears under the disguise; any other hidden player as
                    // an unlisted entry with a blank name and no display name.
                    final boolean hidden = disguise == null && hides(entry.profileId());
                    out.m_130077_(entry.profileId());
                    // EnumSet iterates in declaration order, which is the order the decoder reads
                    // the action fields.
                    for (ClientboundPlayerInfoUpdatePacket.Action action : actions) {
                        switch (action) {
                            case ADD_PLAYER -> {
                                if (disguise != null) {
                                    // 16 is the maximum profile name length the decoder accepts.
                                    out.m_130072_(disguise.name(), 16);
                                    out.writeGameProfileProperties(disguise.properties());
                                } else {
                                    // The blank name is the marker the client-side
                                    // ClientNameTagHider uses to hide the name tag.
                                    out.m_130072_(hidden ? "" : entry.profile().getName(), 16);
                                    out.writeGameProfileProperties(entry.profile().getProperties());
                                }
                            }
                            case INITIALIZE_CHAT -> out.writeNullable(
                                    entry.chatSession(), (o, session) -> RemoteChatSession.Data.write(o, session));
                            case UPDATE_GAME_MODE -> out.m_130130_(entry.gameMode().getId());
                            // An unlisted entry keeps the skin and profile known to the client but
                            // removes it from the tab list.
                            case UPDATE_LISTED -> out.writeBoolean(!hidden && entry.listed());
                            case UPDATE_LATENCY -> out.m_130130_(entry.latency());
                            case UPDATE_DISPLAY_NAME -> out.writeNullable(
                                    hidden || disguise != null ? null : entry.displayName(),
                                    (o, name) -> o.m_130083_((net.minecraft.network.chat.Component) name));
                        }
                    }
                });
                return new ClientboundPlayerInfoUpdatePacket(buf);
            } finally {
                buf.release();
            }
        }

        /** Extracts the player UUID from a chat component's show_entity hover event, if any. */
        private static UUID playerIdOf(Object arg) {
            // A null result makes hides() and isAnonymousDeath() return false, so components
            // without a player hover pass through.
            if (!(arg instanceof Component component)) return null;
            HoverEvent hover = component.m_7383_().getHoverEvent();
            if (hover == null) return null;
            HoverEvent.EntityTooltipInfo entity =
                    hover.getValue(HoverEvent.Action.SHOW_ENTITY);
            return entity == null ? null : entity.id;
        }

    }

    // -------------------------------------------------------------------------
    // Client
    // -------------------------------------------------------------------------

    /**
     * Hides the name tag of other players whose profile name is blank or differs from the name
     * in their tab-list entry.
     */
    @Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
    public static final class ClientNameTagHider {
        private ClientNameTagHider() {}

        @SubscribeEvent
        public static void onRenderNameTag(RenderNameTagEvent event) {
            if (!(event.getEntity() instanceof Player player)) return;
            Minecraft mc = Minecraft.m_91087_();
            // The local player's own name tag is never hidden.
            if (player == mc.f_91074_) return;

            // A blank profile name marks a hidden player.
            String modelName = player.m_36316_().getName();
            // A blank profile name is what the server filter writes for a hidden player.
            boolean hidden = modelName.isEmpty();
            if (!hidden && mc.m_91403_() != null) {
                PlayerInfo info = mc.m_91403_().m_104949_(player.m_20148_());
                // A tab entry under a different name marks a disguised player.
                hidden = info != null && !modelName.equals(info.m_105312_().getName());
            }
            if (hidden) {
                event.setResult(Event.Result.DENY);
            }
        }
    }
}
