/*
 * Checks that drops from a party kill are tagged for one member and that a pickup by another
 * member becomes a handover, and that a need answer with no pending roll gets an unavailable
 * message. The first test sets round robin, posts an ender dragon's death with the mate as the
 * killer, adds a stack of three items to the level, reads the recipient's UUID from the drop's
 * persistent data and has the other member pick it up.
 */
package com.calnotia.aylelrpgleveling.party;

import com.calnotia.aylelrpgleveling.TestHost;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Party loot: drops of a party kill are destined for a member and handed over on pickup. */
class PartyLootTest {

    @Test
    void aRoundRobinDropPickedUpByAnotherMemberIsHandedToItsRecipient() {
        Launcher host = TestHost.start();
        ServerPlayer leader = host.login("LootLeadA");
        ServerPlayer mate = host.login("LootMateA");
        PartyCommandTest.formParty(host, leader, mate);
        // round_robin is set explicitly so the destination rotates between members rather than
        // depending on the default mode.
        host.command(leader, "groupe butin round_robin");

        ServerLevel level = host.server.m_129783_();
        EnderDragon mob = new EnderDragon(EntityType.f_20565_, level);
        // The death is posted before the item enters the level, the order in which a kill's drops
        // appear.
        host.post(new LivingDeathEvent(mob, mob.m_269291_().m_269075_(mate)));
        ItemEntity drop = new ItemEntity(level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                new ItemStack(Items.f_42616_, 3));
        level.m_7967_(drop);

        // The death may drop the mod's own items first, each taking its turn: the drop goes to
        // whoever the rotation reached, and the other member picks it up.
        UUID destined = drop.getPersistentData().m_128342_(PartyLootManager.DESTINED_FOR_TAG);
        ServerPlayer recipient = destined.equals(leader.m_20148_()) ? leader : mate;
        ServerPlayer picker = recipient == leader ? mate : leader;
        int fromPicker = picker.messages().size();
        // The pickup is canceled: all three items go to the recipient, the picker gets none and is
        // told of the handover.
        EntityItemPickupEvent pickup = host.post(new EntityItemPickupEvent(picker, drop));
        assertTrue(pickup.isCanceled());
        assertEquals(3, recipient.m_150109_().m_18947_(Items.f_42616_));
        assertEquals(0, picker.m_150109_().m_18947_(Items.f_42616_));
        assertTrue(TestHost.told(picker, fromPicker).contains("chat.aylelrpgleveling.party.loot.handed_over_picker"));
        assertFalse(drop.m_6084_());
    }

    @Test
    void aNeedAnswerWithoutAPendingRollIsRefused() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("LootLoneB");
        int from = player.messages().size();
        // A roll id that matches no pending roll, here from a player in no party, still returns 1:
        // the command runs and answers with roll.unavailable rather than failing at parsing.
        assertEquals(1, host.command(player, "groupe besoin 4242"));
        assertTrue(TestHost.told(player, from).contains("chat.aylelrpgleveling.party.loot.roll.unavailable"));
    }
}
