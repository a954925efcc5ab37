package pl.lorvilor.oregenaddon;

import net.minecraft.server.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the stand-in server in-process with the mod loaded, one console line at a time, and returns
 * what it printed. Runs in the working directory that surefire gives each test JVM.
 */
final class Server {
    static final String ORES = "config/oregenerator_cte2_addon.toml";
    static final String PROGRESSION = "config/oregenerator_progression.toml";
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }

    private final Main console;
    /** What the server printed while starting, the mod's log lines included. */
    final String startup;

    private Server() throws ReflectiveOperationException {
        OUT.reset();
        console = new Main(OreGenCTE2Addon.class.getName());
        startup = OUT.toString(StandardCharsets.UTF_8);
    }

    /** Starts on an empty world and config folder, holding the given files: path, contents, ... */
    static Server start(String... files) throws Exception {
        for (String folder : new String[] {"config", "world"}) {
            if (!Files.exists(Path.of(folder))) continue;
            try (Stream<Path> paths = Files.walk(Path.of(folder))) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
        for (int i = 0; i < files.length; i += 2) write(files[i], files[i + 1]);
        return new Server();
    }

    static void write(String file, String contents) throws IOException {
        Files.createDirectories(Path.of(file).getParent());
        Files.writeString(Path.of(file), contents);
    }

    /** Stops this server and starts a new one on the same world and config. */
    Server restart() throws ReflectiveOperationException {
        run("stop");
        return new Server();
    }

    /** Joins the player, puts the claim tool in the main hand and clicks the two corners. */
    String claim(String player, String corner, String otherCorner) {
        return run("join " + player, "hold " + player + " oregenerator_cte2_addon:ore_generator_tool",
                "use " + player + " " + corner, "use " + player + " " + otherCorner);
    }

    String run(String... lines) {
        OUT.reset();
        for (String line : lines) console.run(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    static void assertShows(String output, String... expected) {
        for (String text : expected) assertTrue(output.contains(text), () -> "expected \"" + text + "\" in:\n" + output);
    }

    static void assertLacks(String output, String... unexpected) {
        for (String text : unexpected) assertFalse(output.contains(text), () -> "unexpected \"" + text + "\" in:\n" + output);
    }
}
