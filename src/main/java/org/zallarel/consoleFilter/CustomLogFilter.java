package org.zallarel.consoleFilter;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Denies each log event whose message contains one of the texts under Filtered-Messages in
 * config.yml, and counts it in the plugin under the first text that matched. The list is read
 * from the current configuration, so a reload applies a changed list at once.
 */
public class CustomLogFilter extends AbstractFilter {
    private final ConsoleFilter plugin;

    public CustomLogFilter(ConsoleFilter plugin) {
        this.plugin = plugin;
    }

    @Override
    public Result filter(LogEvent event) {
        String message = event.getMessage().getFormattedMessage();
        for (String text : plugin.getConfig().getStringList("Filtered-Messages")) {
            if (message.contains(text)) {
                plugin.setFilteredMessageCount(plugin.getFilteredMessageCount() + 1);
                plugin.setFilteredCountPerMessage(text, plugin.getFilteredCountPerMessage(text) + 1);
                return Result.DENY;
            }
        }
        return Result.NEUTRAL;
    }
}
