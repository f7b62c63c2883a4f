// Stand-in for Forge's ParallelDispatchEvent: the setup events whose work can be enqueued for the main thread.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ParallelDispatchEvent extends Event {
    private record Work(Runnable work, CompletableFuture<Void> done) {
    }

    private final List<Work> queue = new ArrayList<>();

    /** The work runs on the main thread once every listener of this event has been called. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        synchronized (queue) {
            queue.add(new Work(work, done));
        }
        return done;
    }

    /** Called by the host after posting the event: runs the enqueued work in order. */
    public void runEnqueuedWork() {
        List<Work> pending;
        synchronized (queue) {
            pending = new ArrayList<>(queue);
            queue.clear();
        }
        for (Work w : pending) {
            try {
                w.work().run();
                w.done().complete(null);
            } catch (RuntimeException | Error e) {
                w.done().completeExceptionally(e);
                throw e;
            }
        }
    }
}
