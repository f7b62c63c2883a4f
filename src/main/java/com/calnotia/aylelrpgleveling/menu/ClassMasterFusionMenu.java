/*
 * Carries a Class Master NPC's name, position and UUID through a container menu that has no slots.
 * The buffer constructor fills the fields from network data, and the other constructor takes them
 * directly. Both use the CLASS_MASTER_MENU type from ModMenus. The validity check on the server
 * looks the NPC up by UUID and needs it found, passing m_6875_'s entity check, and within range.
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
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the Class Master NPC fusion interface.
 * Allows players to combine classes to create fusion classes.
 */
public class ClassMasterFusionMenu extends AbstractContainerMenu {
    
    private final String npcName;
    private final BlockPos npcPos;
    private final UUID npcUuid;
    
    /**
     * The limit is compared against the result of m_20280_ after squaring, so 8.0 becomes a bound
     * of 64.0.
     */
    private static final double MAX_DISTANCE = 8.0D;
    
    /**
     * Client-side constructor (opened from NPC interaction).
     */
    public ClassMasterFusionMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buf) {
        super(ModMenus.CLASS_MASTER_MENU.get(), containerId);
        // The buffer is read in sequence, so whatever writes it must write the name (up to 64
        // characters), then the position, then the UUID in that order.
        this.npcName = buf.m_130136_(64);
        this.npcPos = buf.m_130135_();
        this.npcUuid = buf.m_130259_();
    }
    
    /**
     * Server-side constructor.
     */
    public ClassMasterFusionMenu(int containerId, Inventory playerInventory, String npcName, BlockPos npcPos, UUID npcUuid) {
        super(ModMenus.CLASS_MASTER_MENU.get(), containerId);
        this.npcName = npcName;
        this.npcPos = npcPos;
        this.npcUuid = npcUuid;
    }
    
    public String getNpcName() {
        return this.npcName;
    }
    
    public BlockPos getNpcPos() {
        return this.npcPos;
    }
    
    public UUID getNpcUuid() {
        return this.npcUuid;
    }

    @Override
    public boolean m_6875_(Player player) {
        // When this check holds, the menu stays valid without any NPC lookup.
        if (player.m_9236_().m_5776_()) {
            return true;
        }
        // Vérifier que le NPC est vivant et à portée
        if (npcUuid != null && player.m_9236_() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(npcUuid);
            // Example: with MAX_DISTANCE at 8.0, a value of 64.0 from m_20280_ passes and 64.1
            // fails. A null result from the UUID lookup also fails.
            return entity != null && entity.m_6084_() && player.m_20280_(entity) <= MAX_DISTANCE * MAX_DISTANCE;
        }
        // This is reached when npcUuid is null or the level is not a ServerLevel, and it closes
        // access.
        return false;
    }
    
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Pas d'inventaire, pas de shift-click
        return ItemStack.f_41583_;
    }
}
