package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stands in for a Bukkit server, which no registry here serves. It loads the plug-ins in
 * plugins/, ticks their tasks 20 times a second and runs console lines: a plug-in's command, say
 * and stop. It has no worlds and no players.
 */
public class Server {
    private static final Logger LOG = LogManager.getLogger("Server");
    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Scheduler scheduler = new Scheduler();

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /**
     * Loads and enables the plug-in whose jar or classes folder holds plugin.yml. Its data folder
     * is plugins/<name>/.
     */
    public JavaPlugin load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        description.getCommands().keySet().forEach(name -> commands.put(name.toString(), new PluginCommand()));
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    public void tick() {
        scheduler.tick();
    }

    /**
     * Runs a console line: "say <text>" logs the text as the server, and a plug-in's command, in
     * any case, runs with its arguments.
     */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (words[0].equalsIgnoreCase("say")) {
            LOG.info("[Server] " + line.trim().substring(3).trim());
        } else if (command != null) {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command: " + words[0]);
        }
    }

    /**
     * Disables every plug-in.
     */
    public void stop() {
        plugins.forEach(plugin -> plugin.setEnabled(false));
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File("plugins"));
        File[] jars = server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.load(jar);
            } catch (Exception e) {
                LOG.error("Could not load " + jar, e);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        CommandSender console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                System.out.println(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        LOG.info("Done. Type a command, or stop.");
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equalsIgnoreCase("stop")) {
                    server.stop();
                    System.exit(0);
                } else if (!line.isBlank()) {
                    server.dispatch(console, line);
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    /**
     * Runs each task on the tick its delay or period comes to. A task that throws is logged, and
     * the others go on.
     */
    private static class Scheduler implements BukkitScheduler {
        private final List<Task> tasks = new ArrayList<>();
        private long currentTick;

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return runTaskTimer(plugin, task, 0, 0);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            Task scheduled = new Task(plugin, task, currentTick + delay, period);
            tasks.add(scheduled);
            return scheduled;
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        }

        void tick() {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (!task.cancelled && task.nextRun <= currentTick) {
                    try {
                        task.runnable.run();
                    } catch (Throwable e) {
                        LOG.error("A task of " + task.plugin.getDescription().getName() + " failed", e);
                    }
                    task.nextRun = currentTick + task.period;
                    task.cancelled |= task.period <= 0;
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    private static class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextRun;
        boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
