package com.calnotia.aylelrpgleveling.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Boire une potion prise dans une pile : le resultat de l'usage est le reste de la pile, pas une
 * fiole vide. Si aucune fiole vide n'est arrivee dans l'inventaire pendant la gorgee, on en lache
 * une au joueur.
 *
 * Le nombre de fioles vides est releve au debut de l'usage et oublie a la fin (Stop ou Finish)
 * ou a la deconnexion.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PotionStackDrinkEmptyBottleDropHandler {

    /**
     * The map is keyed by player UUID. An entry exists only between the start of a potion drink
     * and its Finish, Stop or logout.
     */
    private static final Map<UUID, Integer> EMPTY_BOTTLES_AT_START = new HashMap<>();

    private PotionStackDrinkEmptyBottleDropHandler() {}

    @SubscribeEvent
    public static void onDrinkStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Creative-mode use and non-potion items get no entry, so Finish ignores them.
        if (event.getItem().m_150930_(Items.f_42589_)
                && !player.m_150110_().f_35937_) {
            EMPTY_BOTTLES_AT_START.put(player.m_20148_(),
                    player.m_150109_().m_18947_(Items.f_42590_));
        }
    }

    @SubscribeEvent
    public static void onDrinkFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Removing the entry here ensures each start gives at most one check.
        Integer emptyBottlesAtStart = EMPTY_BOTTLES_AT_START.remove(player.m_20148_());
        if (emptyBottlesAtStart == null) {
            return;
        }
        ItemStack result = event.getResultStack();
        if (result.m_41619_() || result.m_150930_(Items.f_42590_)) {
            return; // pas de resultat, ou le resultat est deja la fiole vide
        }
        // Example: 3 empty bottles at the start and still 3 now means none arrived, so one is
        // dropped; 4 means the game already gave it.
        if (player.m_150109_().m_18947_(Items.f_42590_)
                > emptyBottlesAtStart) {
            return; // une fiole vide a deja ete ajoutee a l'inventaire
        }
        player.m_36176_(new ItemStack(Items.f_42590_), false);
    }

    @SubscribeEvent
    public static void onDrinkStop(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // An interrupted drink forgets its count so a later Finish cannot use a stale value.
            EMPTY_BOTTLES_AT_START.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry on logout keeps the static map from keeping entries for players who
        // left.
        EMPTY_BOTTLES_AT_START.remove(event.getEntity().m_20148_());
    }
}
