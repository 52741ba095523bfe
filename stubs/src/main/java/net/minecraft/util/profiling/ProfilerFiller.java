// Stand-in for Minecraft's ProfilerFiller (net.minecraft.util.profiling): the profiler handed to reload listeners.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
        @Override public void push(String name) { }
        @Override public void pop() { }
    };

    void push(String name);

    void pop();
}
