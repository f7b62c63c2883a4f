package com.calnotia.aylelrpgleveling.client.target;

import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerTargetLockAction;
import com.calnotia.aylelrpgleveling.party.PartyClientCache;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Target Lock key (default {@code Tab}) asks the server to lock onto a target
 * through a {@link PacketClientToServerTargetLockAction}.
 *
 * <p>When the key is the same as the player-list key, a short press locks and hides
 * the player list, while a hold of {@link #HOLD_TICKS} or more shows the list as
 * usual without locking. With separate keys, every press locks at once.
 *
 * <p>Attacking a party member sends a target-lock action for that member instead of
 * the attack.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class TargetLockKeyBindingHandler {

    public static final KeyMapping TARGET_LOCK = new KeyMapping(
            "key.aylelrpgleveling.target_lock",
            InputConstants.Type.KEYSYM,
            258, // Tab
            "key.categories.aylelrpgleveling");

    /** A shared-key press shorter than this locks; a longer one shows the player list. */
    private static final int HOLD_TICKS = 8;

    /** Whether the key was down at the end of the previous tick. */
    private static boolean wasDown;

    /** {@link #clientTicks} when the key last went down. */
    private static long pressTick;

    /** Client ticks counted while a player exists. */
    private static long clientTicks;

    private TargetLockKeyBindingHandler() {
    }

    /** Whether the lock key is bound the same as the player-list key. */
    private static boolean sharesPlayerListKey(Minecraft mc) {
        return TARGET_LOCK.m_90850_(mc.f_91066_.f_92099_);
    }

    @Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RegisterKeys {

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(TARGET_LOCK);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without a player nothing runs, so clientTicks only advances during a session.
        if (mc.f_91074_ == null) {
            return;
        }
        com.calnotia.aylelrpgleveling.network.PacketServerToClientSyncPlayerData.applyPendingIfPresent();
        clientTicks++;
        // Runs before the screen check, so the glow is kept up while a screen is open.
        TargetLockClientState.tickGlow();

        // With a screen open, ignore the key and drop any buffered presses.
        if (mc.f_91080_ != null) {
            // A press in progress is forgotten. A key still held when the screen closes counts as
            // a fresh press.
            wasDown = false;
            // Called until it returns false, so no queued press carries over to a later tick.
            while (TARGET_LOCK.m_90859_()) {
                // Discard.
            }
            return;
        }

        boolean shared = sharesPlayerListKey(mc);
        boolean down = TARGET_LOCK.m_90857_();
        if (down && !wasDown) {
            // Example with a shared key: pressed at tick 100 and released at 107 gives 7 < 8,
            // which locks. Released at 108, it only showed the list.
            pressTick = clientTicks;
            // With the key free of the list there is no tap-vs-hold to judge; lock now.
            if (!shared) {
                sendTab();
            }
        } else if (!down && wasDown && shared && (clientTicks - pressTick) < HOLD_TICKS) {
            // Shared key released quickly: a tap, so lock.
            sendTab();
        }
        // Stored after both edge checks, so they compare against the previous tick's state.
        wasDown = down;

        // The press is read from the key state above; buffered clicks are not used.
        while (TARGET_LOCK.m_90859_()) {
            // Discard.
        }
    }

    /** Hides the player list during a short press of the shared key. */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Pre event) {
        // wasDown is the state at the end of the last tick, so hiding follows the key one tick
        // late.
        if (!wasDown) {
            return;
        }
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!sharesPlayerListKey(mc)) {
            return;
        }
        // A hold reaching HOLD_TICKS shows the list normally.
        if ((clientTicks - pressTick) < HOLD_TICKS) {
            // The list stays hidden for the first HOLD_TICKS ticks of a hold, then appears.
            event.setCanceled(true);
        }
    }

    /**
     * Attacking a party member sends a target-lock action for them and cancels the
     * attack and its swing. Anyone else gets the normal attack.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Only players other than the local one who are in the cached party are redirected.
        // Attacks on anyone else go ahead unchanged.
        if (mc.f_91076_ instanceof Player ally
                && ally != mc.f_91074_
                && PartyClientCache.isMember(ally.m_20148_())) {
            // Sends action 1 with the member's id. sendTab sends action 0 with -1.
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                    new PacketClientToServerTargetLockAction((byte) 1, ally.m_19879_()));
            event.setSwingHand(false);
            // Cancelling stops the attack. setSwingHand(false) also keeps the arm from swinging.
            event.setCanceled(true);
        }
    }

    /** Drops any remembered press so a new session starts clean. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TargetLockClientState.reset();
        // pressTick and clientTicks are kept. A new press sets pressTick before either is compared
        // again.
        wasDown = false;
    }

    private static void sendTab() {
        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(
                new PacketClientToServerTargetLockAction((byte) 0, -1));
    }
}
