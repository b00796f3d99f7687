// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final LongSupplier clock;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;

    public BukkitScheduler(LongSupplier currentTick) { this.clock = currentTick; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // A period of 0 gives a one-shot task here; the real server's scheduler treats a period of
        // 0 as 1 and repeats every tick.
        BukkitTask t = new BukkitTask(nextId++, plugin, task, clock.getAsLong() + Math.max(1, delay), period <= 0 ? -1 : period);
        tasks.add(t);
        return t;
    }
    public void cancelTasks(Plugin plugin) { tasks.stream().filter(t -> t.getOwner() == plugin).forEach(BukkitTask::cancel); }

    public void tick(long now) {
        tasks.removeIf(BukkitTask::isCancelled);
        List<BukkitTask> due = new ArrayList<>(tasks.stream().filter(t -> t.nextRun <= now).toList());
        due.sort(Comparator.<BukkitTask>comparingLong(t -> t.nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period > 0) t.nextRun = now + t.period; else t.cancel();
            try {
                t.task.run();
            } catch (RuntimeException | Error e) {
                t.getOwner().getLogger().log(Level.WARNING, "Task #" + t.getTaskId() + " for " + t.getOwner().getName() + " generated an exception", e);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
