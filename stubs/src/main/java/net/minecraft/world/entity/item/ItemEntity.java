// Stand-in for Minecraft's ItemEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity implements TraceableEntity {
    private static final EntityType<ItemEntity> TYPE =
            EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("item");
    private static final int DEFAULT_PICKUP_DELAY = 10;
    // Ticks an item lies on the ground before it despawns.
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    // Who threw the item, and who alone may pick it up (null: anyone).
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        m_6034_(x, y, z);
        m_32045_(stack);
    }

    // getItem
    public ItemStack m_32055_() {
        return item;
    }

    // setItem
    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    // setDefaultPickUpDelay
    public void m_32060_() {
        this.pickupDelay = DEFAULT_PICKUP_DELAY;
    }

    // setTarget: only this player may pick the item up (null: anyone)
    public void m_266426_(UUID playerId) {
        this.target = playerId;
    }

    // setThrower
    public void m_32052_(UUID thrower) {
        this.thrower = thrower;
    }

    // getOwner: the player who threw the item, while in this level
    @Override
    public Entity m_19749_() {
        return thrower == null || m_9236_() == null ? null : m_9236_().m_46003_(thrower);
    }

    // playerTouch: once the delay is over, the player (the only one, when a target is set) takes what fits
    @Override
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || pickupDelay > 0) return;
        // Forge: EntityItemPickupEvent; cancelled, the item stays where it is.
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) return;
        if (target != null && !target.equals(player.m_20148_())) return;
        int before = item.m_41613_();
        player.m_150109_().m_36054_(item);
        if (item.m_41613_() == before) return;
        player.m_7938_(this, before - item.m_41613_());
        if (item.m_41619_()) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0) pickupDelay--;
        if (!m_9236_().m_5776_() && ++age >= LIFETIME) m_146870_();
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
