/*
 * Fetches the newest version as plain text from an HTTP address and logs whether it equals the
 * version in the plugin description. The address property is read on every call. Any IOException,
 * including a non-200 status or an empty body, ends in one warning instead of reaching the caller.
 */
package org.zallarel.consoleFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update address, which the system property consolefilter.update-url overrides, for the
 * newest released version as plain text.
 */
public class UpdateChecker {
    // The resource id is not known yet: 0, as for Metrics.
    private static final String UPDATE_URL = "https://api.spigotmc.org/legacy/update.php?resource=0";
    private final ConsoleFilter plugin;

    public UpdateChecker(ConsoleFilter plugin) {
        this.plugin = plugin;
    }

    /**
     * A failed check only logs a warning.
     */
    public void checkForUpdates() {
        String currentVersion = plugin.getDescription().getVersion();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("consolefilter.update-url", UPDATE_URL)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getResponseCode sends the request, so a 404 lands in the warning below.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP status " + connection.getResponseCode());
            }
            String latestVersion;
            try (InputStream in = connection.getInputStream()) {
                // trim makes an answer of "1.2\n" equal to a running "1.2".
                latestVersion = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (latestVersion.isEmpty()) {
                throw new IOException("empty answer");
            }
            // Only an exact match counts as up to date; any other answer, even an older one, is
            // reported as new.
            if (latestVersion.equals(currentVersion)) {
                plugin.getLogger().info("ConsoleFilter is up to date (version " + currentVersion + ").");
            } else {
                plugin.getLogger().info("A new version of ConsoleFilter is available: " + latestVersion + " (running " + currentVersion + ").");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not check for updates: " + e);
        }
    }
}
