/*
 * Drives the Grimoire's class-card, stat-spend and respec requests through the client channel
 * against one running host and its shared player Dev. After each request the test checks the
 * server profile, the client HUD cache, the client player's own data and the inventory counts. The
 * assertions come straight after each send, so these tests rely on the host handling a packet
 * before sendToServer returns. start records the scroll count and strips any active class. restore
 * undoes a class left active and tops the scrolls back up to the recorded count.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestClassChange;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestStatSpend;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.progression.TestPlayers.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Grimoire's requests, sent by the client as "Dev": equip, change and remove a class card,
 * spend stat points, and the respec potion. Each test leaves Dev as it found it: no class, the
 * Adventurer card and the scrolls in the inventory.
 */
class ClassCardTest {
    /**
     * Reassigned by every start from TestHost.start; its player is the same Dev in every test.
     */
    private Launcher host;
    private ServerPlayer dev;
    /**
     * Scroll count when the test began, before any class change could use one; restore refills up
     * to it.
     */
    private int scrollsBefore;

    @BeforeEach
    void start() {
        host = TestHost.start();
        dev = host.player;
        // Counted before the unequip below, so the refill target is what Dev held on arrival,
        // whatever that request does to scrolls.
        scrollsBefore = dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get());
        if (data(dev).getActiveClassId() != null) {
            // Slot -1 asks for no card: the first test asserts the active class is null right
            // after sending it.
            send(new PacketClientToServerRequestClassChange(-1));
        }
        // Other tests share Dev: it holds at least the Adventurer card of its first login.
        if (dev.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get()) == 0) {
            // Only a missing card is replaced, and with a single one, so tests compare counts
            // relative to whatever Dev holds.
            dev.m_150109_().m_36054_(new ItemStack(ModItems.ADVENTURER_CARD.get()));
        }
    }

    @AfterEach
    void restore() {
        if (data(dev).getActiveClassId() != null) {
            // The reset command runs before the unequip request, and both run only when a class is
            // still active, so a test that ended with no class is not touched.
            host.command(dev, "CalnotiaRPG reset");
            send(new PacketClientToServerRequestClassChange(-1));
        }
        // Only a shortfall is made up: with 5 recorded and 3 left, missing is 2 and two scrolls
        // are added; a surplus is left in place.
        int missing = scrollsBefore - dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get());
        if (missing > 0) {
            dev.m_150109_().m_36054_(new ItemStack(ModItems.CLASS_CHANGE_SCROLL.get(), missing));
        }
    }

    private static void send(Object packet) {
        // Goes out the way the client sends it, so the server-side packet handler and its sync
        // back to the client are both exercised.
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(packet);
    }

    private int slotOf(Item item) {
        // Scans every slot and returns the first one holding the item; a missing item fails the
        // test at once rather than sending a bad slot.
        for (int i = 0; i < dev.m_150109_().m_6643_(); i++) {
            if (dev.m_150109_().m_8020_(i).m_41720_() == item) return i;
        }
        throw new AssertionError("no " + item + " in the inventory");
    }

    private void equip(Item card) {
        // The request carries an inventory slot index, not an item, so the card must already sit
        // in the inventory.
        send(new PacketClientToServerRequestClassChange(slotOf(card)));
    }

    @Test
    void cardsAreEquippedChangedAndRemovedAndTheClientCacheFollows() {
        // Read once and checked after each send, so the test relies on the same profile object
        // being updated in place.
        PlayerRPGData data = data(dev);
        int cards = dev.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get());
        // From no class: the card leaves the inventory, one fewer than before; scroll use is
        // checked only on the change that follows.
        equip(ModItems.ADVENTURER_CARD.get());
        assertEquals("adventurer", data.getActiveClassId());
        assertEquals(ModItems.ADVENTURER_CARD.get(), PlayerRPGClientDataCache.getEquippedCardStack().m_41720_());
        assertEquals(cards - 1, dev.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get()));

        dev.m_150109_().m_36054_(((ClassCardItem) ModItems.VOLEUR_CARD.get()).createCard(1));
        int scrolls = dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get());
        // Message index before the change, so only messages sent from here on are inspected.
        int from = dev.messages().size();
        equip(ModItems.VOLEUR_CARD.get());
        // The change message is shown as text, the card's name in it.
        assertEquals("Class changed to " + Component.m_237115_("aylelrpgleveling.card.voleur.name").getString()
                + ". Each class keeps its own level and stats.", dev.messages().get(from).getString());
        assertEquals("voleur", data.getActiveClassId());
        // A change from one class to another costs exactly one scroll, and the Adventurer card
        // comes back to the inventory (count back to cards).
        assertEquals(scrolls - 1, dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get()));
        assertEquals(cards, dev.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get()));
        assertEquals(ModItems.VOLEUR_CARD.get(), PlayerRPGClientDataCache.getEquippedCardStack().m_41720_());
        // The client player's own data holds the card too, so its stats carry the card's bonuses.
        PlayerRPGData client = data(host.client.f_91074_);
        assertEquals(ModItems.VOLEUR_CARD.get(), client.getEquippedCardStack().m_41720_());
        // Each major stat is compared; its name is the failure message, so a mismatch names the
        // stat that differs.
        for (MajorStatType stat : MajorStatType.values()) {
            assertEquals(data.getMajorStat(stat), client.getMajorStat(stat), stat.name());
        }

        // Switching back to Adventurer first puts the Voleur card into the inventory, where the
        // last line of the test removes it.
        equip(ModItems.ADVENTURER_CARD.get());
        send(new PacketClientToServerRequestClassChange(-1));
        assertNull(data.getActiveClassId());
        // Covers every message from the first change through the unequip, so none may show an
        // untranslated key.
        assertTrue(dev.messages().subList(from, dev.messages().size()).stream()
                .noneMatch(m -> m.getString().contains("aylelrpgleveling.")), "no raw key");
        assertTrue(PlayerRPGClientDataCache.getEquippedCardStack().m_41619_());
        assertTrue(data(host.client.f_91074_).getEquippedCardStack().m_41619_());
        // Unequipping returns the Adventurer card, bringing its count back to the starting value.
        assertEquals(cards, dev.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get()));
        // Removes the one Voleur card this test added, keeping Dev's inventory as it was.
        dev.m_150109_().m_7407_(slotOf(ModItems.VOLEUR_CARD.get()), 1);
    }

    @Test
    void aChangeWithoutAScrollIsRefused() {
        PlayerRPGData data = data(dev);
        equip(ModItems.ADVENTURER_CARD.get());
        int scrolls = dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get());
        // Removes up to 64 from the first scroll slot per pass and repeats, so scrolls spread over
        // several stacks are all cleared.
        while (dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get()) > 0) {
            dev.m_150109_().m_7407_(slotOf(ModItems.CLASS_CHANGE_SCROLL.get()), 64);
        }
        dev.m_150109_().m_36054_(((ClassCardItem) ModItems.VOLEUR_CARD.get()).createCard(1));
        int from = dev.messages().size();

        // With no scroll the change is refused: the class stays Adventurer, the Voleur card stays
        // in the inventory and exactly one message is sent.
        equip(ModItems.VOLEUR_CARD.get());

        assertEquals("adventurer", data.getActiveClassId());
        assertEquals(1, dev.m_150109_().m_18947_(ModItems.VOLEUR_CARD.get()));
        assertEquals(1, dev.messages().size() - from);
        dev.m_150109_().m_7407_(slotOf(ModItems.VOLEUR_CARD.get()), 1);
        // Returns the scrolls counted before they were removed; restore would also top them up,
        // but the count here is exact.
        dev.m_150109_().m_36054_(new ItemStack(ModItems.CLASS_CHANGE_SCROLL.get(), scrolls));
    }

    @Test
    void spendingAPointRaisesTheStatAndTheAttributesUntilNoneIsLeft() {
        PlayerRPGData data = data(dev);
        equip(ModItems.ADVENTURER_CARD.get());
        int points = data.getAvailableStatPoints();
        // Precondition: Dev must have unspent points with Adventurer equipped, or the spend below
        // proves nothing.
        assertTrue(points > 0);
        // Max health before the spend, so the attribute change from Vitalite can be seen.
        double maxHealth = dev.m_21233_();

        send(new PacketClientToServerRequestStatSpend(MajorStatType.VITALITE));

        assertEquals(1, data.getSpentStat(MajorStatType.VITALITE));
        // The spend is recorded twice, in the active totals and in the Adventurer class's own
        // totals.
        assertEquals(1, data.getClassSpentStat("adventurer", MajorStatType.VITALITE));
        assertEquals(points - 1, data.getAvailableStatPoints());
        assertTrue(dev.m_21233_() > maxHealth, "max health follows the stat");
        // The client player's copy follows the spend as well.
        assertEquals(1, data(host.client.f_91074_).getSpentStat(MajorStatType.VITALITE));

        // Spends every remaining point on Force: with points 5, one went to Vitalite and four go
        // here, leaving 0.
        for (int i = 1; i < points; i++) {
            send(new PacketClientToServerRequestStatSpend(MajorStatType.FORCE));
        }
        assertEquals(0, data.getAvailableStatPoints());
        // One spend too many is refused, so Force stays at points - 1.
        send(new PacketClientToServerRequestStatSpend(MajorStatType.FORCE));
        assertEquals(points - 1, data.getSpentStat(MajorStatType.FORCE));
    }

    @Test
    void theRespecPotionRefundsTheActiveClassesPointsAndIsUsedUp() {
        PlayerRPGData data = data(dev);
        equip(ModItems.ADVENTURER_CARD.get());
        int points = data.getAvailableStatPoints();
        // Two points spent on two stats, so available drops by 2 before the potion.
        send(new PacketClientToServerRequestStatSpend(MajorStatType.FORCE));
        send(new PacketClientToServerRequestStatSpend(MajorStatType.AGILITE));
        assertEquals(points - 2, data.getAvailableStatPoints());

        // Selected hotbar slot saved, to be put back once the potion is used up.
        int selected = dev.m_150109_().f_35977_;
        // Selecting an empty hotbar slot means placing the potion in the main hand overwrites
        // nothing.
        dev.m_150109_().f_35977_ = emptyHotbarSlot();
        ItemStack potion = new ItemStack(ModItems.RESPEC_POTION.get());
        dev.m_8061_(EquipmentSlot.MAINHAND, potion);
        // Starts using the potion as a right-click would; the refund comes when the use finishes
        // over the ticks below.
        potion.m_41720_().m_7203_(dev.m_9236_(), dev, InteractionHand.MAIN_HAND);
        // At most 40 ticks, ending early once the use stops; the check that follows fails the test
        // if it never stopped.
        for (int tick = 0; tick < 40 && dev.m_6117_(); tick++) {
            host.tick();
        }

        assertFalse(dev.m_6117_());
        assertEquals(0, data.getSpentStat(MajorStatType.FORCE));
        assertEquals(0, data.getClassSpentStat("adventurer", MajorStatType.AGILITE));
        // Both spent stats are refunded, bringing available back to the value before the two
        // spends.
        assertEquals(points, data.getAvailableStatPoints());
        // The potion is consumed, leaving the main hand empty.
        assertTrue(dev.m_21205_().m_41619_());
        dev.m_150109_().f_35977_ = selected;
    }

    private int emptyHotbarSlot() {
        // Only the nine hotbar slots are searched, first empty one wins.
        for (int i = 0; i < 9; i++) {
            if (dev.m_150109_().m_8020_(i).m_41619_()) return i;
        }
        throw new AssertionError("no free hotbar slot");
    }
}
