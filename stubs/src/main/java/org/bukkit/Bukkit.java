package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stands in for Bukkit's static access to the running server.
 */
public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /**
     * The stand-in has no players, and signs no one in.
     */
    public static Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    public static boolean getOnlineMode() {
        return false;
    }

    public static String getName() {
        return "Stand-in";
    }

    public static String getVersion() {
        return "1.0";
    }
}
