/*
 * Spawns a Class Master beside the host player, interacts with it, and checks that the client's
 * current screen is the fusion screen and that a rendered frame shows one of three greeting
 * fragments. The finally block clears the screen and removes the NPC whether or not the assertions
 * passed.
 */
package com.calnotia.aylelrpgleveling.npc;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.client.gui.ClassMasterFusionScreen;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.entity.ModEntities;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Talking to the Class Master: its screen opens with a greeting from the lang file. */
class NpcDialogueTest {

    @Test
    void rightClickingTheClassMasterOpensItsScreenWithAGreeting() {
        Launcher host = TestHost.start();
        ClassMasterEntity npc = new ClassMasterEntity(ModEntities.CLASS_MASTER.get(), host.server.m_129783_());
        npc.m_6034_(host.player.m_20185_() + 1, host.player.m_20186_(), host.player.m_20189_());
        host.server.m_129783_().m_7967_(npc);
        try {
            npc.m_6071_(host.player, InteractionHand.MAIN_HAND);

            // Read right after the interaction, with no tick in between: the screen must already
            // be open.
            assertInstanceOf(ClassMasterFusionScreen.class, host.client.f_91080_);
            String shown = String.join(" ", host.renderFrame().visibleStrings());
            // Any one fragment passes, so whichever of these greetings appears, the check holds.
            List<String> greetings = List.of("Welcome, traveller.", "another seeker of power", "Two cards of one class");
            assertTrue(greetings.stream().anyMatch(shown::contains), shown);
        } finally {
            host.client.m_91152_(null);
            npc.m_146870_();
        }
    }
}
