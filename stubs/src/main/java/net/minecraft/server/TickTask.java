// Stand-in for Minecraft's TickTask: only the members this mod calls.
package net.minecraft.server;

/** A task handed to the server in a given tick. */
public class TickTask implements Runnable {
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
