package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.IPlayerItemSource;
import com.calnotia.aylelrpgleveling.compat.econ.EConCompat;
import com.calnotia.aylelrpgleveling.compat.econ.MerchantEconomyHandler;
import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;
import com.calnotia.aylelrpgleveling.economy.MerchantSellPriceResolver;
import com.calnotia.aylelrpgleveling.economy.PlayerItemSourceRegistry;
import com.calnotia.aylelrpgleveling.entity.ItemBuyerEntity;
import com.calnotia.aylelrpgleveling.menu.ItemBuyerMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: the client's sell-tab list was clicked.
 *
 * <p>{@code (sourceId, slot, expectedItem)} name one player item source
 * ({@link com.calnotia.aylelrpgleveling.api.IPlayerItemSource}) and the slot shown
 * at the client's click. If the stack at {@code slot} is empty or no longer
 * matches {@code expectedItem}, the contents are re-synced and nothing is
 * sold.</p>
 *
 * <p>Gating, re-validated server-side for every click:</p>
 * <ul>
 *   <li>the player currently has an {@link ItemBuyerMenu} open;</li>
 *   <li>the EConomy transaction hook is available.</li>
 * </ul>
 */
public class PacketClientToServerRequestSellItem {

    /**
     * Shared by encode and decode. The limit must be the same on both sides.
     */
    private static final int MAX_ID_LENGTH = 128;

    private final String sourceId;
    private final int slot;
    private final Item expectedItem;
    private final boolean sellWholeStack;

    public PacketClientToServerRequestSellItem(String sourceId, int slot,
                                               Item expectedItem, boolean sellWholeStack) {
        this.sourceId = sourceId == null ? "" : sourceId;
        this.slot = slot;
        this.expectedItem = expectedItem;
        this.sellWholeStack = sellWholeStack;
    }

    public static void encode(PacketClientToServerRequestSellItem packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.sourceId, MAX_ID_LENGTH);
        buf.writeInt(packet.slot);
        buf.m_236818_(BuiltInRegistries.f_257033_, packet.expectedItem);
        buf.writeBoolean(packet.sellWholeStack);
    }

    public static PacketClientToServerRequestSellItem decode(FriendlyByteBuf buf) {
        String sourceId = buf.m_130136_(MAX_ID_LENGTH);
        int slot = buf.readInt();
        Item expectedItem = buf.m_236816_(BuiltInRegistries.f_257033_);
        boolean sellWholeStack = buf.readBoolean();
        return new PacketClientToServerRequestSellItem(sourceId, slot, expectedItem, sellWholeStack);
    }

    public static void handle(PacketClientToServerRequestSellItem packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // Selling is only allowed while a merchant menu is open.
            if (!(player.f_36096_ instanceof ItemBuyerMenu)) {
                return;
            }

            if (!EConCompat.isTransactionAvailable()) {
                player.m_213846_(Component.m_237115_("chat.aylelrpgleveling.merchant.no_currency"));
                return;
            }

            IPlayerItemSource source = PlayerItemSourceRegistry.findSource(player, packet.sourceId);
            ItemStack stack = source == null ? ItemStack.f_41583_ : source.getItem(packet.slot);
            // A missing source gives an empty stack and ends up on the same re-sync path as a
            // stale view.
            if (stack.m_41619_() || !stack.m_150930_(packet.expectedItem)) {
                // Stale list view - re-sync and abort (never sell the wrong item).
                PacketClientToServerRequestItemSourceContents.sendContents(player, packet.sourceId);
                return;
            }
            if (MerchantSellPriceResolver.holdsOtherItems(stack)) {
                player.m_213846_(Component.m_237115_("chat.aylelrpgleveling.merchant.refused_container"));
                return;
            }

            int unitValue = resolveSellValue(stack);
            // 0 is a valid price, and such a sale pays nothing. Only a negative value counts as
            // having no tariff.
            if (unitValue < 0) {
                player.m_213846_(Component.m_237115_("chat.aylelrpgleveling.merchant.no_value"));
                return;
            }

            // The server's live stack size is authoritative; the amount actually
            // removed decides how much is paid.
            int quantity = packet.sellWholeStack ? stack.m_41613_() : 1;
            if (quantity <= 0) {
                return;
            }

            // The name, sample and reaction group are taken before removeItem. A removal that
            // empties the slot therefore cannot change what gets reported.
            String itemDisplayName = stack.m_41786_().getString();
            ItemStack soldSample = stack.m_255036_(1);
            // Single-item sales react by rarity; stack sales use the "stack" group.
            String reactionGroup = quantity > 1
                    ? "stack"
                    : PacketServerToClientAldricSaleReaction.groupForRarity(
                    MerchantSellPriceResolver.saleRarity(stack));
            ItemStack removed = source.removeItem(packet.slot, quantity);
            // Payment uses the amount removed, not the amount requested. For example, a request
            // for 64 that removes 40 at a unit price of 12 pays 480.
            quantity = removed.m_41613_();
            if (quantity <= 0) {
                return;
            }
            int totalValue = unitValue * quantity;

            // The balance is credited before notoriety is read. The before and after levels
            // bracket only awardSaleNotoriety.
            MerchantEconomyHandler.addBalance(player, totalValue);
            int notorietyBefore = ItemBuyerEntity.notorietyOf(player).level();
            TopCustomersData.get(player.m_20194_()).recordSale(
                    player.m_20148_(), player.m_7755_().getString(),
                    itemDisplayName, quantity, totalValue);
            int notorietyAfter = ItemBuyerEntity.awardSaleNotoriety(
                    player, soldSample, quantity).level();

            Component currency = MerchantEconomyHandler.getCurrencySymbol();
            Component message = quantity > 1
                    ? Component.m_237110_("chat.aylelrpgleveling.merchant.sold_stack",
                    new Object[]{String.valueOf(quantity), itemDisplayName,
                            String.valueOf(totalValue), currency})
                    : Component.m_237110_("chat.aylelrpgleveling.merchant.sold",
                    new Object[]{itemDisplayName, String.valueOf(totalValue), currency});
            player.m_213846_(message);

            if (notorietyAfter > notorietyBefore) {
                player.m_213846_(Component.m_237110_(
                                "chat.aylelrpgleveling.merchant.notoriety_level",
                                new Object[]{notorietyAfter})
                        .m_130940_(ChatFormatting.GOLD));
            }
            // The reaction is sent for every sale; the level is passed only when
            // notoriety went up, otherwise 0.
            PacketServerToClientAldricSaleReaction.send(player, reactionGroup,
                    notorietyAfter > notorietyBefore ? notorietyAfter : 0);

            // Let the merchant behind the open menu celebrate the sale.
            if (player.f_36096_ instanceof ItemBuyerMenu menu) {
                Entity buyerEntity = player.m_284548_().m_8791_(menu.getNpcUuid());
                if (buyerEntity instanceof ItemBuyerEntity buyer) {
                    buyer.celebrateSale();
                }
            }

            player.f_36095_.m_38946_();
            // Contents are re-synced after every completed sale so the client list matches the
            // source.
            PacketClientToServerRequestItemSourceContents.sendContents(player, packet.sourceId);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Server-side unit sell price for one stack via the shared
     * {@link MerchantSellPriceResolver}. A negative value means no tariff.
     */
    private static int resolveSellValue(ItemStack stack) {
        return MerchantSellPriceResolver.resolve(stack, MerchantConfigLoader::getSellPriceEntry, false);
    }
}
