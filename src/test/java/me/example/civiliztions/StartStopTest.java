/*
 * Checks what the plugin logs and saves across server start and stop: the Vault check, the upkeep
 * schedule, restoring saved state, reloading config.yml and skipping invalid UUIDs. A run's folder
 * is reused by the next run, so saved files carry state from one run to the next. The Step lambda
 * lets a test edit a file between two console lines while the server is running.
 */
package me.example.civiliztions;

import static me.example.civiliztions.Console.file;
import static me.example.civiliztions.Console.has;
import static me.example.civiliztions.Console.lacks;
import static me.example.civiliztions.Console.run;
import static me.example.civiliztions.Console.runWithoutVault;
import static me.example.civiliztions.Console.uuid;
import static me.example.civiliztions.Console.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    Path folder;

    @Test
    void createdCivilizationIsWrittenToConfigOnStop() throws Exception {
        String out = run(folder, "join alice", "alice /civ create Rome The eternal city");
        has(out, "[Civilizations] Vault found, economy features enabled.", "[Civilizations] Upkeep task scheduled to run every 24 hours.",
            "[alice] Civilization Rome has been created!");
        String config = file(folder, "config.yml");
        // The saved file must hold the default member limit of 10 along with the new
        // civilization's name and description.
        assertTrue(config.contains("max-members-per-civilization: 10") && config.contains("name: Rome")
            && config.contains("description: The eternal city"), config);
        // groups.yml must exist after a run even though this test never wrote it.
        assertTrue(folder.resolve("plugins/Civilizations/groups.yml").toFile().exists());
    }

    @Test
    void withoutVaultTheEconomyIsOff() throws Exception {
        // The same script without Vault: the bank command is refused and no upkeep task is
        // scheduled.
        String out = runWithoutVault(folder, "join alice", "alice /civ create Rome", "alice /civ bank balance");
        has(out, "[Civilizations] Vault not found, economy features will be disabled.",
            "[alice] Economy features are disabled because Vault is not installed.");
        lacks(out, "[Civilizations] Upkeep task scheduled to run every 24 hours.");
    }

    @Test
    void everythingComesBackAfterRestart() throws Exception {
        // Carol's Carthage offers an alliance, which alice accepts. Dave's Gaul only sends an
        // invite, which stays pending across the restart.
        run(folder, "join alice", "join bob", "join carol", "join dave",
            "alice /civ create Rome", "alice /civ invite bob", "bob /civ join", "move alice 10 70 -5", "alice /civ setspawn Rome",
            "alice /civ bank deposit 100", "alice /civ claim", "carol /civ create Carthage", "carol /civ ally rome", "alice /civ ally carthage",
            "dave /civ create Gaul", "dave /civ ally rome");
        // Alice's claim at 10, 70, -5 is in chunk 0, -1. Carol at 10, 64, -5 is in the same chunk,
        // so her refusal proves the claim survived. Alice's "ally gaul" completes the invite saved
        // from the previous run.
        String out = run(folder, "join alice", "join bob", "join carol", "/civ info rome", "alice /civ bank balance",
            "move carol 10 64 -5", "carol /civ claim", "bob /civ setspawn rome", "alice /civ ally gaul");
        has(out, "[console] Members: 2/10", "[console] Spawn: world, 10.0, 70.0, -5.0", "[console] Alliances: carthage",
            "[alice] Your civilization's bank balance is: 100.00", "[carol] This chunk is already claimed by another civilization!",
            "[bob] Only the leader can set the spawn point!", "[alice] You are now allied with Gaul");
    }

    @Test
    void configReloadReadsTheFileAgain() throws Exception {
        // The Step runs between two console lines and rewrites config.yml with the limit lowered
        // to 1, so only the reload can make the server use it.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome",
            (Console.Step) () -> write(folder, "config.yml", file(folder, "config.yml").replace("max-members-per-civilization: 10", "max-members-per-civilization: 1")),
            "bob /civ config reload", "/civ config", "/civ config reload", "bob /civ create Carthage", "/civ info carthage");
        // Carthage is created after the reload and must show the new limit, 1/1.
        has(out, "[bob] You don't have permission to use this command!", "[console] Usage: /civilizations config reload",
            "[console] Configuration reloaded successfully!", "[console] Members: 1/1");
    }

    @Test
    void invalidUuidsAreSkippedAndTheRestLoaded() throws Exception {
        // Each file mixes a valid UUID with "bad". The bad entry must be logged and skipped, while
        // alice stays a member and leader and alice and bob stay in guards.
        write(folder, "config.yml", "civilizations:\n  rome:\n    name: Rome\n    members: [" + uuid("alice") + ", bad]\n    leader: " + uuid("alice") + "\n");
        write(folder, "groups.yml", "groups:\n  guards: [" + uuid("alice") + ", bad, " + uuid("bob") + "]\n");
        String out = run(folder, "join alice", "join bob", "/civ info rome", "alice /civ setspawn rome", "hit alice bob");
        has(out, "[Civilizations] WARNING: Invalid UUID format in members list for civilization rome",
            "[Civilizations] WARNING: Invalid UUID in group guards: bad", "[console] Members: 1/10",
            "[alice] Spawn point for Rome has been set at your current location!", "[server] hit cancelled");
    }
}
