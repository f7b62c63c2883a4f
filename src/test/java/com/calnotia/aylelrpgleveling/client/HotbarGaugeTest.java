/*
 * Checks the count drawn left of the hotbar for the Archer's eye stacks and the Mage's arcane
 * charges, and its colour below and at the maximum. Cards reach the player through the
 * class-change packet sent from the client, and the checks right after each equip expect the
 * active class to be set with no extra tick. gauge renders a new frame on each call and filters
 * its text by value and position. Cleanup resets the class, strips both cards and adds back any
 * scrolls used, up to the count read at the start.
 */
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.classes.config.ArcherConfigLoader;
import com.calnotia.aylelrpgleveling.classes.config.MageConfigLoader;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestClassChange;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The hotbar-side gauge: the Archer's hunter's eye stacks and the Mage's arcane charges, as sent to Dev's client. */
class HotbarGaugeTest {

    /**
     * Returns null when the capability is absent; callers chain on the result directly.
     */
    private static PlayerRPGData data(ServerPlayer p) {
        return p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
    }

    /** Dev takes the card into a free slot and equips it through the Grimoire's class-change packet. */
    private static void equip(ServerPlayer dev, Item card) {
        ItemStack stack = ((ClassCardItem) card).createCard(1);
        // Steps down from slot 35 to the highest empty slot; e.g. with 35 and 34 filled, the card
        // goes into 33.
        int slot = 35;
        while (!dev.m_150109_().f_35974_.get(slot).m_41619_()) slot--;
        dev.m_150109_().f_35974_.set(slot, stack);
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestClassChange(slot));
    }

    /** The gauge's count as drawn left of the hotbar in a new frame, with its colour. */
    private static List<GuiGraphics.DrawnText> gauge(Launcher host, int count) {
        // hotbarLeft is half the scaled width minus 91; e.g. a scaled width of 427 gives 213 − 91
        // = 122, and only texts starting left of that are kept.
        int hotbarLeft = host.client.m_91268_().m_85445_() / 2 - 91;
        // Any visible text equal to the count's decimal string counts, so callers check the size
        // or take the first match.
        return host.renderFrame().texts().stream()
                .filter(t -> t.visible() && t.text().equals(String.valueOf(count)) && t.x() < hotbarLeft).toList();
    }

    @Test
    void theEyeStacksAndTheArcaneChargesShowLeftOfTheHotbar() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        // The starting scroll count lets the finally block add back only the scrolls the class
        // changes used.
        int scrolls = dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get());
        // The change from the Archer to the Mage costs the scroll given here.
        dev.m_150109_().m_36054_(new ItemStack(ModItems.CLASS_CHANGE_SCROLL.get()));
        // If a class is already active, a request with slot -1 goes out first, so the Archer check
        // below doesn't depend on what earlier tests left.
        if (data(dev).getActiveClassId() != null) {
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestClassChange(-1));
        }
        try {
            equip(dev, ModItems.ARCHER_CARD.get());
            assertEquals("archer", data(dev).getActiveClassId());
            // With max − 1 stacks the count is drawn in white, and one more stack reaches the
            // maximum and switches to orange; e.g. with a max of 5, 4 is drawn 0xFFFFFFFF and 5 is
            // drawn 0xFFFFA850.
            int max = ArcherConfigLoader.getEyeMaxStacks();
            CalnotiaRPGAPI.grantHunterEyeStacks(dev, max - 1);
            List<GuiGraphics.DrawnText> eye = gauge(host, max - 1);
            assertEquals(1, eye.size(), "the eye's stacks");
            assertEquals(0xFFFFFFFF, eye.get(0).color());
            CalnotiaRPGAPI.grantHunterEyeStacks(dev, 1);
            assertEquals(0xFFFFA850, gauge(host, max).get(0).color(), "full: orange");

            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestClassChange(-1));
            equip(dev, ModItems.MAGE_CARD.get());
            assertEquals("mage", data(dev).getActiveClassId());
            int charges = MageConfigLoader.getChargesMax();
            // Adding the configured maximum in one call fills the charges, so the drawn count
            // equals getChargesMax and must carry the full-charge colour.
            CalnotiaRPGAPI.addArcaneCharges(dev, charges);
            assertEquals(0xFFFF7AE0, gauge(host, charges).get(0).color(), "full charges: pink");
        } finally {
            // Runs even after a failed check; the reset command and the -1 request are sent only
            // while a class is still active.
            if (data(dev).getActiveClassId() != null) {
                host.command(dev, "CalnotiaRPG reset");
                CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestClassChange(-1));
            }
            // Every slot this loop visits that holds an Archer or Mage card is emptied, whichever
            // slot equip used.
            for (int i = 0; i < dev.m_150109_().m_6643_(); i++) {
                Item item = dev.m_150109_().m_8020_(i).m_41720_();
                if (item == ModItems.ARCHER_CARD.get() || item == ModItems.MAGE_CARD.get()) {
                    dev.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
                }
            }
            // e.g. starting with 2 scrolls and ending with 1 adds back 1; a surplus is left as it
            // is.
            int missing = scrolls - dev.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get());
            if (missing > 0) {
                dev.m_150109_().m_36054_(new ItemStack(ModItems.CLASS_CHANGE_SCROLL.get(), missing));
            }
        }
    }
}
