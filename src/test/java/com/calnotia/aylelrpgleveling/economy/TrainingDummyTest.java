/*
 * Drives the training dummy through the test host and checks it three ways. An op places it, and
 * its chat replies are then read as translation keys. A hit is rendered on the client, and the
 * world texts drawn above the dummy are matched against text patterns. A player without operator
 * rights tries to place it and is refused. Each test that places a dummy discards it in a finally
 * block, so no dummy outlives its test even when an assertion fails.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.entity.TrainingDummyEntity;
import com.calnotia.aylelrpgleveling.item.ModItems;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The training dummy: placed by an op, hit, its DPS report read by a right-click and drawn above it. */
class TrainingDummyTest {

    @Test
    void aHitDummyReportsItsDamageAndNeverLosesHealth() {
        Launcher host = TestHost.start();
        ServerPlayer op = host.login("DummyOp");
        TrainingDummyEntity dummy = NpcTradeTest.place(op, new ItemStack(ModItems.TRAINING_DUMMY.get()), 60, 60,
                TrainingDummyEntity.class);
        try {
            // Counting the messages first lets TestHost.told return only what this m_6071_ call
            // sent, not anything said to the player earlier.
            int from = op.messages().size();
            dummy.m_6071_(op, InteractionHand.MAIN_HAND);
            // Before any hit the dummy answers with the idle hint key rather than a report.
            assertTrue(TestHost.told(op, from).contains("entity.aylelrpgleveling.training_dummy.idle_hint"));

            // The health read before the 12-point hit must equal the health after it, so the hit
            // is recorded without being taken off the dummy.
            float health = dummy.m_21223_();
            dummy.m_6469_(op.m_269291_().m_269075_(op), 12.0F);
            assertEquals(health, dummy.m_21223_());
            from = op.messages().size();
            // After a hit the same m_6071_ call with the main hand yields the report key instead
            // of the idle hint.
            dummy.m_6071_(op, InteractionHand.MAIN_HAND);
            assertTrue(TestHost.told(op, from).contains("entity.aylelrpgleveling.training_dummy.report"));
        } finally {
            dummy.m_146870_();
        }
    }

    @Test
    void aHitDummyShowsTheDamageAndItsDpsAboveItOnTheClient() {
        Launcher host = TestHost.start();
        ServerPlayer dev = host.player;
        Vec3 was = dev.m_20182_();
        // The player is moved next to where the dummy goes so that it is in the rendered view, and
        // its old position is kept in was for the finally block.
        dev.m_6034_(80.5, 65, 80.5);
        TrainingDummyEntity dummy = NpcTradeTest.place(dev, new ItemStack(ModItems.TRAINING_DUMMY.get()), 80, 84,
                TrainingDummyEntity.class);
        try {
            dummy.m_6469_(dev.m_269291_().m_269075_(dev), 12.0F);
            // One tick lets the server-side hit reach the client before the frame is drawn.
            host.tick();
            Font font = host.client.f_91062_;
            // This first call throws away world texts collected before now, so the second call
            // returns only what this frame drew.
            font.takeWorldTexts();
            host.renderFrame();
            List<String> drawn = font.takeWorldTexts().stream().map(Font.WorldText::text).toList();
            // One text must be digits and spaces with an optional " !" (for example "12" or "12
            // !"), which is the damage number, and another must end in " DPS".
            assertTrue(drawn.stream().anyMatch(t -> t.matches("[0-9 ]+( !)?"))
                    && drawn.stream().anyMatch(t -> t.endsWith(" DPS")), drawn.toString());
        } finally {
            dummy.m_146870_();
            dev.m_6034_(was.f_82479_, was.f_82480_, was.f_82481_);
            // A tick after moving back puts the restored position into effect before the next
            // test.
            host.tick();
        }
    }

    @Test
    void aPlayerWhoIsNoOperatorCannotPlaceADummy() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("DummyNonOp");
        // Operator level 0 is set explicitly, so the check does not depend on whatever level login
        // gives.
        host.server.setOperatorLevel(player.m_20148_(), 0);
        ItemStack item = new ItemStack(ModItems.TRAINING_DUMMY.get());
        int from = player.messages().size();
        // The item's own m_6225_ is called with a context aimed at the top face of the block at
        // 64,64,60, without going through an event.
        InteractionResult result = item.m_41720_().m_6225_(new UseOnContext(player.m_284548_(), player,
                InteractionHand.MAIN_HAND, item, new BlockPos(64, 64, 60), Direction.UP));
        // A refused placement must return FAIL, leave the stack at one item and send the
        // admin_only key.
        assertEquals(InteractionResult.FAIL, result);
        assertEquals(1, item.m_41613_());
        assertTrue(TestHost.told(player, from).contains("entity.aylelrpgleveling.training_dummy.admin_only"));
    }
}
