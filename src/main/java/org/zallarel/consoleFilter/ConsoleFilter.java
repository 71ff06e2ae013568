package org.zallarel.consoleFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point. It installs a filter on the log4j root logger and keeps filtered-message
 * counts in memory only. Those counts are added to filteredMessagesCount.yml when the plugin is
 * disabled.
 */
public final class ConsoleFilter extends JavaPlugin {
    /**
     * Static so getPluginLogger() can reach it, but it stays null until onEnable assigns it.
     */
    private static Logger logger;
    private int filteredMessageCount = 0;
    private Map<String, Integer> filteredCountPerMessage = new HashMap<>();
    private File dataFile;
    private FileConfiguration dataConfig;
    private BukkitTask scheduledTask;
    /**
     * -1 never equals a valid interval, because intervals are forced positive, so the first call
     * always schedules the task.
     */
    private int currentIntervalMinutes = -1;
    private Metrics metrics;
    private CustomLogFilter logFilter;

    @Override
    public void onEnable() {
        // Initialize logger
        logger = getLogger();

        // Setup configuration file 
        setupConfigurationFile();

        // Load configuration values
        boolean checkForUpdates = getConfig().getBoolean("Check-For-Updates", true);
        // Both flags are read once here at enable time. The reload subcommand does not read them
        // again.
        boolean outputFilteredMessagesCount = getConfig().getBoolean("Output-Filtered-Messages-Count-To-Console", true);

        // Setup data file for persisting filtered message counts
        setupFilteredMessagePersistenceDataFile();

        // Apply console message filtering
        hideConsoleMessages();

        // Register commands
        initializeCommands();

        // Plugin metrics
        metrics = new Metrics(this, 0);

        // Schedule update checks for plugin
        if (checkForUpdates) {
            scheduleUpdateChecker();
        }

        // Schedule periodic task to output the filtered message count
        if (outputFilteredMessagesCount) {
            scheduleFilteredMessagesCountTask();
        }

        logger.info("ConsoleFilter enabled...");
    }

    private void initializeCommands() {
        // Register command for handling plugin-related actions
        getCommand("consolefilter").setExecutor(new ConsoleFilterCommand(this));
    }

    private void setupConfigurationFile() {
        // Set up plugin configuration
        File configFile = new File(getDataFolder(), "config.yml");
        // The config is created or brought up to date before onEnable reads any of its values.
        if (!configFile.exists()) {
            saveDefaultConfig(); // If no config exists, create a new one
            logger.info("Default configuration created.");
        } else {
            logger.info("Configuration file found, Checking for updates ...");
            updateConfig(); // Otherwise, update the existing config
        }
    }

    @Override
    public void onDisable() {
        // Read the "Save Filtered Count" option from the config
        boolean saveFilteredCount = getConfig().getBoolean("Save-Filtered-Count", true);
        // A plain integer left at Filtered-Messages-Count is turned into the section form. The
        // scalar must be cleared first, because a path cannot hold a value and child keys at once.
        if (saveFilteredCount) {
            // Step 1: Check if there's an existing value at 'Filtered-Messages-Count'
            if (getDataConfig().isInt("Filtered-Messages-Count")) {
                // Retrieve the old value
                int oldTotal = getDataConfig().getInt("Filtered-Messages-Count");
                
                // Step 2: Remove the old value by setting it to null (this deletes the key)
                getDataConfig().set("Filtered-Messages-Count", null);  // Removes the old key
                
                // Step 3: Safely set the value at 'Filtered-Messages-Count.Total'
                // Ensure we set a default value (0) if 'Total' does not exist
                int currentTotal = getDataConfig().getInt("Filtered-Messages-Count.Total", 0);  // Default value 0 if not present
                // The key was just cleared, so currentTotal is 0 here and Total becomes oldTotal.
                // For example, an old value of 120 gives Total 120, and a session of 30 then makes
                // it 150.
                getDataConfig().set("Filtered-Messages-Count.Total", currentTotal + oldTotal);
            }
            
            // Update total count (retrieve from the new structure)
            // Make sure that the 'Total' key exists by using the default value 0 if not found
            int existingTotal = getDataConfig().getInt("Filtered-Messages-Count.Total", 0);  // Default value is 0 if not present
            // Total grows across sessions, while LastSessionCount below is overwritten with this
            // session's count only.
            getDataConfig().set("Filtered-Messages-Count.Total", existingTotal + getFilteredMessageCount());
    
            getDataConfig().set("Filtered-Messages-Count.LastSessionCount", getFilteredMessageCount());
    
            // Update counts for each filtered message
            for (Map.Entry<String, Integer> entry : filteredCountPerMessage.entrySet()) {
                // Remove all dots from the key
                String keyword = entry.getKey().replace(".", "");  // Removes all dots
                // Dots are stripped because '.' is the YAML path separator. As a result, keys such
                // as "a.b" and "ab" add into the same Filtered-Messages-Count.ab.Count entry.
                int newCount = entry.getValue();
                
                // Create the cleaned-up key path
                String path = "Filtered-Messages-Count." + keyword;  // Use the cleaned-up keyword
                
                // Safely retrieve the existing count
                int existingCount = getDataConfig().getInt(path + ".Count", 0); // Default to 0 if not set
                
                // Update the count
                int totalCount = existingCount + newCount;
                getDataConfig().set(path + ".Count", totalCount);
            }
            
            // Save the current date of the save operation
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Server local time, for example "2024-01-31 23:59:05"; this replaces any earlier
            // value.
            String lastSaveDate = dateFormat.format(new Date());  // Get current date in yyyy-MM-dd HH:mm:ss format
            getDataConfig().set("Last-Save-Date", lastSaveDate);  // Store the date in the config
    
            // Save the data file with the updated values
            saveDataFile();  // Save all changes to the file
        }
    
        // Cancel any scheduled tasks to prevent further execution after disabling
        Bukkit.getScheduler().cancelTasks(this);
        
        // Unregister all event listeners to clean up any event registrations
        HandlerList.unregisterAll(this);
        // Detach the log filter; a re-enable adds a new one
        ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).get().removeFilter(logFilter);
        
