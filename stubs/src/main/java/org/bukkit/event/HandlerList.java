package org.bukkit.event;

import org.bukkit.plugin.Plugin;

/**
 * Stands in for Bukkit's HandlerList. The stand-in server has no events to unregister.
 */
public final class HandlerList {
    public static void unregisterAll(Plugin plugin) {
    }
}
