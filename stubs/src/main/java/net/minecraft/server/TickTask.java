// Stand-in for Minecraft's TickTask: only the members this mod calls.
package net.minecraft.server;

/** A task handed to the server, stamped with the tick it was made in. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
