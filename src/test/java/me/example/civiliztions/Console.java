package me.example.civiliztions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server with the plugin in a folder, types the given console lines, stops it
 * and returns everything it printed; with asserts on printed lines.
 */
final class Console {
    private Console() {
    }

    static String run(Path folder, Object... steps) throws Exception {
        return run(true, folder, steps);
    }

    static String runWithoutVault(Path folder, Object... steps) throws Exception {
        return run(false, folder, steps);
    }

    /** Each step is a console line, or a Step run between two lines. */
    private static String run(boolean vault, Path folder, Object... steps) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(folder.toFile(), vault, new PrintStream(out, true, StandardCharsets.UTF_8));
        Iterator<Object> next = Arrays.asList(steps).iterator();
        server.run(new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                while (next.hasNext()) {
                    Object step = next.next();
                    if (step instanceof String) return (String) step;
                    try {
                        ((Step) step).run();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return null;
            }
        });
        return out.toString(StandardCharsets.UTF_8);
    }

    interface Step {
        void run() throws Exception;
    }

    static String file(Path folder, String name) throws Exception {
        return Files.readString(folder.resolve("plugins/Civilizations/" + name));
    }

    /** Writes a plugin file before the server starts, so it is read instead of the bundled one. */
    static void write(Path folder, String name, String text) throws Exception {
        Files.createDirectories(folder.resolve("plugins/Civilizations"));
        Files.writeString(folder.resolve("plugins/Civilizations/" + name), text);
    }

    static UUID uuid(String name) {
        return StandInServer.playerId(name);
    }

    static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line + "\n"), "missing <" + line + "> in\n" + out);
        }
    }

    static void lacks(String out, String... lines) {
        for (String line : lines) {
            assertFalse(out.contains(line + "\n"), "unexpected <" + line + "> in\n" + out);
        }
    }
}
