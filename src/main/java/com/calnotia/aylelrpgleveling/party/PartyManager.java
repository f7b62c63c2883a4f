package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPartyChangedEvent;
import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.classes.handler.FacelessTraitPresenceFilter;
import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.handler.MobKillGrantsPlayerXPHandler;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncParty;
import com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPartyMemberStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The whole party lifecycle as pure static logic: invitations, acceptance,
 * leaving, kicking, promotion, disbanding, loot mode changes and group chat.
 *
 * <p>All validation lives here so every entry point behaves identically.</p>
 *
 * <p>The client HUD packets and {@link CalnotiaPartyChangedEvent} are sent and
 * posted from here.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PartyManager {

    /**
     * This is the prefix for every translation key used in party messages.
     */
    private static final String KEY = "chat.aylelrpgleveling.party.";

    /** In-memory (per session) pending invitations: invitee -> (inviter -> expiry tick). */
    private static final Map<UUID, Map<UUID, Long>> PENDING_INVITES = new HashMap<>();

    /**
     * Last member-status payload content hash sent per player. A heartbeat only
     * rebroadcasts when the content actually changed.
     */
    private static final List<Function<ServerPlayer, List<?>>> COMPANION_LISTERS = new CopyOnWriteArrayList<>();

    /**
     * Entries are removed when a player logs out, leaves, is kicked or sees the party disband, so
     * a later send is never suppressed by a stale hash.
     */
    private static final Map<UUID, Long> LAST_STATUS_HASH = new HashMap<>();

    private PartyManager() {
    }

    // --- Invitations ----------------------------------------------------------

    /**
     * Sends an invitation from {@code inviter} to {@code target}. A
     * {@code Faceless} invitee is only invitable within the faceless invite
     * range; from farther away the invite fails exactly like inviting an
     * offline player.
     */
    public static void invite(ServerPlayer inviter, ServerPlayer target) {
        if (inviter == null || target == null) {
            return;
        }
        MinecraftServer server = inviter.f_8924_;
        if (inviter.m_20148_().equals(target.m_20148_())) {
            error(inviter, Component.m_237115_(KEY + "error.self"));
            return;
        }

        // A hidden target that is out of range gets exactly the offline-player error, so the
        // inviter cannot tell the difference.
        boolean faceless = FacelessTraitPresenceFilter.isHiddenFrom(
                inviter, target.m_20148_());
        if (faceless && !FacelessTraitPresenceFilter.isWithinFacelessInviteRange(
                inviter, target)) {
            error(inviter, Component.m_237110_(KEY + "error.target_offline",
                    target.m_36316_().getName()));
            return;
        }
        // When hidden, the target's name is replaced by the unknown-player label in every message
        // below.
        Component targetLabel = faceless
                ? Component.m_237115_(KEY + "unknown_player")
                : target.m_7755_();

        PartySavedData data = PartySavedData.get(server);
        PartySavedData.Party party = data.getPartyOf(inviter.m_20148_());
        // A player without a party may invite. Only a member who is not the leader is refused.
        if (party != null && !party.isLeader(inviter.m_20148_())) {
            error(inviter, Component.m_237115_(KEY + "error.not_leader"));
            return;
        }
        // The size limit is only checked against an existing party. A solo inviter's accepted
        // invite always makes a party of two.
        if (party != null && party.size() >= PartyConfigLoader.getMaxMembers()) {
            error(inviter, Component.m_237110_(KEY + "error.full",
                    PartyConfigLoader.getMaxMembers()));
            return;
        }
        if (data.getPartyOf(target.m_20148_()) != null) {
            error(inviter, Component.m_237110_(KEY + "error.target_in_party",
                    targetLabel));
            return;
        }

        // The expiry is measured on the same clock that consumeInvite reads.
        long expiry = server.m_129783_().m_46467_()
                + PartyConfigLoader.getInviteTimeoutTicks();
        // A repeat invite from the same inviter replaces the earlier expiry, which renews the
        // timeout. Invites from different inviters to one player coexist.
        PENDING_INVITES.computeIfAbsent(target.m_20148_(), id -> new HashMap<>())
                .put(inviter.m_20148_(), expiry);

        info(inviter, Component.m_237110_(KEY + "invite.sent", targetLabel));
        target.m_213846_(buildInviteMessage(inviter));
    }

    /**
     * Proximity entry-point variant. The UUID is only accepted if it still
     * belongs to an online player; it is never resolved from a persistent
     * name index.
     */
    public static void inviteNearby(ServerPlayer inviter, UUID targetId) {
        if (inviter == null || targetId == null) {
            return;
        }
        // The target is resolved among online players only. The same visibility and range rule is
        // checked again in invite(), but this entry point reports it with its own message.
        ServerPlayer target = inviter.f_8924_.m_6846_().m_11259_(targetId);
        if (target == null
                || (FacelessTraitPresenceFilter.isHiddenFrom(inviter, targetId)
                && !FacelessTraitPresenceFilter.isWithinFacelessInviteRange(
                        inviter, target))) {
            error(inviter, Component.m_237115_(KEY + "error.nearby_gone"));
            return;
        }
        invite(inviter, target);
    }

    /** Command-name variant: resolves an online player by name. */
    public static void inviteByName(ServerPlayer inviter, String targetName) {
        if (inviter == null || targetName == null || targetName.isBlank()) {
            return;
        }
        ServerPlayer target = inviter.f_8924_.m_6846_()
                .m_11255_(targetName.trim());
        if (target == null) {
            error(inviter, Component.m_237110_(KEY + "error.target_offline",
                    targetName.trim()));
            return;
        }
        invite(inviter, target);
    }

    /** Accepts the pending invitation from {@code inviterId}. */
    public static void accept(ServerPlayer invitee, UUID inviterId) {
        if (invitee == null) {
            return;
        }
        MinecraftServer server = invitee.f_8924_;
        PartySavedData data = PartySavedData.get(server);
        if (data.getPartyOf(invitee.m_20148_()) != null) {
            error(invitee, Component.m_237115_(KEY + "error.already_in_party"));
            return;
        }
        // The invitation is consumed before the party checks below. If the inviter lost leadership
        // or the party filled up, the invite is still used up and cannot be retried. The
        // already-in-party check above runs first, so that failure leaves the invite in place.
        if (!consumeInvite(server, invitee.m_20148_(), inviterId)) {
            error(invitee, Component.m_237115_(KEY + "invite.expired"));
            return;
        }
        PartySavedData.Party party = data.getPartyOf(inviterId);
        if (party != null) {
            // After inviting, the inviter may have joined someone else's party or handed
            // leadership over. Either way the invitation no longer applies.
            if (!party.isLeader(inviterId)) {
                // The inviter is no longer leading the party they are in.
                error(invitee, Component.m_237115_(KEY + "invite.expired"));
                return;
            }
            // The party may have filled between the invite and the acceptance.
            if (party.size() >= PartyConfigLoader.getMaxMembers()) {
                error(invitee, Component.m_237110_(KEY + "error.full",
                        PartyConfigLoader.getMaxMembers()));
                return;
            }
            data.addMember(party, invitee.m_20148_());
        } else {
            // The inviter has no party: accepting creates one led by the inviter.
            party = data.createParty(inviterId, invitee.m_20148_(),
                    PartyConfigLoader.getDefaultLootMode());
            // CREATED is posted before JOINED. The entity-visibility refresh happens on the JOINED
            // post.
            post(server, party, inviterId, CalnotiaPartyChangedEvent.Change.CREATED);
        }
        // Joining drops every other invitation this player had pending, not only the accepted one.
        PENDING_INVITES.remove(invitee.m_20148_());

        info(invitee, Component.m_237110_(KEY + "joined.self",
                nameOf(server, party.getLeaderId())));
        broadcast(server, party, invitee.m_20148_(), Component.m_237110_(
                KEY + "joined.others", invitee.m_7755_()));
        post(server, party, invitee.m_20148_(), CalnotiaPartyChangedEvent.Change.JOINED);
        syncParty(server, party, null);
    }

    /** Declines the pending invitation from {@code inviterId}. */
    public static void decline(ServerPlayer invitee, UUID inviterId) {
        if (invitee == null) {
            return;
        }
        MinecraftServer server = invitee.f_8924_;
        if (!consumeInvite(server, invitee.m_20148_(), inviterId)) {
            error(invitee, Component.m_237115_(KEY + "invite.expired"));
            return;
        }
        info(invitee, Component.m_237110_(KEY + "invite.declined_self",
                nameOf(server, inviterId)));
        // The inviter sees the unknown-player label when the invitee is hidden from them.
        ServerPlayer inviter = server.m_6846_().m_11259_(inviterId);
        if (inviter != null) {
            info(inviter, Component.m_237110_(KEY + "invite.declined_to_inviter",
                    FacelessTraitPresenceFilter.isHiddenFrom(inviter, invitee.m_20148_())
                            ? Component.m_237115_(KEY + "unknown_player")
                            : invitee.m_7755_()));
        }
    }

    // --- Leaving / kicking ----------------------------------------------------

    /** {@code player} leaves their party; a last member triggers disbanding. */
    public static void leave(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PartySavedData.Party party = PartySavedData.get(player.f_8924_)
                .getPartyOf(player.m_20148_());
        if (party == null) {
            error(player, Component.m_237115_(KEY + "error.not_in_party"));
            return;
        }
        removeMember(player.f_8924_, party, player.m_20148_(),
                CalnotiaPartyChangedEvent.Change.LEFT, null);
    }

    /** The leader removes {@code targetId} from the party. */
    public static void kick(ServerPlayer leader, UUID targetId) {
        PartySavedData.Party party = requireLeaderParty(leader);
        if (party == null || targetId == null) {
            return;
        }
        // The leader cannot kick themselves and has to use leave or disband.
        if (targetId.equals(leader.m_20148_())) {
            error(leader, Component.m_237115_(KEY + "error.kick_self"));
            return;
        }
        if (!party.isMember(targetId)) {
            error(leader, Component.m_237110_(KEY + "error.not_member",
                    nameOf(leader.f_8924_, targetId)));
            return;
        }
        removeMember(leader.f_8924_, party, targetId,
                CalnotiaPartyChangedEvent.Change.KICKED, leader.m_7755_());
    }

    // --- Leadership / party state ---------------------------------------------

    /** The leader hands leadership to {@code targetId}. */
    public static void promote(ServerPlayer leader, UUID targetId) {
        PartySavedData.Party party = requireLeaderParty(leader);
        if (party == null || targetId == null) {
            return;
        }
        // Promoting oneself is silently ignored.
        if (targetId.equals(leader.m_20148_())) {
            return; // already the leader
        }
        if (!party.isMember(targetId)) {
            error(leader, Component.m_237110_(KEY + "error.not_member",
                    nameOf(leader.f_8924_, targetId)));
            return;
        }
        MinecraftServer server = leader.f_8924_;
        PartySavedData.get(server).setLeader(party, targetId);
        broadcast(server, party, null, Component.m_237110_(
                KEY + "leader.changed", nameOf(server, targetId)));
        // The event carries the new leader's id.
        post(server, party, targetId, CalnotiaPartyChangedEvent.Change.LEADER_CHANGED);
        syncParty(server, party, null);
    }

    /** The leader disbands the whole party. */
    public static void disband(ServerPlayer leader) {
        PartySavedData.Party party = requireLeaderParty(leader);
        if (party == null) {
            return;
        }
        disbandParty(leader.f_8924_, party);
    }

    /** The leader changes the loot mode; every member is notified. */
    public static void setLootMode(ServerPlayer leader, PartyLootMode mode) {
        PartySavedData.Party party = requireLeaderParty(leader);
        // Choosing the current mode again does nothing: no broadcast, no event and no sync.
        if (party == null || mode == null || mode == party.getLootMode()) {
            return;
        }
        MinecraftServer server = leader.f_8924_;
        PartySavedData.get(server).setLootMode(party, mode);
        broadcast(server, party, null, Component.m_237110_(
                KEY + "loot_mode.changed", Component.m_237115_(mode.getTranslationKey())));
        // The event carries the id of the leader who made the change.
        post(server, party, leader.m_20148_(),
                CalnotiaPartyChangedEvent.Change.LOOT_MODE_CHANGED);
        syncParty(server, party, null);
    }

    // --- Group chat ------------------------------------------------------------

    /** Broadcasts {@code message} to the sender's party and logs it server side. */
    public static void sendPartyChat(ServerPlayer sender, String message) {
        if (sender == null || message == null) {
            return;
        }
        // Whitespace-only messages are dropped silently, with no error and no log entry.
        String text = message.trim();
        if (text.isEmpty()) {
            return;
        }
        PartySavedData.Party party = PartySavedData.get(sender.f_8924_)
                .getPartyOf(sender.m_20148_());
        if (party == null) {
            error(sender, Component.m_237115_(KEY + "error.not_in_party"));
            return;
        }
        MutableComponent line = Component.m_237119_()
                .m_7220_(Component.m_237115_(KEY + "prefix")
                        .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237110_(KEY + "chat.format",
                        sender.m_7755_(), Component.m_237113_(text)
                                .m_130940_(ChatFormatting.WHITE))
                        .m_130940_(ChatFormatting.AQUA));
        // The sender is a member and receives their own line. Offline members get nothing, and no
        // message is queued for them.
        for (UUID memberId : party.getMemberIds()) {
            ServerPlayer member = sender.f_8924_.m_6846_().m_11259_(memberId);
            if (member != null) {
                member.m_213846_(line);
            }
        }
        CalnotiaRPGLevelingMod.LOGGER.info("[Groupe] {} : {}",
                sender.m_36316_().getName(), text);
    }

    // --- Queries ----------------------------------------------------------------

    /** The party of {@code playerId}, or {@code null} when they play solo. */
    public static PartySavedData.Party getPartyOf(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) {
            return null;
        }
        return PartySavedData.get(server).getPartyOf(playerId);
    }

    /** Resolves a member of {@code player}'s party by name, or {@code null}. */
    public static UUID findMemberByName(ServerPlayer player, String name) {
        // Names match case-insensitively after trimming. Offline members match by cached name or
        // by UUID text. The first match in member order wins.
        PartySavedData.Party party = getPartyOf(player.f_8924_, player.m_20148_());
        if (party == null || name == null) {
            return null;
        }
        for (UUID memberId : party.getMemberIds()) {
            if (nameOf(player.f_8924_, memberId).equalsIgnoreCase(name.trim())) {
                return memberId;
            }
        }
        return null;
    }

    /** Names of the party members other than {@code player}, in member order. */
    public static List<String> getOtherMemberNames(ServerPlayer player) {
        List<String> names = new ArrayList<>();
        PartySavedData.Party party = getPartyOf(player.f_8924_, player.m_20148_());
        if (party == null) {
            return names;
        }
        for (UUID memberId : party.getMemberIds()) {
            if (!memberId.equals(player.m_20148_())) {
                names.add(nameOf(player.f_8924_, memberId));
            }
        }
        return names;
    }

    /**
     * Online members of {@code player}'s party (the player included) in the
     * same dimension within the XP share radius of {@code center}. Offline
     * members are not included.
     */
    public static List<ServerPlayer> getMembersNear(ServerPlayer player, Entity center) {
        PartySavedData.Party party = PartySavedData.get(player.f_8924_)
                .getPartyOf(player.m_20148_());
        if (party == null || center == null) {
            // A solo player, or a missing center, yields a list containing just the player.
            return List.of(player);
        }
        double radius = PartyConfigLoader.getXpShareRadius();
        double radiusSq = radius * radius;
        List<ServerPlayer> near = new ArrayList<>(party.size());
        // The player is always included, whatever their distance or dimension relative to center.
        near.add(player);
        for (UUID memberId : party.getMemberIds()) {
            if (memberId.equals(player.m_20148_())) {
                continue;
            }
            ServerPlayer member = player.f_8924_.m_6846_().m_11259_(memberId);
            if (member != null && member.m_9236_() == center.m_9236_()
                    && !(member.m_20280_(center) > radiusSq)) {
                near.add(member);
            }
        }
        return near;
    }

    /**
     * {@code ownLevel} raised to the highest level among the player's online
     * partymates in the same dimension within the XP share radius. Returns
     * {@code ownLevel} unchanged for solo players.
     */
    public static int highestLevelNear(Player player, int ownLevel) {
        // A null server means no party data is reachable, so the level stays as given.
        if (player == null || player.m_20194_() == null) {
            return ownLevel;
        }
        PartySavedData.Party party = PartySavedData.get(player.m_20194_())
                .getPartyOf(player.m_20148_());
        if (party == null) {
            return ownLevel;
        }
        double radius = PartyConfigLoader.getXpShareRadius();
        double radiusSq = radius * radius;
        // The radius is measured from the player, not from a kill position. The result is never
        // below ownLevel.
        int best = ownLevel;
        for (UUID memberId : party.getMemberIds()) {
            if (memberId.equals(player.m_20148_())) {
                continue;
            }
            ServerPlayer member = player.m_20194_().m_6846_().m_11259_(memberId);
            if (member != null && member.m_9236_() == player.m_9236_()
                    && !(member.m_20280_(player) > radiusSq)) {
                best = Math.max(best, CalnotiaRPGAPI.getPlayerLevel(member));
            }
        }
        return best;
    }

    // --- Allied-damage immunity -------------------------------------------------

    /**
     * Whether {@code first} and {@code second} are allies: they resolve to the
     * same player, or the players they belong to are partymates. Projectiles
     * and companions count as their owner.
     */
    public static boolean areAllies(Entity first, Entity second) {
        // An entity is never its own ally, so a player hurting themselves keeps the damage. A
        // player's own projectile or companion still counts as allied with them through the owner
        // comparison below.
        if (first == null || second == null || first == second) {
            return false;
        }
        UUID firstSide = allegianceOwnerId(first);
        if (firstSide == null) {
            return false;
        }
        UUID secondSide = allegianceOwnerId(second);
        if (secondSide == null) {
            return false;
        }
        // The same owner covers a companion and its owner, two companions of one player, or a
        // projectile and its shooter's companion.
        if (firstSide.equals(secondSide)) {
            return true;
        }
        // Players are their own allegiance owner, so two partymates hit this directly.
        MinecraftServer server = first.m_20194_();
        if (server == null) {
            return false;
        }
        // Looking up only the first side's party is enough, because each player belongs to at most
        // one party.
        PartySavedData.Party party = PartySavedData
                .get(server).getPartyOf(firstSide);
        return party != null && party.isMember(secondSide);
    }

    /**
     * The player an entity effectively belongs to: itself for players; for a
     * projectile, whatever its owner belongs to; for a companion/summon, its
     * owner. {@code null} when it belongs to no player.
     */
    static UUID allegianceOwnerId(Entity entity) {
        // Only one level of projectile ownership is unwrapped. An owner that is itself a companion
        // then resolves through the companion lookup below.
        if (entity instanceof Projectile projectile) {
            entity = projectile.m_19749_();
        }
        if (entity == null) {
            return null;
        }
        if (entity instanceof Player player) {
            return player.m_20148_();
        }
        return MobKillGrantsPlayerXPHandler.findCompanionOwnerId(entity);
    }

    /**
     * Cancels damage dealt by an ally (or by their projectiles/summons) on the
     * server side. Damage without a causing entity and damage types in the
     * exempt tag are left untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttackSpareAllies(LivingAttackEvent event) {
        // Damage with no causing entity is never treated as allied.
        Entity attacker = event.getSource().m_7639_();
        if (attacker == null) {
            return;
        }
        LivingEntity target = event.getEntity();
        // Allegiance is only decided on the server.
        if (target.m_9236_().m_5776_()) {
            return;
        }
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        if (areAllies(attacker, target)) {
            // Highest priority means the cancellation happens before normal-priority handlers of
            // this event run.
            event.setCanceled(true);
        }
    }

    /**
     * Lets projectiles pass through allies instead of hitting them. Thrown
     * potions and projectiles tagged {@code aylelrpg_hits_allies} still hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpactPassThroughAllies(ProjectileImpactEvent event) {
        // Only entity hits are considered. Block impacts are never altered.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        Projectile projectile = event.getProjectile();
        if (projectile.m_9236_().m_5776_()) {
            return;
        }
        // Splash potions always land, so their area effect still reaches allies.
        if (projectile instanceof ThrownPotion) {
            return;
        }
        // Projectiles carrying this tag deliberately hit allies.
        if (projectile.m_19880_().contains("aylelrpg_hits_allies")) {
            return;
        }
        Entity shooter = projectile.m_19749_();
        // With no shooter, or when the projectile hits its own shooter, normal impact handling
        // applies.
        if (shooter == null || hit.m_82443_() == shooter) {
            return;
        }
        // The projectile passes through the shooter's allies and may still hit
        // something else further along its flight.
        if (areAllies(shooter, hit.m_82443_())) {
            // The impact on this entity is skipped rather than cancelled for the projectile, which
            // keeps flying.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    // --- Companion provider -------------------------------------------------------

    /**
     * Registers a provider of companion entities to show in the party HUD.
     * Providers return {@link CalnotiaRPGAPI.PartyCompanionInfo} entries or bare
     * {@link LivingEntity} values.
     */
    public static void addCompanionLister(Function<ServerPlayer, List<?>> lister) {
        if (lister != null) {
            // The copy-on-write list allows registration while a heartbeat is iterating the
            // providers.
            COMPANION_LISTERS.add(lister);
        }
    }

    /** Queries every registered provider and merges the raw results. */
    private static List<?> companionsOf(ServerPlayer player) {
        // The fast paths return the provider's list as is, and it may be null. The merged path
        // skips null lists instead.
        if (COMPANION_LISTERS.isEmpty()) {
            return List.of();
        }
        if (COMPANION_LISTERS.size() == 1) {
            return COMPANION_LISTERS.get(0).apply(player);
        }
        List<Object> all = new ArrayList<>();
        for (Function<ServerPlayer, List<?>> lister : COMPANION_LISTERS) {
            List<?> part = lister.apply(player);
            if (part != null) {
                all.addAll(part);
            }
        }
        return all;
    }

    /** Helper for callers to know which entities are tracked as companions. */
    public static List<LivingEntity> getCompanionEntities(ServerPlayer player) {
        List<?> raw = companionsOf(player);
        // A single provider may return null, so null and empty both mean no companions.
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<LivingEntity> out = new ArrayList<>(raw.size());
        for (Object entry : raw) {
            if (entry instanceof CalnotiaRPGAPI.PartyCompanionInfo info) {
                if (info.entity() != null) {
                    out.add(info.entity());
                }
            } else if (entry instanceof LivingEntity living) {
                out.add(living);
            }
        }
        return out;
    }

    // --- Event hooks ------------------------------------------------------------

    /** Periodic HUD heartbeat pushing live statuses to online partymates. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The interval must be positive, since a modulo by zero throws. Each player's tick counter
        // is independent, so heartbeats of different players are spread out.
        if (player.f_19797_ % PartyConfigLoader.getHudSyncIntervalTicks() != 0) {
            return;
        }
        PartySavedData.Party party = PartySavedData.get(player.f_8924_)
                .getPartyOf(player.m_20148_());
        if (party == null) {
            return;
        }
        sendMemberStatus(player, party, false);
    }

    /**
     * Sends {@code player}'s live status, including companions, to every online
     * partymate. A no-op when nothing changed since the last send (tracked per
     * player) unless {@code force} is set.
     */
    private static void sendMemberStatus(ServerPlayer player,
            PartySavedData.Party party, boolean force) {
        PacketServerToClientSyncPartyMemberStatus packet =
                PacketServerToClientSyncPartyMemberStatus.capture(player,
                        companionsOf(player));

        // A member's class or level changed: resync the whole roster, which
        // also pushes this member's status through the forced path.
        PartySavedData.KnownMemberInfo known = PartySavedData.get(player.f_8924_)
                .getKnownInfo(player.m_20148_());
        // A class or level that differs from the cached info triggers a full roster resync instead
        // of a status packet. syncParty records fresh info and then calls back here with force
        // set, which skips this check, so the call cannot recurse. It also means the next
        // heartbeat finds matching info and falls through to the hash check.
        if (!force && (known == null
                || known.level() != packet.level()
                || !packet.classId().equals(known.classId()))) {
            syncParty(player.f_8924_, party, null);
            return;
        }

        long hash = packet.contentHash();
        // The hash is stored even on a forced send, so the next heartbeat compares against what
        // was actually sent. The previous value is unboxed against the primitive hash, so this
        // compares values, not Long identity.
        Long previous = LAST_STATUS_HASH.put(player.m_20148_(), hash);
        if (!force && previous != null && previous == hash) {
            return;
        }
        for (UUID memberId : party.getMemberIds()) {
            if (memberId.equals(player.m_20148_())) {
                continue;
            }
            ServerPlayer member = player.f_8924_.m_6846_().m_11259_(memberId);
            if (member != null) {
                CalnotiaRPGNetworkChannel.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> member), packet);
            }
        }
    }

    /** Restores the party HUD for a freshly logged-in member. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PartySavedData.Party party = PartySavedData.get(player.f_8924_)
                .getPartyOf(player.m_20148_());
        if (party == null) {
            // A player without a party still gets an empty HUD packet, clearing anything the
            // client kept from before.
            sendTo(player, PacketServerToClientSyncParty.noParty(
                    PartyConfigLoader.getMaxMembers()));
        } else {
            syncParty(player.f_8924_, party, null);
        }
    }

    /** Drops session-only invitation state and refreshes the partymates' view. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only invitations received by this player are dropped. Invitations they sent stay in
        // other players' entries and can still be accepted until they expire.
        PENDING_INVITES.remove(player.m_20148_());
        LAST_STATUS_HASH.remove(player.m_20148_());
        PartySavedData.Party party = PartySavedData.get(player.f_8924_)
                .getPartyOf(player.m_20148_());
        if (party == null) {
            return;
        }
        // Snapshot the member's class/level at logout so the rest of the group
        // still sees it while they are away.
        recordMemberInfo(player);
        // The player is passed as leaving because they are still listed as online during the
        // logout event.
        syncParty(player.f_8924_, party, player.m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static and would otherwise outlive the server into the next one started
        // in the same process.
        PENDING_INVITES.clear();
        LAST_STATUS_HASH.clear();
    }

    // --- HUD sync helpers ----------------------------------------------------

    /**
     * Pushes the party composition to every online member. Offline members are
     * filled in from their last known info. {@code leavingPlayerId}, when set,
     * is treated as offline and receives nothing.
     */
    public static void syncParty(MinecraftServer server, PartySavedData.Party party,
                                 UUID leavingPlayerId) {
        PartySavedData data = PartySavedData.get(server);
        // Online members are re-recorded here. An offline member who was never recorded shows an
        // empty class and level 0.
        List<PacketServerToClientSyncParty.MemberEntry> entries = new ArrayList<>(party.size());

        for (UUID memberId : party.getMemberIds()) {
            // The leaving player is still in the member list during logout, so they are forced to
            // show as offline.
            ServerPlayer online = memberId.equals(leavingPlayerId) ? null
                    : server.m_6846_().m_11259_(memberId);
            if (online != null) {
                recordMemberInfo(online);
                String classId = CalnotiaRPGAPI.getActiveClassId(online);
                entries.add(new PacketServerToClientSyncParty.MemberEntry(memberId,
                        online.m_36316_().getName(), true,
                        classId == null ? "" : classId,
                        CalnotiaRPGAPI.getPlayerLevel(online)));
            } else {
                PartySavedData.KnownMemberInfo known = data.getKnownInfo(memberId);
                entries.add(new PacketServerToClientSyncParty.MemberEntry(memberId,
                        nameOf(server, memberId), false,
                        known == null ? "" : known.classId(),
                        known == null ? 0 : known.level()));
            }
        }

        PacketServerToClientSyncParty packet = new PacketServerToClientSyncParty(
                party.getLeaderId(), party.getLootMode(), entries,
                PartyConfigLoader.getMaxMembers());
        for (UUID memberId : party.getMemberIds()) {
            if (memberId.equals(leavingPlayerId)) {
                continue;
            }
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null) {
                sendTo(member, packet);
            }
        }

        // Push everyone's fresh status now rather than waiting for a heartbeat.
        for (UUID memberId : party.getMemberIds()) {
            if (memberId.equals(leavingPlayerId)) {
                continue;
            }
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null) {
                sendMemberStatus(member, party, true);
            }
        }
    }

    private static void sendTo(ServerPlayer player, PacketServerToClientSyncParty packet) {
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Caches {@code player}'s last-known level and class, so a member who later
     * goes offline is still shown in the party HUD.
     */
    private static void recordMemberInfo(ServerPlayer player) {
        PartySavedData.get(player.f_8924_).recordMemberInfo(player.m_20148_(),
                CalnotiaRPGAPI.getActiveClassId(player), CalnotiaRPGAPI.getPlayerLevel(player));
    }

    // --- Internals ---------------------------------------------------------------

    /**
     * Removes {@code removedId} from {@code party} (leave or kick), handles
     * leader succession and disbanding, and refreshes the partymates' HUDs.
     *
     * @param kickerName the kicker's name, or {@code null} for a voluntary leave
     */
    private static void removeMember(MinecraftServer server, PartySavedData.Party party,
                                     UUID removedId, CalnotiaPartyChangedEvent.Change change,
                                     Component kickerName) {
        PartySavedData data = PartySavedData.get(server);
        // Leadership must be read before the removal. Afterwards the removed player is no longer
        // in the party, and getLeaderId() is read below as the successor.
        boolean wasLeader = party.isLeader(removedId);
        Component removedName = Component.m_237113_(nameOf(server, removedId));

        data.removeMember(party, removedId);
        LAST_STATUS_HASH.remove(removedId);
        // The event is posted after the data change, so the refresh covers the remaining members.
        // The removed player is refreshed as the extra id because they are no longer in the member
        // list.
        post(server, party, removedId, change);

        // Notify the removed player and clear their HUD.
        ServerPlayer removed = server.m_6846_().m_11259_(removedId);
        if (removed != null) {
            info(removed, kickerName == null
                    ? Component.m_237115_(KEY + "left.self")
                    : Component.m_237110_(KEY + "kicked.self", kickerName));
            // The removed player gets their empty HUD here, even when the party disbands just
            // below. disbandParty only walks the remaining members, so they are not sent it twice.
            sendTo(removed, PacketServerToClientSyncParty.noParty(
                    PartyConfigLoader.getMaxMembers()));
        }

        // A party left with one member is disbanded. For example, when one of two members leaves,
        // the LEFT or KICKED event is followed by DISBANDED, and the other member gets the
        // disbanded message instead of a departure notice.
        if (party.size() <= 1) {
            disbandParty(server, party);
            return;
        }

        // Tell the remaining members about the departure and any new leader.
        broadcast(server, party, null, kickerName == null
                ? Component.m_237110_(KEY + "left.others", removedName)
                : Component.m_237110_(KEY + "kicked.others", removedName));
        if (wasLeader) {
            broadcast(server, party, null, Component.m_237110_(KEY + "leader.changed",
                    nameOf(server, party.getLeaderId())));
            post(server, party, party.getLeaderId(),
                    CalnotiaPartyChangedEvent.Change.LEADER_CHANGED);
        }
        syncParty(server, party, null);
    }

    /** Deletes {@code party} and notifies its last members. */
    private static void disbandParty(MinecraftServer server, PartySavedData.Party party) {
        // The member list is copied before the party is deleted, so the notifications and the
        // DISBANDED event still see who was in it.
        List<UUID> lastMembers = List.copyOf(party.getMemberIds());
        UUID partyId = party.getId();

        PartySavedData.get(server).disband(party);

        // Reset status tracking and refresh what the former members see.
        for (UUID memberId : lastMembers) {
            LAST_STATUS_HASH.remove(memberId);
        }
        refreshVisibleEntities(server, lastMembers, null);

        for (UUID memberId : lastMembers) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null) {
                info(member, Component.m_237115_(KEY + "disbanded"));
                sendTo(member, PacketServerToClientSyncParty.noParty(
                        PartyConfigLoader.getMaxMembers()));
            }
        }
        // This event is posted directly rather than through post(), because the party no longer
        // exists. It carries no player id and the copied member list.
        MinecraftForge.EVENT_BUS.post(new CalnotiaPartyChangedEvent(server, partyId, null,
                CalnotiaPartyChangedEvent.Change.DISBANDED, lastMembers));
    }

    /** Returns {@code player}'s party iff they are its leader, else messages them. */
    private static PartySavedData.Party requireLeaderParty(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        PartySavedData.Party party = PartySavedData.get(player.f_8924_)
                .getPartyOf(player.m_20148_());
        if (party == null) {
            error(player, Component.m_237115_(KEY + "error.not_in_party"));
            return null;
        }
        if (!party.isLeader(player.m_20148_())) {
            error(player, Component.m_237115_(KEY + "error.not_leader"));
            return null;
        }
        return party;
    }

    /**
     * Consumes a pending invitation from {@code inviterId} to {@code inviteeId}.
     *
     * @return {@code true} when the invitation existed and had not expired
     */
    private static boolean consumeInvite(MinecraftServer server, UUID inviteeId,
                                         UUID inviterId) {
        if (inviterId == null) {
            return false;
        }
        Map<UUID, Long> received = PENDING_INVITES.get(inviteeId);
        if (received == null) {
            return false;
        }
        Long expiry = received.remove(inviterId);
        // The per-invitee map is dropped once it is empty, so PENDING_INVITES holds no empty
        // entries.
        if (received.isEmpty()) {
            PENDING_INVITES.remove(inviteeId);
        }
        // An invitation that has expired is still removed, but it returns false. The bound is
        // inclusive. For example, an invite sent at tick 1000 with a timeout of 600 is accepted at
        // tick 1600 and refused at 1601.
        return expiry != null && server.m_129783_().m_46467_() <= expiry;
    }

    /** Builds the invitation message with inline accept/decline buttons. */
    private static Component buildInviteMessage(ServerPlayer inviter) {
        // The buttons run commands carrying the inviter's UUID, which accept and decline match
        // against the pending invitations.
        String inviterId = inviter.m_20148_().toString();
        Component accept = Component.m_237115_(KEY + "invite.accept_button")
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/groupe accepter " + inviterId))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237110_(KEY + "invite.accept_hover",
                                        inviter.m_7755_()))));
        Component decline = Component.m_237115_(KEY + "invite.decline_button")
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/groupe refuser " + inviterId))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237110_(KEY + "invite.decline_hover",
                                        inviter.m_7755_()))));
        return prefixed(Component.m_237110_(KEY + "invite.received",
                        inviter.m_7755_())
                .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" ")).m_7220_(accept)
                .m_7220_(Component.m_237113_(" ")).m_7220_(decline);
    }

    /** Sends {@code body} to every online party member except {@code excludedId}. */
    private static void broadcast(MinecraftServer server, PartySavedData.Party party,
                                  UUID excludedId, Component body) {
        for (UUID memberId : party.getMemberIds()) {
            if (memberId.equals(excludedId)) {
                continue;
            }
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null) {
                info(member, body);
            }
        }
    }

    /**
     * Posts {@link CalnotiaPartyChangedEvent}. Composition changes first refresh
     * the visible entities of every member and of the affected player.
     */
    private static void post(MinecraftServer server, PartySavedData.Party party,
                             UUID playerId, CalnotiaPartyChangedEvent.Change change) {
        // Only membership changes refresh entity visibility. LEADER_CHANGED and LOOT_MODE_CHANGED
        // leave membership as it was, and CREATED is always followed by a JOINED post that does
        // the refresh.
        if (change == CalnotiaPartyChangedEvent.Change.JOINED
                || change == CalnotiaPartyChangedEvent.Change.LEFT
                || change == CalnotiaPartyChangedEvent.Change.KICKED) {
            refreshVisibleEntities(server, party.getMemberIds(), playerId);
        }
        MinecraftForge.EVENT_BUS.post(new CalnotiaPartyChangedEvent(server, party.getId(),
                playerId, change, party.getMemberIds()));
    }

    private static void refreshVisibleEntities(MinecraftServer server,
                                               List<UUID> memberIds, UUID extraId) {
        for (UUID memberId : memberIds) {
            refreshVisibleEntities(server.m_6846_().m_11259_(memberId));
        }
        // The extra player is refreshed only if they are not already in the list, so nobody is
        // refreshed twice.
        if (extraId != null && !memberIds.contains(extraId)) {
            refreshVisibleEntities(server.m_6846_().m_11259_(extraId));
        }
    }

    private static void refreshVisibleEntities(ServerPlayer player) {
        if (player == null || player.m_213877_()) {
            return;
        }
        player.m_284548_().m_7726_().m_8385_(player);
    }

    /** Wraps a message in the party chat prefix without overriding its colour. */
    static MutableComponent prefixed(Component body) {
        return Component.m_237119_()
                .m_7220_(Component.m_237115_(KEY + "prefix")
                        .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(body);
    }

    private static void info(ServerPlayer player, Component body) {
        player.m_213846_(prefixed(body.m_6881_().m_130940_(ChatFormatting.YELLOW)));
    }

    private static void error(ServerPlayer player, Component body) {
        player.m_213846_(prefixed(body.m_6881_().m_130940_(ChatFormatting.RED)));
    }

    /** Name of {@code playerId}, live when online else cached, UUID last. */
    static String nameOf(MinecraftServer server, UUID playerId) {
        ServerPlayer online = server.m_6846_().m_11259_(playerId);
        if (online != null) {
            return online.m_36316_().getName();
        }
        String known = PlayerNameDirectoryData.get(server).getPlayerName(playerId);
        // The UUID text is the final fallback when no name is known.
        return known != null ? known : playerId.toString();
    }
}
