package org.zallarel.consoleFilter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleFilterTest {
    /**
     * Counts file under plugins/; the tests expect it to be created empty at start and filled on
     * stop.
     */
    private static final String DATA = "ConsoleFilter/filteredMessagesCount.yml";
    @TempDir
    File dir;
    private final List<String> console = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private boolean permitted = true;
    /**
     * Replies and played sound names share one list, so tests can assert their exact order;
     * permitted drives every permission check.
     */
    private final Player sender = new Player() {
        public void sendMessage(String message) {
            messages.add(message);
        }

        public boolean hasPermission(String permission) {
            return permitted;
        }

        public Location getLocation() {
            return null;
        }

        public void playSound(Location location, Sound sound, float volume, float pitch) {
            messages.add(sound.name());
        }
    };
    private Server server;
    private ConsoleFilter plugin;
    private String version;

    @BeforeEach
    void newServerProcess() throws Exception {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.reconfigure(); // drops the filters of earlier plug-ins
        // Keeps only the formatted message, so the "[ConsoleFilter] " prefix that the plugin
        // logger adds stays in each line for printed to match.
        AbstractAppender appender = new AbstractAppender("Test", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent event) {
                console.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        write("bStats/config.yml", "enabled: false\n"); // no test sends metrics
    }

    private void start() throws Exception {
        server = new Server(file(""));
        plugin = (ConsoleFilter) server.load(new File("target/classes"));
        version = plugin.getDescription().getVersion();
    }

    private File file(String path) {
        return new File(dir, "plugins/" + path);
    }

    private void write(String path, String text) throws Exception {
        file(path).getParentFile().mkdirs();
        Files.writeString(file(path).toPath(), text);
    }

    private YamlConfiguration read(String path) {
        return YamlConfiguration.loadConfiguration(file(path));
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    private List<String> printed(String prefix) {
        return console.stream().filter(line -> line.startsWith(prefix)).toList();
    }

    /**
     * Saving first lets the reload command read the changed value; each permitted reload also adds
     * a reply and a bell to messages.
     */
    private void configureAndReload(String key, Object value) {
        plugin.getConfig().set(key, value);
        plugin.saveConfig();
        server.dispatch(sender, "consolefilter reload");
    }

    @Test
    void startCreatesFilesAndTheCommandAnswers() throws Exception {
        start();
        assertEquals(version, read("ConsoleFilter/config.yml").getString("version"));
        assertEquals(0, file(DATA).length());
        assertTrue(read("bStats/config.yml").isSet("serverUuid"));
        // The bare command answers at index 0, the help ends at index 7 and the unknown subcommand
        // answers at 8.
        for (String line : List.of("ConsoleFilter", "consolefilter HELP", "consolefilter nothing")) {
            server.dispatch(sender, line);
        }
        assertEquals("§6ConsoleFilterX §fis §aactive. §fVersion: §a" + version, messages.get(0));
        assertEquals("§6/ConsoleFilter help §9- Show this help message.", messages.get(7));
        assertEquals("§cUnknown subcommand. §6Usage: /ConsoleFilter <reload|help>", messages.get(8));
    }

    @Test
    void startBringsAnOlderConfigUpToDateAndKeepsItsValues() throws Exception {
        // Old-Key must be dropped and the set interval 5 kept while the version is raised.
        write("ConsoleFilter/config.yml", "version: '0.1'\nOld-Key: 1\nOutput-Filtered-Messages-Count-Interval: 5\n");
        start();
        YamlConfiguration config = read("ConsoleFilter/config.yml");
        assertEquals(version, config.getString("version"));
        assertFalse(config.isSet("Old-Key"));
        // Default false makes the assertion fail unless the upgrade added the key.
        assertTrue(config.getBoolean("Save-Filtered-Count", false));
        assertEquals(5, config.getInt("Output-Filtered-Messages-Count-Interval"));
    }

    @Test
    void reloadNeedsPermissionAndReschedulesOnlyAChangedInterval() throws Exception {
        start();
        permitted = false;
        server.dispatch(sender, "consolefilter reload");
        permitted = true;
        server.dispatch(sender, "consolefilter reload");
        // Neither the refused reload nor one with the interval unchanged may log an interval
        // change.
        assertEquals(List.of(), printed("[ConsoleFilter] Detected interval change"));
        configureAndReload("Output-Filtered-Messages-Count-Interval", 1);
        String reloaded = "§aConsoleFilter configuration reloaded!";
        assertEquals(List.of("§cYou don't have permission to use this command.", reloaded, "BLOCK_NOTE_BLOCK_BELL", reloaded, "BLOCK_NOTE_BLOCK_BELL"), messages);
        tick(1900); // the old task is canceled: one output at 700 ticks, the next 1200 later
        // A still-running old task would add outputs beyond these two.
        assertEquals(2, printed("[ConsoleFilter] Total filtered messages so far").size());
    }

    @Test
    void countIsPrinted700TicksAfterStart() throws Exception {
        start();
        // 699 silent ticks followed by one more pin the first output to tick 700.
        tick(699);
        assertEquals(List.of(), printed("[ConsoleFilter] Total filtered messages so far"));
        tick(1);
        assertTrue(console.contains("[ConsoleFilter] Total filtered messages so far: 0"));
    }

    @Test
    void filterHidesAndCountsTheTextsOfTheCurrentList() throws Exception {
        start();
        // be.ta holds a dot, which configuration paths split on; the test expects its count under
        // beta.
        configureAndReload("Filtered-Messages", List.of("alpha", "be.ta"));
        // "two be.ta alpha" matches both texts but counts only under alpha, the first entry, so
        // alpha gets 2 and beta 1. "four" prints now and is filtered once after the next reload,
        // for a total of 4.
        for (String text : List.of("one alpha", "two be.ta alpha", "three be.ta", "four")) {
            server.dispatch(sender, "say " + text);
        }
        configureAndReload("Filtered-Messages", List.of("four"));
        server.dispatch(sender, "say four");
        assertEquals(List.of("[Server] four"), printed("[Server]"));
        server.stop();
        YamlConfiguration counts = read(DATA);
        assertEquals(4, counts.getInt("Filtered-Messages-Count.Total"));
        assertEquals(2, counts.getInt("Filtered-Messages-Count.alpha.Count"));
        assertEquals(1, counts.getInt("Filtered-Messages-Count.beta.Count"));
        assertEquals(1, counts.getInt("Filtered-Messages-Count.four.Count"));
    }

    @Test
    void stopAddsTheSessionToTheTotalAndTurnsAnOldPlainCountIntoIt() throws Exception {
        // An older layout that holds the total as a plain number, 120.
        write(DATA, "Filtered-Messages-Count: 120\n");
        start();
        server.dispatch(sender, "say Can't keep up! Is the server overloaded?");
        server.stop();
        // 120 carried over plus the one filtered line gives 121.
        assertEquals(121, read(DATA).getInt("Filtered-Messages-Count.Total"));
        assertTrue(read(DATA).isSet("Last-Save-Date"));
        // Resets logging as a new process would, so only the second plugin's filter sees the next
        // line.
        newServerProcess();
        start();
        server.dispatch(sender, "say moved too quickly!");
        server.stop();
        YamlConfiguration counts = read(DATA);
        // 121 plus one is 122; LastSessionCount holds only this session's 1, and the first
        // session's per-text count is kept.
        assertEquals(122, counts.getInt("Filtered-Messages-Count.Total"));
        assertEquals(1, counts.getInt("Filtered-Messages-Count.LastSessionCount"));
        assertEquals(1, counts.getInt("Filtered-Messages-Count.Can't keep up!.Count"));
    }

    @Test
    void updateCheckRunsFromTicksAndOnlyWarnsWhenItFails() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below into the update
        // address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler see answers changed later in the test.
        String[] answer = {"9.9.9"};
        http.createContext("/", exchange -> {
            // An empty answer is served as a 404, so the checker's status check fails.
            exchange.sendResponseHeaders(answer[0].isEmpty() ? 404 : 200, answer[0].length());
            exchange.getResponseBody().write(answer[0].getBytes());
            exchange.close();
        });
        http.start();
        System.setProperty("consolefilter.update-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        try {
            start();
            tick(2);
            assertTrue(console.contains("[ConsoleFilter] A new version of ConsoleFilter is available: 9.9.9 (running " + version + ")."));
            answer[0] = version;
            // 1728000 ticks at 20 a second is 24 hours, the gap the test expects between checks.
            tick(1728000);
            assertTrue(console.contains("[ConsoleFilter] ConsoleFilter is up to date (version " + version + ")."));
            answer[0] = "";
            tick(1728000);
            http.stop(0);
            tick(1728000);
            // One warning comes from the 404 and one from the stopped server.
            assertEquals(2, printed("[ConsoleFilter] Could not check for updates").size());
        } finally {
            http.stop(0);
            // Pointing at a local port, rather than removing the property, keeps later tests in
            // this process from calling the default address.
            System.setProperty("consolefilter.update-url", "http://127.0.0.1:1/");
        }
    }
}
