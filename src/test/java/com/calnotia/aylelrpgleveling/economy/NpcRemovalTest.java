/*
 * Checks that sneak-interacting with a placed Class Master or Item Buyer gives it back as its item
 * to the player who placed it and only refuses another player. Both players get operator level 0,
 * so no operator permission can let the stranger through. Sneaking is switched off again in
 * finally because the host is shared. The NPCs are placed with NpcTradeTest.place, each at its own
 * spot.
 */
package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.entity.ClassMasterEntity;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The owner takes the Class Master and the Item Buyer back by sneak-right-click; a stranger cannot. */
class NpcRemovalTest {

    @Test
    void theOwnerSneakClicksTheNpcBackIntoAnItemAndAStrangerIsRefused() {
        Launcher host = TestHost.start();
        ServerPlayer owner = host.login("NpcOwnerA");
        ServerPlayer stranger = host.login("NpcStrangerA");
        host.server.setOperatorLevel(owner.m_20148_(), 0);
        host.server.setOperatorLevel(stranger.m_20148_(), 0);
        // Both players sneak for the whole test, so only who placed the NPC differs between the
        // two interactions.
        owner.m_20260_(true);
        stranger.m_20260_(true);
        try {
            removeByOwner(owner, stranger, NpcTradeTest.place(owner, new ItemStack(ModItems.CLASS_MASTER.get()),
                    60, 44, ClassMasterEntity.class), ModItems.CLASS_MASTER.get());
            removeByOwner(owner, stranger, NpcTradeTest.place(owner, new ItemStack(ModItems.ITEM_BUYER.get()),
                    64, 44, ItemBuyerEntity.class), ModItems.ITEM_BUYER.get());
        } finally {
            owner.m_20260_(false);
            stranger.m_20260_(false);
        }
    }

    /**
     * The stranger goes first: the interaction is consumed, but the NPC lives on and no item is
     * given. If the owner went first, the NPC would be gone before the refusal could be checked.
     */
    private static void removeByOwner(ServerPlayer owner, ServerPlayer stranger, Entity npc, Item item) {
        assertEquals(InteractionResult.CONSUME, ((Mob) npc).m_6071_(stranger, InteractionHand.MAIN_HAND));
        assertTrue(npc.m_6084_());
        assertEquals(0, stranger.m_150109_().m_18947_(item));

        // The owner's interaction removes the NPC and puts exactly one of its item into the
        // owner's inventory.
        assertEquals(InteractionResult.CONSUME, ((Mob) npc).m_6071_(owner, InteractionHand.MAIN_HAND));
        assertFalse(npc.m_6084_());
        assertEquals(1, owner.m_150109_().m_18947_(item));
    }
}
