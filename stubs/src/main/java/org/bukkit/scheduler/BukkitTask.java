package org.bukkit.scheduler;

/**
 * Stands in for Bukkit's BukkitTask: a scheduled task.
 */
public interface BukkitTask {
    void cancel();
}
