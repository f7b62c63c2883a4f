/*
 * Server-side handling of party loot. When a non-player mob killed by a party member dies, a
 * one-tick loot window records where and when, and items spawning near the mob in that same tick
 * are tagged for one nearby member, picked at random or round-robin. handOver then moves a tagged
 * item to that member when someone else picks it up. Items can also be reserved for one player
 * until a game time, which blocks pickup by anyone else. Boss loot becomes pending need/pass
 * rolls, resolved once every eligible member has answered, at the deadline, or at shutdown. Static
 * maps hold round-robin position, notice throttling and pending rolls, and are cleared when the
 * server stops.
 */
package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaPartyChangedEvent;
import com.calnotia.aylelrpgleveling.api.type.PartyLootMode;
import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PartyLootManager {

    /**
     * Prefix for the translation keys of chat messages.
     */
    private static final String KEY = "chat.aylelrpgleveling.party.loot.";

    /**
     * Keys in the item entity's persistent data: the player the item is reserved for, the game
     * time the reservation lapses, and the party member a kill drop is meant for.
     */
    public static final String RESERVED_FOR_TAG = "aylelrpg_loot_reserved_for";
    public static final String RESERVED_UNTIL_TAG = "aylelrpg_loot_reserved_until";
    public static final String DESTINED_FOR_TAG = "aylelrpg_party_loot_for";

    // Loot window opened on a party kill: items spawning near the mob in the same tick get a recipient.
    private static Level windowLevel;
    /**
     * The window fields are meaningful only while windowRecipients is non-null, and only for the
     * tick stored here.
     */
    private static long windowGameTime;
    private static double windowX, windowY, windowZ, windowRadiusSqr;
    private static PartySavedData.Party windowParty;
    private static PartyLootMode windowMode;
    private static List<UUID> windowRecipients;

    /**
     * Maps a party id to the last member who received an item in round-robin mode; the entry is
     * removed when the party disbands.
     */
    private static final Map<UUID, UUID> LAST_ROUND_ROBIN_RECIPIENT = new HashMap<>();

    /**
     * Maps a player to the earliest game time at which another "reserved" notice may be sent to
     * them.
     */
    private static final Map<UUID, Long> NEXT_RESERVED_NOTICE = new HashMap<>();

    /**
     * Pending boss rolls by id, kept in insertion order.
     */
    private static final Map<Integer, BossRoll> PENDING_ROLLS = new LinkedHashMap<>();

    /**
     * Roll ids grow by one per item and reset to 1 when the server stops.
     */
    private static int nextRollId = 1;

    private PartyLootManager() {}

    /**
     * Reserves the item until the current game time plus the configured reservation ticks;
     * reserving it again overwrites both tags and restarts the period.
     */
    public static void reserve(ItemEntity itemEntity, UUID playerId) {
        if (itemEntity == null || playerId == null) return;
        CompoundTag tag = itemEntity.getPersistentData();
        tag.m_128362_(RESERVED_FOR_TAG, playerId);
        tag.m_128356_(RESERVED_UNTIL_TAG,
                itemEntity.m_9236_().m_46467_() + PartyConfigLoader.getLootReservationTicks());
        itemEntity.m_266426_(playerId);
    }

    /**
     * A null item or player, or an unreserved item, counts as free to pick up. An expired
     * reservation is cleared lazily here, on the first pickup attempt at or after its deadline.
     */
    public static boolean canPickUp(ItemEntity itemEntity, Player player) {
        if (itemEntity == null || player == null) return true;
        CompoundTag tag = itemEntity.getPersistentData();
        if (!tag.m_128403_(RESERVED_FOR_TAG)) return true;
        // Worked example: an item reserved at tick 1000 with 600 reservation ticks stores 1600, so
        // from tick 1600 anyone may take it.
        if (itemEntity.m_9236_().m_46467_() >= tag.m_128454_(RESERVED_UNTIL_TAG)) {
            tag.m_128473_(RESERVED_FOR_TAG);
            tag.m_128473_(RESERVED_UNTIL_TAG);
            itemEntity.m_266426_(null);
            return true;
        }
        return tag.m_128342_(RESERVED_FOR_TAG).equals(player.m_20148_());
    }

    /**
     * HIGH priority runs before normal-priority pickup handlers, so a blocked pickup is cancelled
     * before they see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A pickup blocked by a reservation is cancelled, and the picker gets a throttled notice
        // naming the owner.
        if (!canPickUp(event.getItem(), player)) {
            event.setCanceled(true);
            noticeReserved(player, event.getItem());
            return;
        }

        // An item meant for another member is moved to that member and the pickup is cancelled;
        // otherwise the picker takes it normally.
        if (handOver(event.getItem(), player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true only when the whole stack went to the destined member and the entity was
     * removed. The tag is cleared before any check, so an item gets one hand-over attempt. If the
     * picker is the destined player, the two are not in one party, or the destined player is not
     * found, the item becomes ordinary loot.
     */
    public static boolean handOver(ItemEntity itemEntity, ServerPlayer picker) {
        if (itemEntity == null || picker == null || !itemEntity.m_6084_()) return false;
        CompoundTag tag = itemEntity.getPersistentData();
        if (!tag.m_128403_(DESTINED_FOR_TAG)) return false;
        UUID destinedId = tag.m_128342_(DESTINED_FOR_TAG);
        tag.m_128473_(DESTINED_FOR_TAG);

        if (destinedId.equals(picker.m_20148_())) return false;
        PartySavedData.Party party = PartyManager.getPartyOf(picker.f_8924_, picker.m_20148_());
        if (party == null || !party.isMember(destinedId)) return false;
        // A null lookup means the destined member is not on this server, so the picker keeps the
        // item.
        ServerPlayer destined = picker.f_8924_.m_6846_().m_11259_(destinedId);
        if (destined == null) return false;

        ItemStack stack = itemEntity.m_32055_();
        Component name = stack.m_41611_();
        // The count taken before insertion shows whether the inventory accepted anything; if it
        // accepted nothing, the picker gets the item.
        int before = stack.m_41613_();
        destined.m_150109_().m_36054_(stack);
        if (stack.m_41613_() == before) return false;

        destined.m_5661_(Component.m_237110_(KEY + "handed_over", name, picker.m_7755_())
                .m_130940_(ChatFormatting.GREEN), true);
        picker.m_5661_(Component.m_237110_(KEY + "handed_over_picker", name, destined.m_7755_())
                .m_130940_(ChatFormatting.GRAY), true);

        // With a partial insertion, the remainder is written back to the entity and the pickup
        // goes ahead for the picker. For example, 64 arrows with room for 40 leaves 24 for the
        // picker.
        if (!stack.m_41619_()) {
            itemEntity.m_32045_(stack);
            return false;
        }
        itemEntity.m_146870_();
        return true;
    }

    /**
     * Sends at most one notice per player per configured interval, naming the owner and the
     * seconds left.
     */
    private static void noticeReserved(ServerPlayer player, ItemEntity itemEntity) {
        long now = itemEntity.m_9236_().m_46467_();
        Long next = NEXT_RESERVED_NOTICE.get(player.m_20148_());
        if (next != null && now < next) return;
        NEXT_RESERVED_NOTICE.put(player.m_20148_(), now + PartyConfigLoader.getReservedNoticeIntervalTicks());

        CompoundTag tag = itemEntity.getPersistentData();
        UUID ownerId = tag.m_128342_(RESERVED_FOR_TAG);
        // Converts the remaining ticks to seconds, rounding up, with a minimum of 1: 21 ticks
        // gives (21+19)/20 = 2, and 0 ticks gives 1.
        long remaining = Math.max(1L,
                (tag.m_128454_(RESERVED_UNTIL_TAG) - now + 19L) / 20L);
        player.m_5661_(Component.m_237110_(KEY + "reserved_for",
                PartyManager.nameOf(player.f_8924_, ownerId), remaining)
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * Removes the player's throttle entry so the map does not keep players who have left.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT_RESERVED_NOTICE.remove(event.getEntity().m_20148_());
    }

    /**
     * Puts the stack into the inventory. Whatever does not fit is dropped at the player and
     * reserved for them, so others cannot take it during the reservation.
     */
    public static void giveReserved(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) return;
        ItemEntity dropped = player.m_36176_(stack, false);
        if (dropped != null) reserve(dropped, player.m_20148_());
    }

    /**
     * Runs at HIGHEST priority and first closes any previous window, so each death starts with no
     * window. A new window opens only when a party member is credited with a non-player kill on
     * the server, the party's mode is not free-for-all, and getMembersNear returns at least two
     * players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeathOpenLootWindow(LivingDeathEvent event) {
        closeWindow();

        LivingEntity mob = event.getEntity();
        if (mob instanceof Player || mob.m_9236_().m_5776_()) return;
        MinecraftServer server = mob.m_20194_();
        if (server == null) return;
        // The kill is credited to the player id derived from the damage source's entity; if there
        // is none, no window opens.
        UUID killerUuid = PartyManager.allegianceOwnerId(event.getSource().m_7639_());
        if (killerUuid == null) return;
        PartySavedData.Party party = PartyManager.getPartyOf(server, killerUuid);
        if (party == null || party.getLootMode() == PartyLootMode.FREE_FOR_ALL) return;
        ServerPlayer killer = server.m_6846_().m_11259_(killerUuid);
        if (killer == null) return;
        List<ServerPlayer> near = PartyManager.getMembersNear(killer, mob);
        if (near.size() < 2) return;

        List<UUID> recipients = new ArrayList<>(near.size());
        for (ServerPlayer p : near) recipients.add(p.m_20148_());
        // The capture radius grows with mob size. A mob 0.6 wide and 1.95 tall gives a reach of
        // 3.95, so windowRadiusSqr is about 15.6.
        double reach = 2.0 + Math.max(mob.m_20205_(), mob.m_20206_());

        windowLevel = mob.m_9236_();
        windowGameTime = mob.m_9236_().m_46467_();
        windowX = mob.m_20185_();
        windowY = mob.m_20186_();
        windowZ = mob.m_20189_();
        windowRadiusSqr = reach * reach;
        windowParty = party;
        windowMode = party.getLootMode();
        windowRecipients = recipients;
    }

    /**
     * Only items that join the window's level in the window's tick, are not loaded from disk, and
     * lie within the radius get a destined recipient.
     */
    @SubscribeEvent
    public static void onItemJoinLevel(EntityJoinLevelEvent event) {
        if (windowRecipients == null) return;
        if (!(event.getEntity() instanceof ItemEntity itemEntity)) return;
        if (event.getLevel().m_5776_()) return;
        if (itemEntity.m_9236_() != windowLevel) return;
        // The first item to join that level on a later tick closes the window, so tagging never
        // spills into later drops. Items in other levels leave the window untouched.
        if (itemEntity.m_9236_().m_46467_() != windowGameTime) {
            closeWindow();
            return;
        }
        // Items loaded from disk are not kill drops, even in the same tick.
        if (event.loadedFromDisk()) return;
        if (itemEntity.m_20275_(windowX, windowY, windowZ) > windowRadiusSqr) return;

        itemEntity.getPersistentData().m_128362_(DESTINED_FOR_TAG, nextRecipient());
    }

    /**
     * Random mode picks uniformly among the nearby recipients. Round-robin walks the party's full
     * member order, starting after the last recipient and skipping members who were not near. For
     * example, with order [A,B,C,D], last recipient B and recipients {A,D}, step 1 reaches C, who
     * is skipped, and step 2 reaches D, who is chosen and recorded.
     */
    private static UUID nextRecipient() {
        List<UUID> recipients = windowRecipients;
        if (windowMode != PartyLootMode.ROUND_ROBIN) {
            return recipients.get(ThreadLocalRandom.current().nextInt(recipients.size()));
        }
        List<UUID> order = windowParty.getMemberIds();
        UUID last = LAST_ROUND_ROBIN_RECIPIENT.get(windowParty.getId());
        // If the last recipient is no longer in the order, indexOf gives -1, so the walk starts at
        // the first member.
        int start = last == null ? -1 : order.indexOf(last);
        for (int step = 1; step <= order.size(); step++) {
            UUID candidate = order.get(Math.floorMod(start + step, order.size()));
            if (recipients.contains(candidate)) {
                LAST_ROUND_ROBIN_RECIPIENT.put(windowParty.getId(), candidate);
                return candidate;
            }
        }
        // Reached only when no member in the party order is among the recipients.
        return recipients.get(0);
    }

    /**
     * A null windowRecipients is the flag onItemJoinLevel checks. The coordinate and time fields
     * are left stale because they are read only while a window is open.
     */
    private static void closeWindow() {
        windowLevel = null;
        windowParty = null;
        windowMode = null;
        windowRecipients = null;
    }

    /**
     * One boss item awaiting need/pass answers. Only eligible members may answer, while the
     * watchers (eligible members plus participants) hear who won. All rolls from one kill share
     * the same eligible list, watcher set and deadline.
     */
    private static final class BossRoll {
        final int id;
        final ItemStack stack;
        final Component itemName;
        final Component bossName;
        final List<UUID> eligible;
        final Set<UUID> watchers;
        final Map<UUID, Boolean> needByMember = new HashMap<>();
        /**
         * Compared in onServerTick against the same server game time used when the deadline was
         * computed.
         */
        final long deadlineGameTime;

        /**
         * The dimension and position are used to drop the item at the boss when no eligible member
         * is online at resolution.
         */
        final ResourceKey<Level> dimension;
        final Vec3 position;

        BossRoll(int id, ItemStack stack, Component bossName, List<UUID> eligible,
                 Set<UUID> watchers, long deadlineGameTime,
                 ResourceKey<Level> dimension, Vec3 position) {
            this.id = id;
            this.stack = stack;
            this.itemName = stack.m_41611_();
            this.bossName = bossName;
            this.eligible = eligible;
            this.watchers = watchers;
            this.deadlineGameTime = deadlineGameTime;
            this.dimension = dimension;
            this.position = position;
        }
    }

    /**
     * Returns false and does nothing when the top damager has no party or fewer than two members
     * are near, leaving the loot to the caller. Otherwise each stack gets its own roll, and the
     * nearby members receive a clickable need/pass message for it.
     */
    public static boolean startBossRolls(ServerPlayer topDamager, LivingEntity boss,
                                         List<ItemStack> loot, List<ServerPlayer> participants) {
        MinecraftServer server = topDamager.f_8924_;
        PartySavedData.Party party = PartyManager.getPartyOf(server, topDamager.m_20148_());
        if (party == null) return false;
        List<ServerPlayer> near = PartyManager.getMembersNear(topDamager, boss);
        if (near.size() < 2) return false;

        List<UUID> eligible = new ArrayList<>(near.size());
        for (ServerPlayer p : near) eligible.add(p.m_20148_());
        Set<UUID> watchers = new LinkedHashSet<>(eligible);
        for (ServerPlayer p : participants) watchers.add(p.m_20148_());

        int seconds = PartyConfigLoader.getBossRollSeconds();
        // For example, 30 configured seconds at game time 12000 gives a deadline of 12600.
        long deadline = server.m_129783_().m_46467_() + seconds * 20L;

        for (ItemStack stack : loot) {
            BossRoll roll = new BossRoll(nextRollId++, stack, boss.m_5446_(),
                    eligible, watchers, deadline, boss.m_9236_().m_46472_(), boss.m_20182_());
            PENDING_ROLLS.put(roll.id, roll);
            Component message = buildRollMessage(roll, seconds);
            for (ServerPlayer p : near) p.m_213846_(message);
        }
        return true;
    }

    /**
     * Rejects unknown or already resolved roll ids and players who are not eligible. Only a
     * player's first answer counts. Once every eligible member has answered, the roll resolves at
     * once instead of waiting for the deadline.
     */
    public static void answer(ServerPlayer player, int rollId, boolean need) {
        if (player == null) return;
        BossRoll roll = PENDING_ROLLS.get(rollId);
        if (roll == null || !roll.eligible.contains(player.m_20148_())) {
            error(player, Component.m_237115_(KEY + "roll.unavailable"));
            return;
        }
        if (roll.needByMember.containsKey(player.m_20148_())) {
            error(player, Component.m_237115_(KEY + "roll.already"));
            return;
        }
        roll.needByMember.put(player.m_20148_(), need);
        tell(player.f_8924_, roll.eligible, Component.m_237110_(KEY + (need ? "roll.chose_need" : "roll.chose_pass"),
                player.m_7755_(), roll.itemName));

        if (roll.needByMember.size() >= roll.eligible.size()) {
            resolve(player.f_8924_, roll);
        }
    }

    /**
     * Checks only every 20th server tick, so a roll may resolve up to 19 ticks after its deadline.
     * Due rolls are collected first because resolve removes entries from PENDING_ROLLS during the
     * loop.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_ROLLS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null || (server.m_129921_() % 20) != 0) return;

        long now = server.m_129783_().m_46467_();
        List<BossRoll> due = null;
        for (BossRoll roll : PENDING_ROLLS.values()) {
            if (now >= roll.deadlineGameTime) {
                if (due == null) due = new ArrayList<>();
                due.add(roll);
            }
        }
        if (due == null) return;
        for (BossRoll roll : due) resolve(server, roll);
    }

    /**
     * Resolves every pending roll at shutdown so its item is awarded or dropped. It iterates over
     * a copy because resolve removes entries from the map.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (BossRoll roll : new ArrayList<>(PENDING_ROLLS.values())) {
            resolve(event.getServer(), roll);
        }
    }

    /**
     * Resets all static state so that state from one server does not carry into the next.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_ROLLS.clear();
        LAST_ROUND_ROBIN_RECIPIENT.clear();
        NEXT_RESERVED_NOTICE.clear();
        nextRollId = 1;
        closeWindow();
    }

    @SubscribeEvent
    public static void onPartyChanged(CalnotiaPartyChangedEvent event) {
        if (event.getChange() == CalnotiaPartyChangedEvent.Change.DISBANDED) {
            LAST_ROUND_ROBIN_RECIPIENT.remove(event.getPartyId());
        }
    }

    /**
     * Removing the roll first makes a second resolve of the same roll do nothing. Each online
     * member who chose need rolls 1 to 100, and the highest roll wins. If nobody chose need, a
     * random online eligible member wins. If none is online, the item drops at the boss. Members
     * who never answered count as passing.
     */
    private static void resolve(MinecraftServer server, BossRoll roll) {
        if (PENDING_ROLLS.remove(roll.id) == null) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();

        List<ServerPlayer> online = new ArrayList<>(roll.eligible.size());
        List<ServerPlayer> needers = new ArrayList<>(roll.eligible.size());
        for (UUID memberId : roll.eligible) {
            ServerPlayer p = server.m_6846_().m_11259_(memberId);
            if (p == null) continue;
            online.add(p);
            if (Boolean.TRUE.equals(roll.needByMember.get(memberId))) needers.add(p);
        }

        ServerPlayer winner = null;
        if (!needers.isEmpty()) {
            int best = -1;
            List<ServerPlayer> tied = new ArrayList<>();
            for (ServerPlayer p : needers) {
                // Worked example: rolls of 87, 92 and 92 leave the two 92s tied, and one of them
                // is chosen at random.
                int dice = 1 + random.nextInt(100);
                tell(server, roll.eligible, Component.m_237110_(KEY + "roll.result",
                        p.m_7755_(), dice, roll.itemName));
                if (dice > best) {
                    best = dice;
                    tied.clear();
                    tied.add(p);
                } else if (dice == best) {
                    tied.add(p);
                }
            }
            winner = tied.get(random.nextInt(tied.size()));
        } else if (!online.isEmpty()) {
            winner = online.get(random.nextInt(online.size()));
            tell(server, roll.eligible, Component.m_237110_(KEY + "roll.all_passed",
                    roll.itemName, winner.m_7755_()));
        }

        // With no winner, the stack is spawned at the stored position; if the level cannot be
        // found, nothing is spawned.
        if (winner == null) {
            ServerLevel level = server.m_129880_(roll.dimension);
            if (level != null) {
                level.m_7967_(new ItemEntity(level, roll.position.f_82479_,
                        roll.position.f_82480_, roll.position.f_82481_, roll.stack));
            }
            return;
        }

        Component won = Component.m_237110_("message.aylelrpgleveling.boss_loot.won",
                winner.m_5446_(), roll.bossName, roll.itemName)
                .m_130940_(ChatFormatting.GOLD);
        // The winner's leftover items are dropped and reserved for them through giveReserved.
        giveReserved(winner, roll.stack);
        for (UUID id : roll.watchers) {
            ServerPlayer watcher = server.m_6846_().m_11259_(id);
            if (watcher != null) watcher.m_213846_(won);
        }
    }

    /**
     * Each button runs a chat command that carries the roll id, so a click refers to this
     * particular item.
     */
    private static Component buildRollMessage(BossRoll roll, int seconds) {
        Component need = Component.m_237115_(KEY + "roll.need_button").m_130948_(Style.f_131099_
                .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/groupe besoin " + roll.id))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_(KEY + "roll.need_hover"))));
        Component pass = Component.m_237115_(KEY + "roll.pass_button").m_130948_(Style.f_131099_
                .m_131140_(ChatFormatting.GRAY).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/groupe passer " + roll.id))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_(KEY + "roll.pass_hover"))));

        return PartyManager.prefixed(Component.m_237110_(KEY + "roll.start",
                        roll.bossName, roll.itemName, seconds).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" ")).m_7220_(need)
                .m_7220_(Component.m_237113_(" ")).m_7220_(pass);
    }

    /**
     * Sends the message only to the listed players who are currently online; absent ones are
     * skipped.
     */
    private static void tell(MinecraftServer server, List<UUID> memberIds, Component body) {
        Component message = PartyManager.prefixed(body.m_6881_().m_130940_(ChatFormatting.YELLOW));
        for (UUID id : memberIds) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) p.m_213846_(message);
        }
    }

    /**
     * Sends a red, prefixed message to the one player.
     */
    private static void error(ServerPlayer player, Component body) {
        player.m_213846_(PartyManager.prefixed(body.m_6881_().m_130940_(ChatFormatting.RED)));
    }
}
