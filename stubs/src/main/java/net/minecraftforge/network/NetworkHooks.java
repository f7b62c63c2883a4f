// Stand-in for Forge's NetworkHooks: only the members this mod calls.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

import java.util.function.Consumer;

public class NetworkHooks {
    /** Opens, on the client of a player, the screen of a menu the server has just opened for that player. */
    @FunctionalInterface
    public interface ClientScreenOpener {
        void open(ServerPlayer player, int windowId, AbstractContainerMenu serverMenu, Component title, FriendlyByteBuf extraData);
    }

    /** Set by the host; while null, menus open on the server only. */
    public static volatile ClientScreenOpener clientScreenOpener;

    private static int windowCounter;

    /**
     * Opens a menu on the server for the player, then hands the client the window id, the title and
     * the extra data that extraDataWriter wrote, for its own copy of the menu.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        int windowId = nextWindowId();
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        player.f_36096_ = menu;
        ClientScreenOpener opener = clientScreenOpener;
        if (opener != null) {
            opener.open(player, windowId, menu, containerSupplier.m_5446_(), extraData);
        }
    }

    private static synchronized int nextWindowId() {
        windowCounter = windowCounter % 100 + 1;
        return windowCounter;
    }
}
