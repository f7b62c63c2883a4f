package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.IPlayerItemSource;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.classes.fusion.ClassCardFusionManager;
import com.calnotia.aylelrpgleveling.classes.fusion.ClassCardFusionResult;
import com.calnotia.aylelrpgleveling.config.ClassMasterConfigLoader;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.menu.ClassMasterFusionMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Requests the fusion of two class cards, each identified by an item source id and a slot.
 * The fusion is validated and executed entirely server-side.
 */
public class PacketClientToServerRequestFusion {

    /**
     * Item source filter id used for class card snapshots.
     */
    public static final String CLASS_CARD_SOURCE_FILTER_ID = "aylelrpgleveling:class_cards";

    /**
     * Upper bound for any source id a packet may carry.
     */
    private static final int MAX_SOURCE_ID_LENGTH = 128;

    /**
     * Consecutive failed fusions per player, reset by a success; selects the repeated-failure
     * reaction line.
     */
    private static final Map<UUID, Integer> FAILURES_IN_A_ROW = new HashMap<>();

    private final String sourceA;
    private final int slotA;
    private final String sourceB;
    private final int slotB;

    public PacketClientToServerRequestFusion(String sourceA, int slotA, String sourceB, int slotB) {
        // Null ids become "" so encode and equals work. "" resolves only if a source has that
        // exact id.
        this.sourceA = sourceA == null ? "" : sourceA;
        this.slotA = slotA;
        this.sourceB = sourceB == null ? "" : sourceB;
        this.slotB = slotB;
    }

    /**
     * Encode the message in the packet buffer.
     */
    public static void encode(PacketClientToServerRequestFusion packet, FriendlyByteBuf buf) {
        // decode must read the fields in this order with the same 128-character bound.
        buf.m_130072_(packet.sourceA, MAX_SOURCE_ID_LENGTH);
        buf.writeInt(packet.slotA);
        buf.m_130072_(packet.sourceB, MAX_SOURCE_ID_LENGTH);
        buf.writeInt(packet.slotB);
    }

