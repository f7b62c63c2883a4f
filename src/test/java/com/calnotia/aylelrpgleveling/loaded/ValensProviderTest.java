/*
 * Registers a logging provider for the mod's Valens currency and checks that CalnotiaRPGAPI calls
 * reach it. BankProvider records each balance, withdraw and deposit call in a list and forwards it
 * to EconMC, so balances read through EconMC and through the API agree. The test expects its first
 * registration to succeed and a second to be refused, then moves money with a deposit, a failed
 * and a successful withdrawal, and checks the balance and the logged calls.
 */
package com.calnotia.aylelrpgleveling.loaded;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.economy.IValensProvider;
import com.fishguy129.econmc.api.EconMCApi;
import com.fishguy129.econmc.api.EconMCMenuApi;
import com.fishguy129.econmc.data.BalanceSavedData;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Another mod registers its Valens provider. The first registration is kept for the whole JVM,
 * so this provider keeps EconMC's balances (it logs each call and hands it on to EconMC), leaving the
 * currency as the other tests of this start expect it.
 */
class ValensProviderTest {

    static final class BankProvider implements IValensProvider {
        /**
         * Copy-on-write, so calls logged on any thread can be read by the test; entries read like
         * "withdraw 20" and are matched as whole strings below.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public long getBalance(MinecraftServer server, UUID player) {
            calls.add("balance");
            return EconMCApi.getBalance(server, player);
        }
        @Override public boolean tryWithdraw(MinecraftServer server, UUID player, long amount) {
            calls.add("withdraw " + amount);
            // Returns EconMC's own result; the over-balance withdrawal in the test expects false
            // from here.
            return EconMCApi.trySubtract(server, player, amount);
        }
        @Override public boolean deposit(MinecraftServer server, UUID player, long amount) {
            // Reports success every time, once EconMC has added the amount.
            calls.add("deposit " + amount);
            EconMCApi.addBalance(server, player, amount);
            return true;
        }
        @Override public Map<UUID, Long> getAllBalances(MinecraftServer server) {
            // Not logged, unlike the three calls above.
            return BalanceSavedData.get(server).getAllBalancesSnapshot();
        }
        @Override public boolean hasMarket() { return true; }
        @Override public void openMarket(ServerPlayer player) { EconMCMenuApi.openShop(player); }
    }

    @Test
    void theRegisteredProviderCarriesTheModsValensCalls() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("ValensBankPlayer");
        BankProvider bank = new BankProvider();
        assertTrue(CalnotiaRPGAPI.registerValensProvider(bank));
        // A second provider is refused while the first stays in place.
        assertFalse(CalnotiaRPGAPI.registerValensProvider(new BankProvider()));
        assertTrue(CalnotiaRPGAPI.isValensEconomyAvailable());

        // start is the balance before this test; every later amount is relative to it.
        long start = CalnotiaRPGAPI.getValensBalance(p);
        assertTrue(CalnotiaRPGAPI.depositValens(p, 50));
        assertEquals(start + 50, EconMCApi.getBalance(host.server, p.m_20148_()));
        // Worked example: with start 100 and 50 deposited the balance is 150, so 151 cannot be
        // withdrawn; taking 20 then leaves 130, which is start + 30.
        assertFalse(CalnotiaRPGAPI.tryWithdrawValens(p, start + 51));
        assertTrue(CalnotiaRPGAPI.tryWithdrawValens(p, 20));
        assertEquals(start + 30, CalnotiaRPGAPI.getValensBalance(p));
        // containsAll rather than equals, because balance lookups are logged between these calls
        // too.
        assertTrue(bank.calls.containsAll(List.of("deposit 50", "withdraw " + (start + 51), "withdraw 20")), bank.calls.toString());
    }
}
