// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, for corpsebound's build and runs.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

/** Posted on each mod's bus when the client sets up. */
public class FMLClientSetupEvent extends net.minecraftforge.eventbus.api.Event {
    /** Everything runs on one thread here, so the work runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
