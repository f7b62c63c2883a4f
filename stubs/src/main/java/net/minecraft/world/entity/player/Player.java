// Stand-in for Minecraft's Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    // Forge: the key under getPersistentData() whose content survives death.
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    // inventoryMenu
    public final InventoryMenu f_36095_;
    // containerMenu: the open menu (the inventory menu when none is open)
    public AbstractContainerMenu f_36096_;
    // takeXpDelay
    public int f_36101_;

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    private int experienceLevel;
    private int totalExperience;
    private float experienceProgress;
    private int attackStrengthTicker;
    // What the player was told (chat, system and action-bar messages), in order.
    private final List<Component> messages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        m_20084_(gameProfile.getId());
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu();
        this.f_36096_ = this.f_36095_;
    }

    /** Host side: everything this player was told, for the launcher to print. */
    public List<Component> messages() {
        return Collections.unmodifiableList(messages);
    }

    // getGameProfile
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    // getInventory
    public Inventory m_150109_() {
        return inventory;
    }

    // getAbilities
    public Abilities m_150110_() {
        return abilities;
    }

    // getFoodData
    public FoodData m_36324_() {
        return foodData;
    }

    // getCooldowns
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    // isCreative
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    // isLocalPlayer: only the client's own player is
    public boolean m_7578_() {
        return false;
    }

    // canHarmPlayer: no scoreboard team is kept, so no team forbids it
    public boolean m_7099_(Player other) {
        return true;
    }

    // ---- messages and sounds -----------------------------------------------------------------

    // sendSystemMessage
    public void m_213846_(Component message) {
        messages.add(message);
    }

    // displayClientMessage(message, overlay): overlay messages go to the action bar
    public void m_5661_(Component message, boolean overlay) {
        messages.add(message);
    }

    // playNotifySound: sounds are not played here
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- items ---------------------------------------------------------------------------------

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_8020_(inventory.f_35977_);
            case OFFHAND -> inventory.offhand().get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.offhand().set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    // drop(stack, includeThrower): throws the stack out in front of the player
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        Vec3 eye = m_146892_();
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), eye.f_82480_ - 0.3D, m_20189_(), stack);
        item.m_32060_();
        if (includeThrowerName) item.m_32052_(m_20148_());
        Vec3 look = m_20154_();
        item.m_20334_(look.f_82479_ * 0.3D, look.f_82480_ * 0.3D + 0.1D, look.f_82481_ * 0.3D);
        // Hook (Forge): ItemTossEvent is posted here; when cancelled the item is not thrown.
        m_9236_().m_7967_(item);
        return item;
    }

    // attack: a melee hit on the target, as strong as the attack has recharged
    public void m_5706_(Entity target) {
        // Forge: AttackEntityEvent; cancelled, there is no attack.
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        float charge = m_36403_(0.5F);
        float damage = (float) m_21133_(Attributes.f_22281_) * (0.2F + charge * charge * 0.8F);
        attackStrengthTicker = 0;
        if (damage <= 0.0F || !target.m_6469_(m_269291_().m_269075_(this), damage)) return;
        if (target instanceof LivingEntity living) {
            if (m_20142_() && charge > 0.9F) {
                double yaw = Math.toRadians(m_146908_());
                living.m_147240_(0.5D, Math.sin(yaw), -Math.cos(yaw));
            }
            ItemStack weapon = m_21205_();
            if (!weapon.m_41619_()) weapon.m_41720_().m_7579_(weapon, living, this);
        }
    }

    // take: only the pick-up animation, which is not shown here
    public void m_7938_(Entity entity, int amount) {
    }

    // ---- experience and stats -----------------------------------------------------------------

    // giveExperiencePoints
    public void m_6756_(int amount) {
        // Hook (Forge): PlayerXpEvent.XpChange is posted here and may change or cancel the amount.
        experienceProgress += (float) amount / xpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * xpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + lost / xpNeededForNextLevel();
            } else {
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * xpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= xpNeededForNextLevel();
        }
    }

    private int xpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // awardStat: kept by the server player's statistics
    public void m_36246_(Stat<?> stat) {
    }

    // getAttackStrengthScale: how far the attack cooldown has recovered (1 is full)
    public float m_36403_(float partialTick) {
        AttributeInstance speed = m_21051_(Attributes.f_22283_);
        double delay = speed == null || speed.m_22135_() <= 0.0D ? 5.0D : 20.0D / speed.m_22135_();
        return (float) Math.max(0.0D, Math.min(1.0D, (attackStrengthTicker + partialTick) / delay));
    }

    // ---- tick --------------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        // Forge: TickEvent.PlayerTickEvent, START before the player's tick and END after it.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        attackStrengthTicker++;
        if (f_36101_ > 0) f_36101_--;
        cooldowns.tick();
        if (!m_9236_().m_5776_()) {
            foodData.m_38710_(this);
            touchNearbyEntities();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    // What lies within reach of the player's body is touched (items and orbs are picked up).
    private void touchNearbyEntities() {
        if (m_21223_() <= 0.0F || m_5833_()) return;
        AABB reach = m_20191_().m_82377_(1.0D, 0.5D, 1.0D);
        for (Entity entity : m_9236_().m_6249_(this, reach, e -> !e.m_213877_())) {
            entity.m_6123_(this);
        }
    }

    // startFallFlying (host side: the game starts gliding when the jump key is pressed in the air with an elytra)
    public void m_36320_() {
        m_20115_(FLAG_FALL_FLYING, true);
    }
}
