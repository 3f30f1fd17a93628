package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    Path folder;

    @Test
    void createdCivilizationIsWrittenToConfigOnStop() throws Exception {
        String out = Console.run(folder, "join alice", "alice /civ create Rome The eternal city");
        assertTrue(out.contains("[alice] Civilization Rome has been created!"), out);
        String config = Console.file(folder, "config.yml");
        assertTrue(config.contains("name: Rome") && config.contains("description: The eternal city"), config);
    }
}
