package me.example.civiliztions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plugin in a folder, types the given console lines, stops it
 * and returns everything it printed.
 */
final class Console {
    private Console() {
    }

    static String run(Path folder, String... lines) throws Exception {
        return run(folder, true, lines);
    }

    static String run(Path folder, boolean vault, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(folder.toFile(), vault, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    static String file(Path folder, String name) throws Exception {
        return Files.readString(folder.resolve("plugins/Civilizations/" + name));
    }
}