    /**
     * Convert the packet buffer to an instance of the PacketClientToServerRequestFusion class
     */
    public static PacketClientToServerRequestFusion decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestFusion(
                buf.m_130136_(MAX_SOURCE_ID_LENGTH),
                buf.readInt(),
                buf.m_130136_(MAX_SOURCE_ID_LENGTH),
                buf.readInt());
    }

    /**
     * Executes the requested fusion on the server. The sources are re-resolved from the player's
     * own item sources (see {@link #sourceIn}), and the fusion only runs when:
     * <ul>
     *   <li>the sender currently has the fusion menu open,</li>
     *   <li>both source ids belong to this player,</li>
     *   <li>{@link ClassCardFusionManager#canFuse} accepts the two stacks,</li>
     *   <li>a stack used for both sides holds at least two cards.</li>
     * </ul>
     * On success the consumed cards are replaced by the result or the result is given to the player;
     * on failure one card of slot A is lost.
     */
    public static void handle(PacketClientToServerRequestFusion packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            AbstractContainerMenu openMenu = player.f_36096_;
            // Requests without the fusion menu open are dropped with no message and no resync.
            if (!(openMenu instanceof ClassMasterFusionMenu)) {
                return;
            }
            ClassMasterFusionMenu menu = (ClassMasterFusionMenu) openMenu;

            // Two sides count as the same slot only when both the slot and the source id match.
            boolean sameSlot = packet.slotA == packet.slotB && packet.sourceA.equals(packet.sourceB);
            // Sources are resolved from the sender on each request, so an id the player doesn't
            // have yields null and is rejected.
            List<IPlayerItemSource> sources = CalnotiaRPGAPI.getPlayerItemSources(player, true);
            IPlayerItemSource sourceA = sourceIn(sources, packet.sourceA);
            IPlayerItemSource sourceB = sourceIn(sources, packet.sourceB);
            if (sourceA == null || sourceB == null) {
                // A fresh snapshot is sent after a rejection so the client replaces its stale card
                // view.
                player.m_213846_(Component.m_237115_("chat.aylelrpgleveling.fusion.invalid"));
                sendFreshCards(player);
                return;
            }
            ItemStack a = sourceA.getItem(packet.slotA);
            ItemStack b = sourceB.getItem(packet.slotB);
            // When both sides point at one slot, that stack needs two cards. A count of 1 would
            // fuse a card with itself.
            if (!ClassCardFusionManager.canFuse(a, b) || (sameSlot && a.m_41613_() < 2)) {
                player.m_213846_(Component.m_237115_("chat.aylelrpgleveling.fusion.invalid"));
                sendFreshCards(player);
                return;
            }

            // Single-card copies of both stacks are fused.
            ItemStack cardA = a.m_255036_(1);
            ItemStack cardB = b.m_255036_(1);
            // Both cards come from slot A when both sides point at the same slot.
            int consumedFromA = sameSlot ? 2 : 1;

            ClassCardFusionResult result = ClassCardFusionManager.attemptFusion(cardA, cardB);
            if (result.isSuccess()) {
                // The result replaces slot A in place only when the fusion empties it exactly.
                // Example: a same-slot stack of 3 consumes 2, leaves 1, and the result goes to the
                // inventory instead.
                boolean replaced = a.m_41613_() == consumedFromA
                        && sourceA.setItem(packet.slotA, result.getResultCard());
                if (!replaced) {
                    sourceA.removeItem(packet.slotA, consumedFromA);
                    // When the result does not fit in the inventory, it is dropped by the player.
                    if (!player.m_150109_().m_36054_(result.getResultCard())) {
                        player.m_36176_(result.getResultCard(), false);
                    }
                }
                // Slot B only loses a card when it is a different slot.
                if (!sameSlot) {
                    sourceB.removeItem(packet.slotB, 1);
                }
                // The new tier is the consumed card's level plus one. Example: level 2 cards give
                // tier 3.
                int newTier = ClassCardItem.getCardLevel(cardA) + 1;
                player.m_213846_(Component.m_237110_("chat.aylelrpgleveling.fusion.success",
                        String.valueOf(newTier)));
                ClassCardFusionManager.recordForgedCard(player, cardA, newTier);
            } else {
                // Slot B is never touched on failure. With a same-slot request only one of the two
                // cards is lost.
                sourceA.removeItem(packet.slotA, 1);  // Only one card of slot A is lost on failure.
                // A failure chance of 0 to 1 becomes a whole percent. Example: 0.347 gives 35.
                int failPercent = (int) Math.round(result.getFailureChance() * 100D);
                player.m_213846_(Component.m_237110_("chat.aylelrpgleveling.fusion.failure",
                        String.valueOf(failPercent)));
            }
            // Runs for both outcomes, so a failed attempt also plays the animation and earns
            // notoriety.
            celebrateAndRewardNotoriety(player, menu, cardA, result);
            sayFusionReaction(player, menu, result);

            // Resync the player's inventory to the client.
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(
                        -2, 0, i, player.m_150109_().m_8020_(i)));
            }
            // Sent last, so the snapshot reflects every change made above.
            sendFreshCards(player);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Re-sends a fresh snapshot of the class-card source so the client tracks the result.
     */
    private static void sendFreshCards(ServerPlayer player) {
        CalnotiaRPGAPI.sendPlayerItemSourceSnapshot(player, CLASS_CARD_SOURCE_FILTER_ID);
    }

    /**
     * The source with the given id, or {@code null} when the player has no such source.
     */
    private static IPlayerItemSource sourceIn(List<IPlayerItemSource> sources, String sourceId) {
        for (IPlayerItemSource source : sources) {
            // Ids are compared exactly, and the first matching source wins.
            if (source.getId().equals(sourceId)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Sends the class master's post-fusion reaction line with its name.
     */
    private static void sayFusionReaction(ServerPlayer player, ClassMasterFusionMenu menu,
                                          ClassCardFusionResult result) {
        String group;
        if (result.isSuccess()) {
            // A success clears the failure streak.
            FAILURES_IN_A_ROW.remove(player.m_20148_());
            // Rarities at or above LEGENDAIRE in enum order use the legendary line. A null rarity
            // counts as a plain success.
            boolean legendary = result.getRarity() != null
                    && result.getRarity().ordinal() >= TooltipStyle.Rarity.LEGENDAIRE.ordinal();
            group = legendary ? "success_legendary" : "success";
        } else {
            // The streak starts at 1. Example: with a threshold of 3, the third failure in a row
            // and every one after it use the repeated line until a success.
            int fails = FAILURES_IN_A_ROW.merge(player.m_20148_(), 1, Integer::sum);
            group = fails >= ClassMasterConfigLoader.getRepeatedFailures() ? "failure_repeated" : "failure";
        }
        // A null or blank NPC name falls back to the translated default name.
        String name = menu.getNpcName() != null && !menu.getNpcName().isBlank()
                ? menu.getNpcName()
                : Component.m_237115_("npc.class_master.default_name").getString();
        player.m_213846_(Component.m_237110_("chat.aylelrpgleveling.class_master.says",
                Component.m_237113_(name).m_130940_(ChatFormatting.GOLD),
                Component.m_237115_("chat.aylelrpgleveling.class_master.reaction." + group)
                        .m_130940_(ChatFormatting.ITALIC)));
    }

    /**
     * Plays the fusion animation on the class master entity, if it is loaded, and grants the player
     * class master notoriety for the attempt, announcing a level-up.
     */
    private static void celebrateAndRewardNotoriety(ServerPlayer player, ClassMasterFusionMenu menu,
                                                    ItemStack cardA, ClassCardFusionResult result) {
        // A stack that is not a class card gets neither the animation nor notoriety.
        if (!(cardA.m_41720_() instanceof ClassCardItem cardItem)) {
            return;
        }
        boolean success = result.isSuccess();
        // The NPC is looked up only in the player's current level. If it isn't found there, the
        // animation is skipped but points are still granted.
        if (menu.getNpcUuid() != null
                && player.m_284548_().m_8791_(menu.getNpcUuid()) instanceof ClassMasterEntity npc) {
            npc.playFusion(ClassMasterConfigLoader.getFusionKind(cardItem.getCardId()), success, cardA);
        }
        // Tier the fusion attempted to reach.
        int attemptedTier = ClassCardItem.getCardLevel(cardA) + 1;
        // The rarity is passed by enum name, or as null when the result has none.
        String rarity = result.getRarity() != null ? result.getRarity().name() : null;
        long points = CalnotiaRPGAPI.notorietyPointsForFusion("class_master", rarity, attemptedTier, success);
        // The level is read before points are added so that a level-up can be detected and
        // announced.
        int levelBefore = CalnotiaRPGAPI.getNpcNotoriety(player, "class_master").level();
        int levelAfter = CalnotiaRPGAPI.addNpcNotorietyPoints(player, "class_master", points).level();
        if (levelAfter > levelBefore) {
            player.m_213846_(Component.m_237110_(
                    "chat.aylelrpgleveling.class_master.notoriety_level", levelAfter)
                    .m_130940_(ChatFormatting.GOLD));
        }
    }
}
