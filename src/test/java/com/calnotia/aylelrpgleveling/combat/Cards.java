package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.handler.PlayerClassChangeHandler;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Equips a class card as the class-change packet's handler does for the card in the player's hand. */
final class Cards {
    private Cards() {
    }

    static void equip(ServerPlayer player, ClassCardItem card, int tier) {
        ItemStack stack = card.createCard(tier);
        assertTrue(PlayerClassChangeHandler.onCardEquipped(player, stack), "card equipped");
    }
}
