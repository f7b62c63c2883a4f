/*
 * Per-tick handlers compare an entity's position with its previous position. When the horizontal
 * distance moved exceeds a per-tick cap from PlayerMovementSpeedRules, they pull the position back
 * to the capped distance and scale horizontal motion by the same factor. The glide cap runs at the
 * END phase on the player, and the mount cap runs at the START phase on the mount the player
 * controls. Both caps start from walkAttributeWithoutSprint, so sprinting does not raise either
 * limit. The other handlers act on single events and share no state except GLIDER_CACHE.
 */
package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Caps glide and mount speed, blocks rockets while gliding, adds glider tooltips, and applies
 * rules that forbid certain mounts and keep wild flying mounts from spawning near the origin.
 */
@Mod.EventBusSubscriber
public final class MountSpeedRidingAndSpawnRulesHandler {

    private MountSpeedRidingAndSpawnRulesHandler() {
    }

    /** Removes the vanilla sprint boost from the walk speed attribute. */
    private static double walkAttributeWithoutSprint(Player player) {
        double attr = player.m_21133_(Attributes.f_22279_);
        if (player.m_20142_()) {
            // This divides out a 1.3 factor whenever m_20142_ is true. For example, 0.13 becomes
            // 0.1.
            return attr / 1.3;
        }
        return attr;
    }

    @SubscribeEvent
    public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        if (!player.m_7578_() || !player.m_21255_()) {
            return;
        }
        // Cap the horizontal distance covered per tick while gliding.
        double vx = player.m_20185_() - player.f_19854_;
        double vz = player.m_20189_() - player.f_19856_;
        double horizSq = vx * vx + vz * vz;
        double maxPerTick = PlayerMovementSpeedRules.glideMaxBlocksPerTick(walkAttributeWithoutSprint(player));
        // Example: with 0.6 moved in x and 0.8 in z (a distance of 1.0) and a cap of 0.5, scale is
        // 0.5. The position is reset to the previous x and z plus 0.3 and 0.4, and vertical
        // position and vertical motion stay untouched.
        if (horizSq > maxPerTick * maxPerTick) {
            double h = Math.sqrt(horizSq);
            double scale = maxPerTick / h;
            player.m_6034_(
                player.f_19854_ + vx * scale,
                player.m_20186_(),
                player.f_19856_ + vz * scale);
            Vec3 motion = player.m_20184_();
            player.m_20334_(motion.f_82479_ * scale, motion.f_82480_, motion.f_82481_ * scale);
        }
        // This overwrites all three motion components, vertical included, with the look vector
        // times the cap. It replaces the scaled motion set just above, while the position clamp
        // still stands.
        if (player.f_20902_ > 0F) {
            // Pressing forward steers the glide along the look direction at the capped speed.
            Vec3 look = player.m_20154_();
            player.m_20334_(
                look.f_82479_ * maxPerTick,
                look.f_82480_ * maxPerTick,
                look.f_82481_ * maxPerTick);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getEntity().m_21255_()) {
            return;
        }
        // Cancelling with FAIL stops this item from being used while m_21255_ is true. Other items
        // are not affected.
        if (event.getItemStack().m_150930_(Items.f_42688_)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Player player = event.player;
        if (!player.m_7578_()) {
            return;
        }
        Entity vehicle = player.m_20202_();
        if (!(vehicle instanceof LivingEntity mount)) {
            return;
        }
        // Only the mount whose controlling passenger is this player, and for which m_6109_ is
        // true, is capped. The mount is therefore rescaled once per tick, not once per rider.
        if (mount.m_6688_() != player) {
            return;
        }
        if (!mount.m_6109_()) {
            return;
        }
        double vx = mount.m_20185_() - mount.f_19854_;
        double vz = mount.m_20189_() - mount.f_19856_;
        double horizSq = vx * vx + vz * vz;
        // Movement under 0.001 blocks per tick is ignored. This also keeps the later division away
        // from a near-zero length.
        if (horizSq < 1.0E-6) {
            return;
        }
        // The cap depends on the mount's entity type as well as the rider's walk speed.
        double maxPerTick = PlayerMovementSpeedRules.mountMaxBlocksPerTick(
            mount.m_6095_(), walkAttributeWithoutSprint(player));
        double maxDistSq = maxPerTick * maxPerTick;
        if (horizSq <= maxDistSq) {
            return;
        }
        double h = Math.sqrt(horizSq);
        double scale = maxPerTick / h;
        mount.m_6034_(
            mount.f_19854_ + vx * scale,
            mount.m_20186_(),
            mount.f_19856_ + vz * scale);
        Vec3 motion = mount.m_20184_();
        mount.m_20334_(motion.f_82479_ * scale, motion.f_82480_, motion.f_82481_ * scale);
    }

