package org.bukkit;

/**
 * Stands in for Bukkit's Location. The stand-in server has no worlds, so it holds nothing.
 */
public class Location {
}
