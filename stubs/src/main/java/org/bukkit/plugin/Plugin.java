package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Stands in for Bukkit's Plugin.
 */
public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
