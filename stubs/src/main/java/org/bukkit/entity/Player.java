package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/**
 * Stands in for Bukkit's Player: a sender who can hear sounds.
 */
public interface Player extends CommandSender {
    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
