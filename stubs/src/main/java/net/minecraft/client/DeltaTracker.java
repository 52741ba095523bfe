// Stand-in for Minecraft's DeltaTracker (net.minecraft.client): frame timing; the headless client draws frames on whole ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's timer: frames are drawn between ticks, so the partial tick is 0. */
    final class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 0.0F;
        }
    }
}
