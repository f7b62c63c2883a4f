/*
 * Runs a trading NPC with zero movement speed and immunity to all damage. It opens ItemBuyerMenu
 * and keeps per-player notoriety for the item_buyer type through CalnotiaRPGAPI. A right-click on
 * the server first computes the greeting state, which may write a flag into the player's
 * persistent data. It then opens the menu with the name, position, id and two greeting counts in
 * the extra buffer, and syncs notoriety. Static helpers award sale points, register the interest
 * source and the notoriety page, and sync snapshots, while celebrateSale throttles a triggerable
 * GeckoLib sale animation. The name and owner are saved with the entity.
 */
package com.calnotia.aylelrpgleveling.entity;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageProvider;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec;
import com.calnotia.aylelrpgleveling.api.NpcNotorietySnapshot;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyCommonConfigLoader;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;
import com.calnotia.aylelrpgleveling.item.ModItems;
import com.calnotia.aylelrpgleveling.menu.ItemBuyerMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * NPC "Compra Ventas": expone su menú (lo que el jugador vende, no compra) y lleva
 * notoriedad propia por tipo. Cada venta suma puntos según la rareza y, cuando esa
 * notoriedad cruza un umbral nuevo, el menú recibe el saludo correspondiente.
 */
public class ItemBuyerEntity extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.item_buyer.idle");

    private static final RawAnimation SALE = RawAnimation.begin()
            .thenPlay("animation.item_buyer.sale");

    private static final String SALE_CONTROLLER = "sale";
    /**
     * Throttle window in game-time ticks; 60 ticks is 3 seconds at 20 ticks per second.
     */
    private static final long SALE_ANIMATION_TICKS = 60L;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // Mitad de Long.MIN_VALUE para que "now - lastSaleAnimationTick" no desborde.
    private long lastSaleAnimationTick = Long.MIN_VALUE / 2;

    /**
     * Holds either a translation key starting with "npc." or a literal name. setNpcName and the
     * interaction both branch on that prefix.
     */
    private String npcName = "npc.item_buyer.default_name";
    private UUID ownerUUID = null;
    private String ownerName = "";

    public static final String NOTORIETY_NPC_TYPE = "item_buyer";
    private static final String GREETED_KEY = "aylelrpgleveling_aldric_greeted";

    public ItemBuyerEntity(EntityType<? extends ItemBuyerEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20340_(true);
        // The display name comes from the default key here. m_7378_ replaces it through setNpcName
        // when a saved name exists.
        this.m_6593_(Component.m_237115_(this.npcName));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Movement speed 0 keeps the NPC in place, so its goals only turn its head.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client returns SUCCESS without acting; all the logic below runs on the server.
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(this.m_9236_() instanceof ServerLevel)) return InteractionResult.PASS;

        // Sneak-use is the removal path. The owner, or a player with permission level 2, removes
        // the NPC; anyone else gets CONSUME with no effect and no menu.
        if (player.m_6144_()) {
            boolean isOwner = this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_());
            boolean isAdmin = player instanceof ServerPlayer sp && sp.m_20310_(2);
            if (isOwner || isAdmin) {
                // Outside creative mode the spawn item is given back, and it is dropped at the
                // player when the inventory cannot take it.
                if (!player.m_7500_()) {
                    ItemStack spawnEgg = new ItemStack(ModItems.ITEM_BUYER.get());
                    if (!player.m_150109_().m_36054_(spawnEgg)) player.m_36176_(spawnEgg, false);
                }
                this.m_146870_();
            }
            return InteractionResult.CONSUME;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Translation keys are resolved here, so the menu title and the client both receive
            // plain text.
            String resolvedName = this.npcName.startsWith("npc.")
                    ? Component.m_237115_(this.npcName).getString() : this.npcName;
            // Estado de saludo decidido una sola vez, antes de abrir el menú: el flag se
            // escribe en los datos persistentes del jugador en el momento.
            int[] greeting = greetingState(serverPlayer);
            // The buffer carries the name (up to 64 chars), the block position, the entity UUID
            // and the two greeting ints. Whatever reads it must use the same order.
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider(
                            (containerId, playerInventory, menuPlayer) -> new ItemBuyerMenu(
                                    containerId, playerInventory, resolvedName,
                                    this.m_20183_(), this.m_20148_()),
                            Component.m_237113_(resolvedName)),
                    buf -> {
                        buf.m_130072_(resolvedName, 64);
                        buf.m_130064_(this.m_20183_());
                        buf.m_130077_(this.m_20148_());
                        buf.m_130130_(greeting[0]);
                        buf.m_130130_(greeting[1]);
                    });
            // Synced after opening, so the client gets the current notoriety alongside the screen.
            syncNotoriety(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Snapshot de notoriedad del jugador con este NPC. */
    public static NpcNotorietySnapshot notorietyOf(ServerPlayer player) {
        return CalnotiaRPGAPI.getNpcNotoriety(player, NOTORIETY_NPC_TYPE);
    }

    /** Suma puntos según la rareza y la cantidad vendida y devuelve el snapshot nuevo. */
    public static NpcNotorietySnapshot awardSaleNotoriety(ServerPlayer player, ItemStack sold, int soldCount) {
        String rarity = CalnotiaRPGAPI.getItemRarityName(sold);
        long points = CalnotiaRPGAPI.notorietyPointsForItems(NOTORIETY_NPC_TYPE, rarity, soldCount);
        // With zero or negative points nothing is added, but the snapshot is still synced and
        // returned, so callers get one either way.
        if (points <= 0L) return syncNotoriety(player);
        return CalnotiaRPGAPI.addNpcNotorietyPoints(player, NOTORIETY_NPC_TYPE, points);
    }

    /** Registra como interés de este tipo el valor ganado por el jugador según TopCustomersData. */
    public static void registerNotorietyInterestSource() {
        // The lambda reads the value earned from TopCustomersData on the player's server, keyed by
        // the player's UUID.
        CalnotiaRPGAPI.registerNotorietyInterestSource(NOTORIETY_NPC_TYPE,
                player -> TopCustomersData.get(player.m_20194_()).getValueEarned(player.m_20148_()));
    }

    // ── Saludos por umbral de notoriedad ──────────────────────────────────────────────

    /** Cuántos umbrales de saludo ya alcanzó el jugador y, si cruzó alguno nuevo en este
     * instante, ese mismo total (0 = sin saludo que ejecutar). El flag de saludos ya vistos
     * se persiste y se actualiza acá mismo. */
    private static int[] greetingState(ServerPlayer player) {
        // Example: greeting levels 5, 10 and 20 at notoriety 12 give reached 2. If greeted holds
        // 1, fresh becomes 2 and 2 is stored, so the next visit returns {2, 0}.
        int level = notorietyOf(player).level();
        int reached = 0;
        for (int threshold : MerchantConfigLoader.getGreetingLevels()) {
            if (level >= threshold) reached++;
        }
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // A missing key reads as 0, so a new player is greeted on crossing the first threshold.
        int greeted = persisted.m_128451_(GREETED_KEY);
        int fresh = 0;
        if (reached > greeted) {
            fresh = reached;
            persisted.m_128405_(GREETED_KEY, reached);
            // Put back explicitly, because a missing compound comes back as a new empty tag that
            // is not stored on its own.
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        }
        return new int[]{reached, fresh};
    }

    /** Registra su página de notoriedad con el API de tipos. */
    public static void registerNotorietyPage() {
        CalnotiaRPGAPI.registerNpcNotorietyPage(NOTORIETY_NPC_TYPE, new NpcNotorietyPageProvider() {
            @Override
            public NpcNotorietySnapshot snapshot(ServerPlayer player) {
                return notorietyOf(player);
            }

            @Override
            public NpcNotorietyPageSpec page(ServerPlayer player) {
                // Umbrales y puntos se leen del config en cada llamada.
                return NpcNotorietyPageSpec.withGreetingMilestones(List.of(
                                NpcNotorietyPageSpec.Line.of("gui.aylelrpgleveling.notoriety_page.earn.item_buyer",
                                        NpcNotorietyCommonConfigLoader.getPointsWithoutRarity())),
                        NpcNotorietyPageSpec.commonRarityPoints(),
                        MerchantConfigLoader.getGreetingLevels());
            }

            @Override
            public List<CalnotiaRPGAPI.NpcNotorietyRankingEntry> ranking(MinecraftServer server) {
                return CalnotiaRPGAPI.getNpcNotorietyRanking(server, NOTORIETY_NPC_TYPE, Integer.MAX_VALUE);
            }
        });
    }

    /** Sincroniza el snapshot de notoriedad del jugador al cliente. */
    public static NpcNotorietySnapshot syncNotoriety(ServerPlayer player) {
        // Sends first, then returns a fresh read of the snapshot.
        CalnotiaRPGAPI.syncNpcNotoriety(player, NOTORIETY_NPC_TYPE);
        return notorietyOf(player);
    }

    /**
     * Dispara la animación de venta desde el server.
     * Throttle: si llega otro disparo antes de que pasen
     * {@value #SALE_ANIMATION_TICKS} ticks, se descarta para no cortar la animación en curso.
     */
    public void celebrateSale() {
        // The animation is triggered from the server only; client calls return at once.
        if (this.m_9236_().m_5776_()) return;
        long now = this.m_9236_().m_46467_();
        // Example: a sale at 1000 plays. One at 1030 gives 30 < 60 and is dropped, and one at 1060
        // plays again.
        if (now - this.lastSaleAnimationTick < SALE_ANIMATION_TICKS) return;
        this.lastSaleAnimationTick = now;
        this.triggerAnim(SALE_CONTROLLER, SALE_CONTROLLER);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Returning true for every source makes the NPC immune to all damage.
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12503_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12506_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12505_;
    }

    @Override
    protected float m_6121_() {
        return 0.4F;
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public String getOwnerName() { return ownerName; }

    public void setNpcName(String newName) {
        this.npcName = newName;
        // The prefix decides between a translatable and a literal display name, and the name is
        // made visible in both cases.
        if (newName.startsWith("npc.")) {
            this.m_6593_(Component.m_237115_(newName));
        } else {
            this.m_6593_(Component.m_237113_(newName));
        }
        this.m_20340_(true);
    }

    public String getNpcName() { return npcName; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("NpcName", this.npcName);
        // OwnerUUID is written only when set, and m_7378_ checks for it before reading, so an
        // unowned NPC loads with a null owner.
        if (this.ownerUUID != null) tag.m_128362_("OwnerUUID", this.ownerUUID);
        tag.m_128359_("OwnerName", this.ownerName);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The name goes through setNpcName so the display name is rebuilt from the loaded value.
        if (tag.m_128441_("NpcName")) setNpcName(tag.m_128461_("NpcName"));
        if (tag.m_128403_("OwnerUUID")) this.ownerUUID = tag.m_128342_("OwnerUUID");
        // A missing OwnerName loads as an empty string.
        this.ownerName = tag.m_128461_("OwnerName");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 5,
                state -> state.setAndContinue(IDLE)));
        // The sale controller idles with STOP and only plays when triggerAnim fires SALE under the
        // same name. It uses 4 transition ticks against 5 for idle.
        controllers.add(new AnimationController<>(this, SALE_CONTROLLER, 4,
                state -> PlayState.STOP)
                .triggerableAnim(SALE_CONTROLLER, SALE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
