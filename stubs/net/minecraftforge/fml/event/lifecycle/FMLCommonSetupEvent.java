// Stand-in for Forge 47: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public FMLCommonSetupEvent() {
    }

    /** Runs the work at once, on the posting thread. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Forge instead queues the work to run later on the main thread.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
