// Stand-in for Forge's SimpleChannel: only the members this mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A channel of messages between the server and the client of this JVM. Sending a message encodes it
 * into a buffer (its index first), decodes it from that buffer and calls its handler as the other
 * side.
 */
public class SimpleChannel {
    /**
     * Set by the host: the server player that the in-process client plays as, or null while no
     * client is connected. Messages to the client reach it only when they target this player.
     */
    public static volatile Supplier<ServerPlayer> localClientPlayer = () -> null;

    /**
     * Set by the host: runs work a handler enqueued on the main thread of the receiving side.
     * By default the work runs at once (client and server share one thread).
     */
    public static volatile BiConsumer<LogicalSide, Runnable> mainThread = (side, work) -> work.run();

    private record MessageType<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                  Function<FriendlyByteBuf, M> decoder,
                                  BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, MessageType<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageType<?>> byClass = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public synchronized <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                                   Function<FriendlyByteBuf, MSG> decoder,
                                                   BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index " + index + " out of range on channel " + name);
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Message index " + index + " already used on channel " + name);
        }
        MessageType<MSG> type = new MessageType<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, type);
        byClass.put(messageType, type);
    }

    /** From the client to the server; the sender is the player the client plays as. */
    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = localClientPlayer.get();
        if (sender != null) {
            deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
        }
    }

    /** From the server to the target's players; only the in-process client's player can receive it. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        ServerPlayer local = localClientPlayer.get();
        if (local != null && target.players().contains(local)) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** Over one player's connection, in the given direction. */
    public <MSG> void sendTo(MSG message, Connection manager, NetworkDirection direction) {
        ServerPlayer local = localClientPlayer.get();
        if (local == null || local.f_8906_ == null || local.f_8906_.f_9742_ != manager) {
            return;
        }
        deliver(message, direction, direction == NetworkDirection.PLAY_TO_SERVER ? local : null);
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender) {
        Predicate<String> receiverAccepts = direction == NetworkDirection.PLAY_TO_CLIENT
                ? clientAcceptedVersions : serverAcceptedVersions;
        if (!receiverAccepts.test(networkProtocolVersion.get())) {
            return;
        }
        MessageType<MSG> type = (MessageType<MSG>) byClass.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        }
        ByteBuf wire = Unpooled.buffer();
        try {
            wire.writeByte(type.index());
            type.encoder().accept(message, new FriendlyByteBuf(wire));

            MessageType<MSG> received = (MessageType<MSG>) byIndex.get((int) wire.readUnsignedByte());
            MSG decoded = received.decoder().apply(new FriendlyByteBuf(wire));
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            received.handler().accept(decoded, () -> context);
        } finally {
            wire.release();
        }
    }
}
