/*
 * Drives party commands through the test host with a party config whose limits are set below their
 * floors. It checks that the loader clamps the limits and that the commands enforce the clamped
 * values. The config text is saved first and written back in the finally block, where every player
 * logged in here is also logged out.
 */
package com.calnotia.aylelrpgleveling.rules;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.config.PartyConfigLoader;
import com.calnotia.aylelrpgleveling.party.PartySavedData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The party limits: the member cap (clamped to at least 2) and the invitation timeout (at least 10 s). */
class PartyRulesTest {
    /**
     * Prefix of the chat translation keys that the assertions look for in a player's messages.
     */
    private static final String KEY = "chat.aylelrpgleveling.party.";

    @Test
    void aFullPartyRefusesAnInviteAndAnOldInviteHasExpired() throws Exception {
        Launcher host = TestHost.start();
        Path file = TestHost.configFile("party_config.json");
        String original = Files.readString(file);
        JsonObject root = JsonParser.parseString(original).getAsJsonObject();
        // Asks for 1 member and 1 second. The loader must raise these to 2 members and 10 seconds,
        // and 10 seconds at 20 ticks per second is 200 ticks.
        root.getAsJsonObject("party").addProperty("max_members", 1);
        root.getAsJsonObject("party").addProperty("invite_timeout_seconds", 1);
        Files.writeString(file, root.toString());
        ServerPlayer leader = host.login("RuleLeader");
        ServerPlayer mate = host.login("RuleMate");
        ServerPlayer late = host.login("RuleLate");
        try {
            PartyConfigLoader.createOrMergeDefaultConfig();
            assertEquals(2, PartyConfigLoader.getMaxMembers());
            assertEquals(200, PartyConfigLoader.getInviteTimeoutTicks());

            // The leader invites and the mate accepts using the leader's UUID, which fills the
            // party to its cap of 2.
            host.command(leader, "groupe inviter RuleMate");
            host.command(mate, "groupe accepter " + leader.m_20148_());
            assertEquals(2, PartySavedData.get(host.server).getPartyOf(mate.m_20148_()).size());
            // Records the message count before the command, so told reads only the replies to the
            // next invite.
            int from = leader.messages().size();
            host.command(leader, "groupe inviter RuleLate");
            assertTrue(TestHost.told(leader, from).contains(KEY + "error.full"), TestHost.told(leader, from));

            ServerPlayer free = host.login("RuleFree");
            // Late invites a new player, then 201 ticks pass (one more than the 200-tick timeout)
            // before the accept. The accept must report an expired invite and leave the player
            // without a party.
            host.command(late, "groupe inviter RuleFree");
            for (int i = 0; i < 201; i++) host.tick();
            int fromFree = free.messages().size();
            host.command(free, "groupe accepter " + late.m_20148_());
            assertTrue(TestHost.told(free, fromFree).contains(KEY + "invite.expired"), TestHost.told(free, fromFree));
            assertNull(PartySavedData.get(host.server).getPartyOf(free.m_20148_()));
            host.logout(free);
        } finally {
            Files.writeString(file, original);
            PartyConfigLoader.createOrMergeDefaultConfig();
            host.logout(leader);
            host.logout(mate);
            host.logout(late);
        }
    }
}
