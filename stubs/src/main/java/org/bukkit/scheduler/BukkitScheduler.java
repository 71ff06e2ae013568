package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stands in for Bukkit's BukkitScheduler. Delays and periods are in server ticks, 20 a second.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
