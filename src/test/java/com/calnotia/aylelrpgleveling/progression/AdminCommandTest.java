/*
 * Runs /CalnotiaRPG admin subcommands for a logged-in player and checks their effect on the
 * player's RPG data, inventory and the world feat rankings. Players come from TestPlayers and are
 * logged out after each test. Return values carry the outcome: 1 on success, 0 when an argument
 * such as a rarity, an already initialised item or an unknown feat is refused, and -1 when the
 * sender lacks op level two, with nothing changed.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.type.MobRarity;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.item.rpg.RPGItemNBTHelper;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.progression.TestPlayers.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /CalnotiaRPG typed at the console (mobinfo: StartTest; site export: SiteExportTest; addxp: ClassXpTest). */
class AdminCommandTest {
    @AfterEach
    void logout() {
        // Logs out every TestPlayers login so no test starts with players left from the previous
        // one.
        TestPlayers.logoutAll();
    }

    @Test
    void setlevelAndResetRewriteTheProfile() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgAdmin");
        PlayerRPGData data = data(player);
        int from = player.messages().size();

        assertEquals(1, host.command(player, "CalnotiaRPG setlevel 12"));
        assertEquals(12, data.getLevel());
        // setlevel confirms with a literal French line naming the player and the new level.
        assertTrue(TestHost.messagesSince(player, from).contains("[CalnotiaRPG] ProgAdmin → Niveau 12"));

        // Mana is emptied first, so the check below shows reset refilling it as well as clearing
        // level and XP.
        data.setCurrentMana(0.0F);
        assertEquals(1, host.command(player, "CalnotiaRPG reset ProgAdmin"));
        assertEquals(1, data.getLevel());
        assertEquals(0L, data.getCurrentXP());
        assertTrue(data.getCurrentMana() > 0);
    }

    @Test
    void skillslotWritesAndClearsASlot() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgSlots");
        // The quoted skill id is written to slot 2; clear empties the slot, read back as null.
        host.command(player, "CalnotiaRPG skillslot 2 \"some_skill\"");
        assertEquals("some_skill", data(player).getSkillSlot(2));
        host.command(player, "CalnotiaRPG skillslot 2 clear");
        assertNull(data(player).getSkillSlot(2));
    }

    @Test
    void giveitemRollsAnItemAtTheRarityAndInititemInitialisesTheHeldOneOnce() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgItems");
        // Counting the swords first lets the check allow for any the player already holds.
        int before = player.m_150109_().m_18947_(ModItems.WOOD_SWORD_RPG.get());

        assertEquals(1, host.command(player, "CalnotiaRPG giveitem aylelrpgleveling:wood_sword_rpg rare"));
        assertEquals(before + 1, player.m_150109_().m_18947_(ModItems.WOOD_SWORD_RPG.get()));
        // The new sword's slot is not known, so every stack in the inventory list is scanned; one
        // wooden RPG sword at RARE is enough.
        boolean rolledRare = false;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            rolledRare |= stack.m_41720_() == ModItems.WOOD_SWORD_RPG.get()
                    && RPGItemNBTHelper.getRarity(stack) == MobRarity.RARE;
        }
        assertTrue(rolledRare);
        // An unknown rarity name returns 0 and gives nothing.
        assertEquals(0, host.command(player, "CalnotiaRPG giveitem aylelrpgleveling:wood_sword_rpg shiny"));

        ItemStack held = new ItemStack(ModItems.WOOD_SWORD_RPG.get());
        player.m_8061_(EquipmentSlot.MAINHAND, held);
        // inititem gives RPG stats to the plain sword in the main hand; a second call returns 0
        // because the held item already has them.
        assertEquals(1, host.command(player, "CalnotiaRPG inititem"));
        assertTrue(RPGItemNBTHelper.hasRPGStats(player.m_21205_()));
        assertEquals(0, host.command(player, "CalnotiaRPG inititem"));
    }

    @Test
    void featsRemoveAndResetTakeRecordsOffTheRankings() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgFeats");
        WorldFeatSavedData feats = WorldFeatSavedData.get(host.server);
        String record = "highest_mob_level_slain";
        // Puts the player on the record's holders with a value of 12.
        feats.submit(record, player.m_20148_(), 12.0, "minecraft:zombie", "adventurer", 0L);

        // remove takes the record id and the player's name and takes that player off the holders.
        assertEquals(1, host.command(player, "CalnotiaRPG feats remove " + record + " ProgFeats"));
        assertFalse(feats.getHolders(record).contains(player.m_20148_()));

        feats.submit(record, player.m_20148_(), 12.0, "minecraft:zombie", "adventurer", 0L);
        // An unknown feat id returns 0 and leaves the resubmitted holder in place; reset with the
        // real id then empties its holders.
        assertEquals(0, host.command(player, "CalnotiaRPG feats reset no_such_feat"));
        assertTrue(feats.getHolders(record).contains(player.m_20148_()));
        assertEquals(1, host.command(player, "CalnotiaRPG feats reset " + record));
        assertTrue(feats.getHolders(record).isEmpty());
    }

    @Test
    void aPlayerWithoutOpLevelTwoIsRefused() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgNotOp");
        // Operator level 0 makes the permission check fail: -1 is returned, the level stays 1, and
        // no message since login mentions level 30.
        host.server.setOperatorLevel(player.m_20148_(), 0);
        assertEquals(-1, host.command(player, "CalnotiaRPG setlevel 30"));
        assertEquals(1, data(player).getLevel());
        List<String> told = TestHost.messagesSince(player, 0);
        assertFalse(told.stream().anyMatch(m -> m.contains("Niveau 30")));
    }
}
