package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.combat.RPGWeaponTypeClassifier;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerStaffAutoAttack;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Tir automatique du bâton de mana : tant que le joueur tient un bâton de mana et clique ou maintient
 * le binding d'attaque, on demande un tir au serveur (avec un verrou de quelques ticks client entre
 * deux requêtes). Le binding d'attaque vanilla est désarmé pendant ce mode, puis restauré à la sortie
 * si l'appui est toujours physique et qu'aucun écran n'est ouvert.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", value = Dist.CLIENT)
public class ClientStaffAutoAttackInputHandler {

    /** Nombre de ticks client entre deux requêtes de tir. */
    private static final int REQUEST_LOCK_TICKS = 4;

    private static int requestLockTicks = 0;
    private static boolean attackKeySuppressed = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase is handled, so the lock counts down once per tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // The countdown also runs outside the mode, so a lock set before leaving can expire before
        // re-entry.
        if (requestLockTicks > 0) {
            requestLockTicks--;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        KeyMapping attackKey = mc.f_91066_.f_92096_;

        if (!isStaffAttackMode(mc, player)) {
            // Sortie du mode : réarmer le binding si le bouton est toujours enfoncé physiquement.
            if (attackKeySuppressed) {
                attackKeySuppressed = false;
                // Re-press only when no screen is open and the button is still physically held.
                // Otherwise the binding could stay down after a release that happened while
                // suppressed.
                if (mc.f_91080_ == null && isPhysicallyDown(mc, attackKey)) {
                    attackKey.m_7249_(true);
                }
            }
            return;
        }

        // Consommer tous les clics en attente pour qu'ils ne déclenchent pas l'attaque vanilla.
        boolean attackClicked = false;
        // Draining the queue keeps vanilla from replaying these clicks. Several clicks still yield
        // a single request.
        while (attackKey.m_90859_()) {
            attackClicked = true;
        }
        // The binding is forced up every tick in this mode, so a held button is only visible
        // through the raw GLFW state.
        boolean physicallyHeld = isPhysicallyDown(mc, attackKey);

        attackKey.m_7249_(false);
        attackKeySuppressed = true;

        if (!attackClicked && !physicallyHeld) {
            return;
        }

        // Verrou : évite de renvoyer une requête à chaque tick.
        if (requestLockTicks > 0) {
            return;
        }

        ItemStack stack = player.m_21205_();
        // Rien à envoyer tant que l'objet tenu est en cooldown.
        if (player.m_36335_().m_41519_(stack.m_41720_())) {
            return;
        }

        CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerStaffAutoAttack());
        requestLockTicks = REQUEST_LOCK_TICKS;
    }

    /**
     * Le mode est actif quand le joueur est en jeu sans écran ouvert, n'est ni spectateur ni en train
     * d'utiliser un objet, tient un bâton de mana et ne vise pas un bloc.
     */
    private static boolean isStaffAttackMode(Minecraft mc, LocalPlayer player) {
        if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            return false;
        }
        if (player.m_5833_() || player.m_6117_()) {
            return false;
        }
        if (!RPGWeaponTypeClassifier.isManaStaff(player.m_21205_())) {
            return false;
        }
        // A null hit result counts as not aiming at a block.
        return mc.f_91077_ == null || mc.f_91077_.m_6662_() != HitResult.Type.BLOCK;
    }

    /** Lit l'état physique d'un binding (clavier ou souris), indépendamment de l'état du
     *  {@link KeyMapping}. */
    private static boolean isPhysicallyDown(Minecraft mc, KeyMapping binding) {
        InputConstants.Key key = binding.getKey();
        long window = mc.m_91268_().m_85439_();
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(window, key.m_84873_());
        }
        // Input types other than mouse and keysym always read as released.
        return false;
    }
}
