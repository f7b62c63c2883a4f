package com.calnotia.aylelrpgleveling.economy.network;

import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.economy.client.VanillaItemPriceClientCache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serveur -> client : table des prix de vente des items vanilla (clés {@code @override:},
 * {@code $stackable:} et {@code $...} comprises), pour l'affichage côté client.
 */
public class PacketServerToClientSyncVanillaPrices {

    private final Map<String, Integer> prices;

    public PacketServerToClientSyncVanillaPrices(Map<String, Integer> prices) {
        // Null becomes an empty table, so encode always has a map to write.
        this.prices = prices == null ? new HashMap<>() : prices;
    }

    public static PacketServerToClientSyncVanillaPrices fromConfig() {
        return new PacketServerToClientSyncVanillaPrices(MerchantConfigLoader.getAllVanillaPrices());
    }

    public static void encode(PacketServerToClientSyncVanillaPrices packet, FriendlyByteBuf buf) {
        // The count is written first; decode reads exactly that many key/price pairs.
        buf.m_130130_(packet.prices.size());
        for (Map.Entry<String, Integer> entry : packet.prices.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.m_130130_(entry.getValue());
        }
    }

    public static PacketServerToClientSyncVanillaPrices decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        Map<String, Integer> prices = new HashMap<>();
        for (int i = 0; i < size; i++) {
            prices.put(buf.m_130277_(), buf.m_130242_());
        }
        return new PacketServerToClientSyncVanillaPrices(prices);
    }

    public static void handle(PacketServerToClientSyncVanillaPrices packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VanillaItemPriceClientCache.setPrices(packet.prices)));
        ctx.get().setPacketHandled(true);
    }
}
