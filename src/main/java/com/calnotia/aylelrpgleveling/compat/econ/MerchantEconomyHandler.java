package com.calnotia.aylelrpgleveling.compat.econ;

import com.calnotia.aylelrpgleveling.api.economy.IValensProvider;
import com.calnotia.aylelrpgleveling.economy.BalanceChangeNotifier;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * API für die Vendeur-Economy.
 *
 * <p>Intern basiert alles auf {@link IValensProvider}. Es gibt drei
 * Wege, woher eine solche Implementierung zur Laufzeit kommt:</p>
 *
 * <ol>
 *   <li>Externer Provider, registriert über {@link #registerProvider} — wins over everything else.</li>
 *   <li>Mitgelieferter Provider für econmc, abgesichert durch einen
 *       ModList-Check (lazy, nur wenn {@link #activeProvider()} gefragt wird).</li>
 *   <li>Kein Provider: Fallback auf Smaragd-Items.</li>
 * </ol>
 */
public class MerchantEconomyHandler {

    /**
     * volatile so that activeProvider's unsynchronised read sees a registration made on another
     * thread.
     */
    private static volatile IValensProvider registeredProvider = null;

    /**
     * Created lazily, only when econmc is loaded and no external provider is registered.
     */
    private static IValensProvider econMcProvider = null;

    /** Registriert einen externen Valens-Provider; nur der erste wird angenommen. */
    public static synchronized boolean registerProvider(IValensProvider provider) {
        // First registration wins. Null or later providers are rejected with false and leave the
        // current one in place.
        if (provider == null || registeredProvider != null) return false;
        registeredProvider = provider;
        return true;
    }

    /** Registrierter Provider, sonst der mitgelieferte econmc-Provider falls econmc installiert ist, sonst null. */
    private static IValensProvider activeProvider() {
        // The volatile field is read once so the null check and the return use the same value.
        IValensProvider r = registeredProvider;
        if (r != null) return r;
        if (!EConCompat.isLoaded()) return null;
        if (econMcProvider == null) econMcProvider = new EConValensProvider();
        return econMcProvider;
    }

    /** True when a Valens balance read/write implementation is available at all — either econmc
     *  present (paired with the built-in {@link EConValensProvider}) or any registered
     *  {@link IValensProvider}. */
    public static boolean isValensAvailable() {
        // Same condition under which activeProvider returns non-null, but without creating the
        // econmc provider.
        return registeredProvider != null || EConCompat.isLoaded();
    }

    /** True when the active provider offers a market/shop menu. */
    public static boolean isMarketAvailable() {
        IValensProvider p = activeProvider();
        return p != null && p.hasMarket();
    }

    /** Closes the player's open container, then opens the provider's market menu. */
    public static boolean openMarket(ServerPlayer player) {
        IValensProvider p = activeProvider();
        if (p == null || !p.hasMarket()) return false;
        // The open container is closed before the market menu is opened.
        player.m_6915_();
        p.openMarket(player);
        return true;
    }

    /** Forwards to the active {@link IValensProvider#reportsEveryBalanceChange()}. False when no Valens
     *  provider is active at all (emerald-mode). */
    public static boolean providerReportsEveryBalanceChange() {
        IValensProvider p = activeProvider();
        return p != null && p.reportsEveryBalanceChange();
    }

    /** Valens-Balance oder -1 bei „kein Valens-Provider aktiv". */
    public static long getValensBalance(MinecraftServer server, UUID player) {
        IValensProvider p = activeProvider();
        return p == null || server == null || player == null ? -1L : p.getBalance(server, player);
    }

    public static boolean tryWithdrawValens(MinecraftServer server, UUID player, long amount) {
        // Non-positive amounts succeed without touching any provider. They return true even when
        // no provider is active.
        if (amount <= 0) return true;
        IValensProvider p = activeProvider();
        if (p == null || server == null || player == null) return false;
        boolean withdrawn = p.tryWithdraw(server, player, amount);
        // The tracker is only notified after a write actually succeeded.
        if (withdrawn) notifyBalanceChanged(server, player);
        return withdrawn;
    }

    public static boolean depositValens(MinecraftServer server, UUID player, long amount) {
        if (amount <= 0) return true;
        IValensProvider p = activeProvider();
        if (p == null || server == null || player == null) return false;
        boolean deposited = p.deposit(server, player, amount);
        if (deposited) notifyBalanceChanged(server, player);
        return deposited;
    }

    /** Every-player balance snapshot from the active provider, or empty when no Valens provider is
     *  active or it reports nothing. */
    public static Map<UUID, Long> getAllValensBalances(MinecraftServer server) {
        IValensProvider p = activeProvider();
        if (p == null || server == null) return Collections.emptyMap();
        Map<UUID, Long> all = p.getAllBalances(server);
        // A provider that returns null is normalised to an empty map.
        return all == null ? Collections.emptyMap() : all;
    }

    /** Tell the balance-change tracker a player's balance just changed — called by every successful
     *  write above and exposed for callers that write through the provider directly.
     *  A no-op if that player isn't currently online on this server. */
    public static void notifyBalanceChanged(MinecraftServer server, UUID player) {
        if (server == null || player == null) return;
        // Players who are not online on this server are skipped.
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) BalanceChangeNotifier.notifyNow(online);
    }

    /**
     * Fügt dem Spieler einen Betrag (in valens) gut.
     * Ohne aktiven Provider oder wenn die Gutschrift fehlschlägt, werden Smaragde erzeugt.
     */
    public static void addBalance(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        // If a provider is active but the deposit fails, emeralds are given instead, so the credit
        // is not dropped. Example: a failed deposit of 100 yields emerald stacks of 64 and 36.
        if (activeProvider() != null &&
            depositValens(player.m_20194_(), player.m_20148_(), amount))
            return;
        // Fallback auf Smaragde
        addBalanceEmeralds(player, amount);
    }

    /**
     * This returns a player's valens balance.
     * If no economy mod is active or the balance is unavailable, this will default to the emerald count
     * in the player's inventory.
     */
    public static long getBalance(ServerPlayer player) {
        // Falls back to counting emeralds both when there is no provider and when the provider
        // reports a negative balance.
        if (activeProvider() == null) return countEmeralds(player);
        long balance = getValensBalance(player.m_20194_(), player.m_20148_());
        return balance < 0 ? countEmeralds(player) : balance;
    }

    /** The player's Valens balance, or negative when no Valens provider is active / they aren't reachable —
     *  unlike {@link #getBalance} this never falls back to emeralds. */
    public static long getValensBalanceOrNegative(ServerPlayer player) {
        if (player == null) return -1L;
        return getValensBalance(player.m_20194_(), player.m_20148_());
    }

    /** Removes the given amount of valens from a user.
     *  If no economy mod is active, this will withdraw emeralds instead.
     *  @return True if this withdrawl happened successfully, otherwise false.*/
    public static boolean removeBalance(ServerPlayer player, int amount) {
        if (amount <= 0) return true;
        // With a provider active, a failed withdrawal returns false and does not fall back to
        // emeralds. This is unlike addBalance.
        if (activeProvider() != null)
            return tryWithdrawValens(player.m_20194_(), player.m_20148_(), amount);

        return removeBalanceEmeralds(player, amount);
    }

    private static long countEmeralds(ServerPlayer player) {
        // Sums the counts of emerald stacks in that inventory list. Stacks outside it are not
        // counted.
        int total = 0;
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack stack = player.m_150109_().f_35974_.get(i);
            if (stack.m_150930_(Items.f_42616_))
                total += stack.m_41613_();
        }
        return total;
    }

    private static boolean removeBalanceEmeralds(ServerPlayer player, int amount) {
        // Checking the total first makes removal all-or-nothing: no stack is reduced unless the
        // full amount is there.
        if (countEmeralds(player) < amount) return false;
        int remaining = amount;
        // Takes from the earliest slots first and stops once the amount is covered. Example: 10
        // from stacks of 4 and 64 leaves 0 and 58.
        for (int i = 0; i < player.m_150109_().f_35974_.size() && remaining > 0; i++) {
            ItemStack stack = player.m_150109_().f_35974_.get(i);
            if (stack.m_150930_(Items.f_42616_)) {
                int toRemove = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(toRemove);
                remaining -= toRemove;
            }
        }
        return true;
    }

    private static void addBalanceEmeralds(ServerPlayer player, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            // Splits into stacks of at most 64. Example: 150 becomes 64, 64 and 22.
            int stackSize = Math.min(remaining, 64);
            ItemStack emeralds = new ItemStack(Items.f_42616_, stackSize);
            player.m_150109_().m_36054_(emeralds);
            if (!emeralds.m_41619_()) player.m_36176_(emeralds, false);
            remaining -= stackSize;
        }
    }
    
    /**
     * Returns the name of valens or emeralds, depending if an Economy Mod is installed. 
     */
    public static Component getCurrencyName() {
        // The label follows isValensAvailable, so it names valens whenever a provider exists,
        // whatever the emerald-fallback setting.
        return Component.m_237115_(isValensAvailable()
                ? "currency.aylelrpgleveling.valens"
                : "currency.aylelrpgleveling.emeralds");
    }

    /**
     * Chosen by the same test as getCurrencyName, so the symbol and the name always agree.
     */
    public static Component getCurrencySymbol() {
        return Component.m_237115_(isValensAvailable()
                ? "currency.aylelrpgleveling.valens.symbol"
                : "currency.aylelrpgleveling.emeralds.symbol");
    }
}