    /**
     * Caches the glider decision per Item. For items that are not ElytraItem, the result comes
     * from the first stack checked, since canElytraFly is asked with that stack and a null entity.
     * If that call throws, the item is cached as not a glider.
     */
    private static final Map<Item, Boolean> GLIDER_CACHE = new ConcurrentHashMap<>();

    private static boolean isGlider(ItemStack stack) {
        Item item = stack.m_41720_();
        Boolean cached = GLIDER_CACHE.get(item);
        if (cached != null) return cached;
        boolean result = item instanceof ElytraItem;
        if (!result) {
            try { result = item.canElytraFly(stack, null); } catch (Throwable ignored) {}
        }
        GLIDER_CACHE.put(item, result);
        return result;
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_() || !isGlider(stack)) {
            return;
        }
        double pct = PlayerMovementSpeedRules.glideBonusPercent();
        // Whole percentages print without decimals: 25.0 shows as "25" and 12.5 as "12.5".
        // Locale.ROOT keeps the decimal separator a dot.
        String pctText = pct == Math.rint(pct) ? String.valueOf((long) pct) : String.format(Locale.ROOT, "%.1f", pct);
        var list = event.getToolTip();
        list.add(Component.m_237110_("tooltip.aylelrpgleveling.glider.speed", pctText).m_130940_(ChatFormatting.AQUA));
        list.add(Component.m_237115_("tooltip.aylelrpgleveling.glider.no_rocket").m_130940_(ChatFormatting.GRAY));
        list.add(Component.m_237115_("tooltip.aylelrpgleveling.glider.rockets_blocked").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @SubscribeEvent
    public static void onEntityMount(EntityMountEvent event) {
        if (!event.isMounting() || event.getLevel().m_5776_()) {
            return;
        }
        // Players for whom m_7500_ is true may mount anything.
        if (!(event.getEntityMounting() instanceof Player player) || player.m_7500_()) {
            return;
        }
        Entity mount = event.getEntityBeingMounted();
        if (!(mount instanceof LivingEntity)) {
            return;
        }
        // Only living mounts are checked. The cancelled mount comes with a translated message
        // passed with the flag true.
        if (PlayerMovementSpeedRules.isMountForbidden(mount.m_6095_())) {
            event.setCanceled(true);
            player.m_5661_(
                Component.m_237115_("message.aylelrpgleveling.mount.forbidden"), true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        // A distance of 0 or less means this entity type has no spawn restriction.
        double minDist = PlayerMovementSpeedRules.wildFlyingMountMinDistance(entity.m_6095_());
        if (minDist <= 0.0) {
            return;
        }
        // Entities that have an owner are exempt, so only unowned ones are blocked.
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return;
        }
        double x = entity.m_20185_();
        double z = entity.m_20189_();
        // Distance is measured horizontally from x = 0, z = 0 and compared squared. With minDist
        // 500, an entity at (300, 300) gives 180000, which is below 250000, so it does not join.
        if (x * x + z * z < minDist * minDist) {
            event.setCanceled(true);
        }
    }
}
