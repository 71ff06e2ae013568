package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stands in for Bukkit's static access to the running server.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * The stand-in signs no one in, so it runs in offline mode.
     */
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
