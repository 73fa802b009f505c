// Stand-in for the Bukkit API's scheduler (server stand-in, see README.md): tasks run at their tick, 20 ticks a
// second while the host runs; tests may call tick() themselves. Async tasks run off the ticking thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final class Task {
        final Runnable runnable;
        final long period;
        final boolean async;
        long next;

        Task(Runnable runnable, long period, boolean async, long next) {
            this.runnable = runnable;
            this.period = period;
            this.async = async;
            this.next = next;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /**
     * The plug-in argument is ignored, where Bukkit refuses a disabled plug-in's tasks.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(task, 0, 0, false);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(task, delay, 0, false);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncPool.execute(() -> run(task));
    }

    /** Runs the task at the next tick, on the ticking thread. */
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(future, 0, 0, false);
        return future;
    }

    /** A period of 0 runs the task once. */
    public synchronized void schedule(Runnable task, long delay, long period, boolean async) {
        // Tasks cannot be cancelled, where Bukkit hands back a BukkitTask for that.
        tasks.add(new Task(task, period, async, currentTick + Math.max(1, delay)));
    }

    /** Advances one tick: runs the tasks due, the synchronous ones on the calling thread. */
    public void tick() {
        List<Task> now = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.next == currentTick) {
                    now.add(task);
                    task.next += task.period;
                }
            }
            tasks.removeIf(task -> task.period == 0 && task.next == currentTick);
        }
        for (Task task : now) {
            if (task.async) asyncPool.execute(() -> run(task.runnable));
            else run(task.runnable);
        }
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) tick();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Task threw an exception", e);
        }
    }
}
