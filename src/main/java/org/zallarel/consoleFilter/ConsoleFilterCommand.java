/*
 * Handles the consolefilter command that ConsoleFilter registers in onEnable, replying to the
 * sender with colour-coded text. With no arguments it prints the version read from config.yml.
 * Otherwise the lowercased first argument picks reload, help or an unknown-subcommand reply.
 * Reload needs the consolefilter.reload permission, and it re-reads config.yml before asking the
 * plugin to reschedule its count output task.
 */
package org.zallarel.consoleFilter;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ConsoleFilterCommand implements CommandExecutor {
    private final ConsoleFilter plugin;

    public ConsoleFilterCommand(ConsoleFilter plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // Display version information if no subcommand is provided
            String version = plugin.getConfig().getString("version", "Unknown"); // Default to "Unknown" if not found
            sender.sendMessage("§6ConsoleFilterX §fis §aactive. §fVersion: §a" + version);
            sender.sendMessage("§6Author: §0ExampleAuthor");
            sender.sendMessage("§6Usage: /ConsoleFilter <help|reload>");
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so RELOAD and Reload both match, and any
        // arguments after the first are ignored.
        String subcommand = args[0].toLowerCase();

        // Handle subcommands
        switch (subcommand) {
            case "reload":
                if (!sender.hasPermission("consolefilter.reload")) {
                    sender.sendMessage("§cYou don't have permission to use this command.");
                    return true;
                }
                // Reload plugin configuration
                plugin.reloadConfig();
                // This must follow reloadConfig so that the new interval is read. The plugin
                // cancels and reschedules the task only when the interval differs, for example
                // going from 10 to 5 minutes, so an unchanged value leaves the running timer
                // alone.
                plugin.scheduleFilteredMessagesCountTask();
                sender.sendMessage("§aConsoleFilter configuration reloaded!");

                // Play a sound to the player as a notification (only if sender is a player)
                if (sender instanceof Player player) {
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 15.0f, 1.0f);
                }

                break;

            case "help":
                showHelp(sender);
                break;

            default:
                sender.sendMessage("§cUnknown subcommand. §6Usage: /ConsoleFilter <reload|help>");
                break;
        }

        // Returning true on every path keeps Bukkit from also sending the command's usage message.
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage("§6--- ConsoleFilter Plugin Commands ---");
        sender.sendMessage("§6Commands:");
        sender.sendMessage("§6/ConsoleFilter §9- Version and Author details.");
        sender.sendMessage("§6/ConsoleFilter reload §9- Reload the plugin configuration.");
        sender.sendMessage("§6/ConsoleFilter help §9- Show this help message.");
    }
}