        logger.info("ConsoleFilter plugin has been disabled.");
    }
    


    /**
     * The folder must exist before createNewFile, which fails when the parent directory is
     * missing. A new empty file loads as an empty configuration, so every count starts from its
     * default of 0.
     */
    private void setupFilteredMessagePersistenceDataFile() {
        // Set up the data file for keeping track of the filtered message count
        File pluginDataFolder = getDataFolder();
        if (!pluginDataFolder.exists()) {
            pluginDataFolder.mkdirs(); // Create the folder if it doesn't exist
        }

        dataFile = new File(pluginDataFolder, "filteredMessagesCount.yml");
        if (!dataFile.exists()) {
            try {
                if (dataFile.createNewFile()) {  // Check if file creation succeeded
                    logger.info("Created new filteredMessagesCount.yml file.");
                }
            } catch (IOException e) {
                logger.severe("Could not create filteredMessagesCount.yml file: " + e.getMessage());
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }
    
    /**
     * Save failures are only logged, so the caller never sees an exception.
     */
    public void saveDataFile() {
        try {
            dataConfig.save(dataFile);
            logger.info("Filtered message count and last save date updated in FilteredMessagesCount.yml");
        } catch (IOException e) {
            logger.severe("Could not save filteredMessagesCount.yml file: " + e.getMessage());
        }
    }
    
    public FileConfiguration getDataConfig() {
        return this.dataConfig;
    }
    

    /**
     * Syncs config.yml with the bundled default, but only for top-level keys. Children inside an
     * existing section are neither added nor removed. The bundled config.yml must contain a
     * "version" key, because defaultVersion is dereferenced.
     */
    public void updateConfig() {
        FileConfiguration currentConfig = getConfig(); // This loads config.yml
        FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(getResource("config.yml")));
    
        boolean changesMade = false;
        StringBuilder addedValues = new StringBuilder("Added: ");
        StringBuilder updatedValues = new StringBuilder("Updated: ");
        StringBuilder removedValues = new StringBuilder("Removed: ");
    
        // Check and update the version if necessary
        String defaultVersion = defaultConfig.getString("version");
        String currentVersion = currentConfig.getString("version");
        // currentVersion may be null; equals then returns false and the bundled version is
        // written.
        if (!defaultVersion.equals(currentVersion)) {
            currentConfig.set("version", defaultVersion);
            updatedValues.append("version, ");
            changesMade = true;
        }
    
        // Check for missing keys and only add missing ones
        for (String key : defaultConfig.getKeys(true)) {
            // Exclude nested keys
            if (!key.contains(".") && !currentConfig.isSet(key)) {
                // A missing top-level section is copied together with all of its children.
                currentConfig.set(key, defaultConfig.get(key));
                addedValues.append(key).append(", ");
                changesMade = true;
            }
        }
    
        // Remove keys that are not present in the default config (ignoring nested keys)
        Set<String> currentKeys = currentConfig.getKeys(true);
        for (String currentKey : currentKeys) {
            // Exclude nested keys
            if (!currentKey.contains(".") && !defaultConfig.isSet(currentKey)) {
                currentConfig.set(currentKey, null); // Remove key from config
                removedValues.append(currentKey).append(", ");
                changesMade = true;
            }
        }
    
        // Save changes only if necessary
        if (changesMade) {
            saveConfig(); // Save updated config.yml file
            logger.info("[Configuration updated]");
    
            // Log detailed added, updated, and removed values
            if (addedValues.length() > 7) { // "Added: " has length 7
                logger.info(addedValues.toString());
            }
            if (updatedValues.length() > 9) { // "Updated: " has length 9
                logger.info(updatedValues.toString());
            }
            if (removedValues.length() > 9) { // "Removed: " has length 9
                logger.info(removedValues.toString());
            }
        } else {
            logger.info("Configuration is up to date.");
        }
    }
    
     // Method to access the logger statically
    public static Logger getPluginLogger() {
        return logger;
    }

    /**
     * The cast requires log4j-core as the logging backend. onDisable removes the filter again.
     */
    public void hideConsoleMessages() {
        // Apply custom log filtering to hide specific console messages
        org.apache.logging.log4j.core.Logger rootLogger = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();
        logFilter = new CustomLogFilter(this);
        rootLogger.addFilter(logFilter);
    }

    public int getFilteredMessageCount() {
        return filteredMessageCount;
    }

    public void setFilteredMessageCount(int filteredMessageCount) {
        this.filteredMessageCount = filteredMessageCount;
    }

    /**
     * Returns 0 for keys never seen; keys are stored as given, and dots are removed only when
     * saving.
     */
    public int getFilteredCountPerMessage(String key) {
        return filteredCountPerMessage.getOrDefault(key, 0);
    }

    /**
     * Replaces the stored value rather than adding to it, so the caller supplies the new running
     * count.
     */
    public void setFilteredCountPerMessage(String key, int count) {
        filteredCountPerMessage.put(key, count);
    }

    /**
     * Also called on reload. A non-positive interval falls back to 10 minutes. An unchanged
     * interval keeps the running task, so its 35-second start delay is not restarted.
     */
    public void scheduleFilteredMessagesCountTask() {
        // Get the interval in minutes from the config file
        int newIntervalMinutes = getConfig().getInt("Output-Filtered-Messages-Count-Interval", 10);
    
        // Check if the interval is valid
        if (newIntervalMinutes <= 0) {
            logger.warning("Invalid interval value in config.yml ('Output-Filtered-Messages-Count-Interval'). It must be a positive number. Defaulting to 10 minutes.");
            newIntervalMinutes = 10; // Default to 10 minutes if the value is invalid
        }
    
        // If the interval hasn't changed, do nothing
        if (newIntervalMinutes == currentIntervalMinutes) {
            return; // No change in interval, don't reschedule
        }
    
        // Update the current interval
        currentIntervalMinutes = newIntervalMinutes;
    
        // Cancel any existing scheduled task
        if (scheduledTask != null) {
            scheduledTask.cancel();
            logger.info("Detected interval change. Previous Filter Messages Count task canceled.");
        }
    
        // Convert minutes to ticks (20 ticks = 1 second, so 20 * 60 * minutes in ticks)
        int intervalTicks = newIntervalMinutes * 60 * 20;
    
        // Schedule the task at the interval specified, with a delay of 35 seconds (700 ticks)
        logger.info("Scheduling the count output for filtered messages ...");
        // The first output comes 700 ticks after scheduling. The timer is kept so a later interval
        // change can cancel it.
        scheduledTask = new BukkitRunnable() {
            @Override
            public void run() {
                logger.info("Total filtered messages so far: " + getFilteredMessageCount());
            }
        }.runTaskTimer(this, 700L, intervalTicks); // Initial delay of 35 seconds (700 ticks), then repeat every interval
    
        logger.info("Filter Messages Count Console Output Scheduled. Runs every " + newIntervalMinutes + " minutes.");
    }
    

    /**
     * The first run starts one tick after scheduling, then repeats every 1,728,000 ticks, which is
     * 24 hours only at 20 ticks per second. A lagging server stretches the period.
     */
    private void scheduleUpdateChecker() {
        //Schedule update checker every 24 hours
        logger.info("Scheduling Update Checker ...");
        final UpdateChecker updateChecker = new UpdateChecker(this);
        new BukkitRunnable() {
            @Override
            public void run() {
                // Each timer tick queues the actual check as its own main-thread task.
                getServer().getScheduler().runTask(ConsoleFilter.this, new Runnable() {
                    @Override
                    public void run() {
                        // Call the checkForUpdates method from UpdateChecker
                        updateChecker.checkForUpdates();
                    }
                });
            }
        }.runTaskTimer(this, 0L, 1728000L);  // Run every 24 hours (20 ticks * 60 seconds * 60 minutes * 24)
        logger.info("Update Checker Scheduled ...");
    }

}
