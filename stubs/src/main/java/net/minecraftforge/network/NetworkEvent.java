// Stand-in for Forge's NetworkEvent: only the members this mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.concurrent.CompletableFuture;

public class NetworkEvent {
    /** What a message handler knows about the message it was given. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player who sent the message; null for a message the server sent to a client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        /** Runs the work on the main thread of the side that received the message. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            LogicalSide side = direction == NetworkDirection.PLAY_TO_SERVER ? LogicalSide.SERVER : LogicalSide.CLIENT;
            CompletableFuture<Void> done = new CompletableFuture<>();
            SimpleChannel.mainThread.accept(side, () -> {
                try {
                    runnable.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }
    }
}
