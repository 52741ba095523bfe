// Stand-in for Minecraft's LevelTicks (net.minecraft.world.ticks): a level's scheduled block (or fluid) ticks,
// run in trigger-time then scheduling order.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private record Scheduled<T>(BlockPos pos, T type, long triggerTick, long order) {}

    private final PriorityQueue<Scheduled<T>> queue = new PriorityQueue<>((a, b) -> a.triggerTick != b.triggerTick
            ? Long.compare(a.triggerTick, b.triggerTick) : Long.compare(a.order, b.order));
    private long nextOrder;

    /** Schedules a tick unless the same type is already waiting at that position (vanilla keeps the first). */
    public void schedule(BlockPos pos, T type, long triggerTick) {
        if (!hasScheduledTick(pos, type)) queue.add(new Scheduled<>(pos.immutable(), type, triggerTick, nextOrder++));
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (Scheduled<T> s : queue) if (s.type == type && s.pos.equals(pos)) return true;
        return false;
    }

    /** Runs every tick due by {@code gameTime}; ticks scheduled meanwhile for this time wait for the next call. */
    public void tick(long gameTime, BiConsumer<BlockPos, T> runner) {
        List<Scheduled<T>> due = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().triggerTick <= gameTime) due.add(queue.poll());
        for (Scheduled<T> s : due) runner.accept(s.pos, s.type);
    }
}
