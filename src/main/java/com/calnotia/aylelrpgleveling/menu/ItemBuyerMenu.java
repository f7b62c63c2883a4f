/*
 * Holds the data for a purchase screen that has no slots. The client constructor reads the NPC's
 * name, position, UUID and two greeting counters from the network buffer. The server constructor
 * takes the name, position and UUID directly and sets both counters to zero. On the client, the
 * validity check always passes. On the server, the menu stays open only while the NPC's UUID
 * resolves to a living entity within eight blocks.
 */
package com.calnotia.aylelrpgleveling.menu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Conteneur de l'interface d'achat, sans slots.
 *
 * Côté serveur, le menu revalide que le PNJ est toujours chargé, vivant
 * et proche — sinon le menu n'est plus valide.
 */
public class ItemBuyerMenu extends AbstractContainerMenu {

    private final String npcName;
    private final BlockPos npcPos;
    private final UUID npcUuid;
    private final int reachedGreetings;
    private final int newGreeting;
    /**
     * Distance in blocks; it is squared (8 × 8 = 64) and compared against the player's squared
     * distance to the NPC.
     */
    private static final double MAX_DISTANCE = 8.0;

    /** Constructeur client : lit les données du PNJ depuis le buffer réseau. */
    public ItemBuyerMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buf) {
        super(ModMenus.ITEM_BUYER_MENU.get(), containerId);
        // The reads must stay in this exact order so they match how the buffer was written; the
        // name is capped at 64 characters.
        this.npcName = buf.m_130136_(64);
        this.npcPos = buf.m_130135_();
        this.npcUuid = buf.m_130259_();
        this.reachedGreetings = buf.m_130242_();
        this.newGreeting = buf.m_130242_();

    }

    public ItemBuyerMenu(int containerId, Inventory playerInventory,
                         String npcName, BlockPos npcPos, UUID npcUuid) {
        super(ModMenus.ITEM_BUYER_MENU.get(), containerId);
        this.npcName = npcName;
        this.npcPos = npcPos;
        this.npcUuid = npcUuid;
        // Greeting counters are only read from the network on the client, so the server copy holds
        // zero.
        this.reachedGreetings = 0;
        this.newGreeting = 0;
    }

    public int getReachedGreetings() {
        return reachedGreetings;
    }

    public int getNewGreeting() {
        return newGreeting;
    }

    public String getNpcName() {
        return npcName;
    }

    public BlockPos getNpcPos() {
        return npcPos;
    }

    public UUID getNpcUuid() {
        return npcUuid;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client always reports valid; the actual proximity check is done by the server.
        if (player.m_9236_().m_5776_()) {
            return true;
        }
        if (npcUuid == null
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Entity npc = level.m_8791_(npcUuid);
        // For example, an NPC 9 blocks away gives 81, which is above 64, so the menu becomes
        // invalid and closes.
        return npc != null && npc.m_6084_()
                && player.m_20280_(npc) <= MAX_DISTANCE * MAX_DISTANCE;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // There are no slots, so shift-clicking never moves anything.
        return ItemStack.f_41583_;
    }
}
