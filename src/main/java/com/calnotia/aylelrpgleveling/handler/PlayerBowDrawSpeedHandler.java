package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.compat.bettercombat.BetterCombatCompat;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerStatPointSpender;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Accélère ou ralentit la charge de l'arc / arbalète selon les attaques par seconde du joueur.
 * L'écart au facteur neutre est cumulé par joueur en ticks fractionnaires, puis retiré par ticks entiers
 * de la durée restante via {@code LivingEntityUseItemEvent.Tick#setDuration}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerBowDrawSpeedHandler {

    /** Débit fractionnaire (ticks) à retirer par joueur : le facteur ne s'applique que sur les débits entiers. */
    private static final Map<Player, double[]> PENDING_TICKS = Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerBowDrawSpeedHandler() {}

    @SubscribeEvent
    public static void onDrawStart(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof Player player && isDrawnWeapon(event.getItem())) {
            // Clearing on Start keeps leftover ticks from a previous draw out of a new one.
            PENDING_TICKS.remove(player);    // un nouveau tir repart sans reliquat
        }
    }

    @SubscribeEvent
    public static void onDrawTick(LivingEntityUseItemEvent.Tick event) {
        if (event.getEntity() instanceof Player player && isDrawnWeapon(event.getItem())) {
            double factor = AutoAttackRules.drawSpeedFactor(attacksPerSecondOf(player));
            if (factor == 1.0) return;         // neutre : rien à toucher
            // A one-element array lets the value change in place without writing back to the map.
            // Weak keys drop players who are gone.
            double[] pending = PENDING_TICKS.computeIfAbsent(player, p -> new double[1]);
            pending[0] += factor - 1.0;        // > 1 : charge plus rapide ; < 1 : charge plus lente
            // The cast truncates toward zero, so positive and negative remainders behave the same
            // way. Factor 1.25 removes one tick every 4 ticks. Factor 0.5 gives -1 every 2 ticks,
            // and subtracting it lengthens the draw by one tick.
            int wholeTicks = (int) pending[0];
            if (wholeTicks == 0) return;
            pending[0] -= wholeTicks;          // garde le fractionnaire pour le prochain tick
            // The duration never goes below 1 tick, however large the factor.
            event.setDuration(Math.max(1, event.getDuration() - wholeTicks));
        }
    }

    /** Attaques par seconde : vitesse d'attaque avec Better Combat, sinon valeur du serveur, sinon cadence de référence. */
    private static double attacksPerSecondOf(Player player) {
        if (BetterCombatCompat.isLoaded()) {
            return player.m_21133_(Attributes.f_22283_);
        } else if (player instanceof ServerPlayer serverPlayer) {
            return PlayerStatPointSpender.getAttacksPerSecond(serverPlayer);
        } else {
            // Used only when Better Combat is absent and the player is not a ServerPlayer.
            return AutoAttackRules.bowDrawReference();    // côté client : cadence de référence
        }
    }

    private static boolean isDrawnWeapon(ItemStack stack) {
        return stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem;
    }
}
