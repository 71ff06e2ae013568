package org.bukkit.event;

import org.bukkit.plugin.Plugin;

/**
 * Stands in for Bukkit's HandlerList. The stand-in server fires no events, so no listener is
 * registered and there is nothing to remove.
 */
public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
    }
}
