package org.bukkit;

/**
 * Stands in for Bukkit's sounds: the one the plug-in plays.
 */
public enum Sound {
    BLOCK_NOTE_BLOCK_BELL
}
