// Stand-in for the Paper 1.21.4 server (see README.md): tasks run on the server's ticks, 20 a second.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin; this.runnable = runnable; this.period = period;
            this.next = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }

    void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.next > currentTick) continue;
            try {
                task.runnable.run();
            } catch (Throwable e) {
                Logger.getLogger("Scheduler").log(Level.WARNING, "Task #" + task.id + " of " + task.plugin.getName() + " generated an exception", e);
            }
            if (task.period <= 0) task.cancelled = true;
            else task.next = currentTick + task.period;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /**
     * This drops every plugin's tasks without marking them cancelled, so their handles still
     * report isCancelled as false; Bukkit's cancelTasks takes the plugin whose tasks to cancel.
     */
    void cancelTasks() { tasks.clear(); }
}
