// Stand-in for Forge's LogicalSidedProvider: only the members this mod calls.
package net.minecraftforge.common.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.LogicalSide;

import java.util.Optional;
import java.util.function.Supplier;

/** A value that each logical side answers in its own way. */
public class LogicalSidedProvider<T> {
    /** The client's level; the server side has none. */
    public static final LogicalSidedProvider<Optional<Level>> CLIENTWORLD =
            new LogicalSidedProvider<>(() -> Optional.ofNullable(Minecraft.m_91087_().f_91073_), Optional::empty);

    private final Supplier<T> client;
    private final Supplier<T> server;

    private LogicalSidedProvider(Supplier<T> client, Supplier<T> server) {
        this.client = client;
        this.server = server;
    }

    public T get(LogicalSide side) {
        return side == LogicalSide.CLIENT ? client.get() : server.get();
    }
}
