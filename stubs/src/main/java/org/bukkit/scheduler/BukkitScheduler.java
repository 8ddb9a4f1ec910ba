/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Synchronous tasks run on the server's main thread when their tick comes; asynchronous ones on a thread of their own. */
public class BukkitScheduler {

    private record Task(long tick, Runnable runnable) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Each task gets a new daemon thread here; Bukkit uses a shared pool.
     */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getClass().getSimpleName() + " async task");
        thread.setDaemon(true);
        thread.start();
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        scheduleSyncDelayedTask(plugin, task, 0);
    }

    public synchronized void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    /** One tick of the main thread: runs the synchronous tasks that are due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.tick() <= currentTick && due.add(task));
        }
        due.forEach(task -> task.runnable().run());
    }
}
