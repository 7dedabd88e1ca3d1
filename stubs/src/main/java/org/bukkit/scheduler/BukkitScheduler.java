// Stand-in for the Paper server API: delays and periods are in ticks, 20 to the second.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period);

    /** Runs the task once, at once, off the main thread. */
    BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task);

    void cancelTask(int taskId);
}
