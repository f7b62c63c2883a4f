package com.calnotia.aylelrpgleveling.economy;

import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Détecte les variations de la solde de chaque joueur et les annonce,
 * quelle que soit l'origine du changement.
 *
 * <p>Deux modes :
 * <ul>
 *   <li><b>Événementiel</b> — quand le fournisseur économique signale
 *       chaque changement ({@code providerReportsEveryBalanceChange()}),
 *       les notifications sont déclenchées directement via
 *       {@link #notifyNow(ServerPlayer)}.</li>
 *   <li><b>Sondage</b> (repli) — comparaison périodique de la solde pour
 *       les fournisseurs silencieux, selon l'intervalle configuré.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class BalanceChangeNotifier {

    /** Dernière solde connue (par joueur). */
    private static final Map<UUID, Long> lastKnownBalance = new HashMap<>();

    /** Compteur de ticks écoulés depuis la dernière vérification. */
    private static int tickCounter = 0;

    // -------------------------------------------------------------------------
    // Notification événementielle
    // -------------------------------------------------------------------------

    /**
     * Notifie le joueur immédiatement si sa solde a changé depuis le dernier
     * contrôle.
     */
    public static void notifyNow(ServerPlayer player) {
        // Checked again here because callers reach this directly, outside the tick loop's own
        // guard.
        if (!isActive()) return;
        sendIfChanged(player);
    }

    // -------------------------------------------------------------------------
    // Boucle de tick — repli par sondage
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server tick events fire in both START and END phases; acting on END only keeps this to
        // one pass per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!isActive()) return;
        // Les fournisseurs événementiels notifient directement : le sondage
        // serait redondant.
        if (MerchantEconomyHandler.providerReportsEveryBalanceChange()) return;

        // Re-read on every tick, so a config change applies without restart; zero or negative
        // turns polling off entirely.
        int interval = MerchantConfigLoader.getBalanceNotifyIntervalTicks();
        if (interval <= 0) return;

        // One counter for all players. With an interval of 20, every player is checked together on
        // every 20th tick.
        tickCounter++;
        if (tickCounter < interval) return;
        tickCounter = 0;

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            sendIfChanged(player);
        }
    }

    // -------------------------------------------------------------------------
    // Gestion dynamique des joueurs
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!isActive()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            // Seeding at login lets the first change after login be announced, instead of being
            // stored silently as a first observation.
            lastKnownBalance.put(player.m_20148_(), MerchantEconomyHandler.getBalance(player));
        }
    }

    /** Nettoyage mémoire à la déconnexion. */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed even when inactive, so an entry seeded earlier never outlives the session.
        lastKnownBalance.remove(event.getEntity().m_20148_());
    }

    // -------------------------------------------------------------------------
    // Envoi
    // -------------------------------------------------------------------------

    private static void sendIfChanged(ServerPlayer player) {
        long current = MerchantEconomyHandler.getBalance(player);
        Long previous = lastKnownBalance.get(player.m_20148_());

        // Première observation du joueur : on mémorise sans notifier.
        if (previous == null) {
            lastKnownBalance.put(player.m_20148_(), current);
            return;
        }

        // Example: previous 150, current 120 gives a delta of -30, shown without "+" since the
        // minus comes from the number itself.
        long delta = current - previous;
        if (delta == 0) return;

        // The stored value moves only on a real change; an unchanged balance leaves the map as it
        // was.
        lastKnownBalance.put(player.m_20148_(), current);
        String sign = delta > 0 ? "+" : "";
        // The colour prefix sits inside the delta argument, so only the delta is tinted and the
        // rest keeps the GOLD style.
        String color = delta > 0 ? "§a" : "§c";
        player.m_213846_(Component.m_237110_(
                "chat.aylelrpgleveling.balance.changed",
                String.valueOf(current),
                MerchantEconomyHandler.getCurrencyName(),
                color + sign + delta
        ).m_130940_(ChatFormatting.GOLD));
    }

    private static boolean isActive() {
        return MerchantEconomyHandler.isValensAvailable() && MerchantConfigLoader.isBalanceNotifyEnabled();
    }
}
