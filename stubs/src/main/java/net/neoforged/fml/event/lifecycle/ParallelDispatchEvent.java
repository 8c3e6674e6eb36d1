// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A setup event whose enqueued work the loader runs on the main thread afterwards. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable r) {
        work.add(r);
        // Completes before the work runs; NeoForge's future completes once the work has run.
        return CompletableFuture.completedFuture(null);
    }

    /** Runs and clears what listeners enqueued; the loader calls it after the post. */
    public int runEnqueuedWork() {
        int n = work.size();
        work.forEach(Runnable::run);
        work.clear();
        return n;
    }
}
