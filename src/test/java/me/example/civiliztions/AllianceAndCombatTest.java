/*
 * Drives the plugin through Console.run with scripted console lines and checks the printed lines
 * for alliances, friendly-fire protection, respawn points and the /group origin lookup. Each
 * scripted line is an event or a command, such as "join alice", "hit alice bob" or "alice /civ
 * ally carthage", and the lines run in order. A second run on the same folder starts from what the
 * previous run saved, so later runs within a test depend on earlier ones.
 */
package me.example.civiliztions;

import static me.example.civiliztions.Console.has;
import static me.example.civiliztions.Console.lacks;
import static me.example.civiliztions.Console.run;
import static me.example.civiliztions.Console.uuid;
import static me.example.civiliztions.Console.write;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AllianceAndCombatTest {
    /**
     * JUnit gives each test method its own empty directory here, so the plugin files under
     * plugins/Civilizations do not carry over between tests.
     */
    @TempDir
    Path folder;

    @Test
    void anAcceptedAllianceHoldsOnBothSidesUntilUnallied() throws Exception {
        // The first hit comes before any alliance and must go through. Alice's invite alone does
        // not ally them; the alliance forms only when bob, Carthage's leader, answers with /civ
        // ally rome, and the last hit is then cancelled.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "bob /civ create Carthage", "hit alice bob",
            "alice /civ ally carthage", "bob /civ ally rome", "/civ info rome", "/civ info carthage", "hit alice bob");
        // The info lines list allies by lowercase name, so Rome shows carthage and Carthage shows
        // rome, while the chat messages use the display names.
        has(out, "[server] hit not cancelled", "[alice] Alliance invite sent to carthage", "[bob] You have received an alliance invite from Rome",
            "[bob] Use /civilizations ally Rome to accept the alliance", "[bob] You are now allied with Rome",
            "[alice] Your civilization is now allied with Carthage", "[console] Alliances: carthage", "[console] Alliances: rome",
            "[alice] You can't hurt members of allied civilizations!", "[server] hit cancelled");
        // This run reuses the folder, so the alliance saved at the previous stop must still block
        // bob hitting alice, the reverse direction, before alice unallies.
        out = run(folder, "join alice", "join bob", "hit bob alice", "alice /civ unally carthage", "/civ info carthage", "hit bob alice");
        // One leader's unally clears both sides, so Carthage's info prints None and the last hit
        // is not cancelled.
        has(out, "[bob] You can't hurt members of allied civilizations!", "[alice] Alliance with carthage has been removed.",
            "[bob] Your alliance with Rome has been removed.", "[console] Alliances: None", "[server] hit not cancelled");
    }

    @Test
    void allianceCommandsAreForLeadersAndRefuseWhatCannotBeDone() throws Exception {
        // Each refusal has its own cause. Carol is a member, not the leader. Rome cannot ally
        // itself. Gaul does not exist. Rome has no alliance to remove. Alice's second invite
        // repeats a pending one. Bob's second accept repeats an alliance that is already in place.
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "bob /civ create Carthage",
            "alice /civ invite carol", "carol /civ join", "carol /civ ally carthage", "alice /civ ally rome", "alice /civ ally gaul",
            "alice /civ unally carthage", "alice /civ ally carthage", "alice /civ ally carthage", "bob /civ ally rome", "bob /civ ally rome");
        has(out, "[carol] Only the leader can manage alliances!", "[alice] You cannot ally with your own civilization!",
            "[alice] Civilization not found!", "[alice] You are not allied with carthage",
            "[alice] You have already sent an alliance invite to carthage", "[bob] You are already allied with rome");
    }

    @Test
    void membersOfOneCivilizationCannotHurtEachOther() throws Exception {
        // Bob joins Rome, so his hit on alice is cancelled; carol belongs to no civilization, so
        // her hit is not.
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "hit bob alice", "hit carol alice");
        has(out, "[bob] You can't hurt members of your civilization!", "[server] hit cancelled", "[server] hit not cancelled");
    }

    @Test
    void groupMembersAreShieldedUnlessGroupFriendlyFireIsOn() throws Exception {
        // groups.yml is written before the server starts and lists members by the UUIDs
        // Console.uuid gives, so alice and bob are in Guards and carol is outside it.
        write(folder, "groups.yml", "groups:\n  Guards: [" + uuid("alice") + ", " + uuid("bob") + "]\n");
        String out = run(folder, "join alice", "join bob", "join carol", "hit alice bob", "hit alice carol");
        has(out, "[alice] You can't hurt members of your group!", "[server] hit cancelled", "[server] hit not cancelled");
        // A fresh run reads the same groups.yml again, and the shield holds in the other direction
        // too.
        has(run(folder, "join alice", "join bob", "hit bob alice"), "[server] hit cancelled");
        // Only the groups.friendly-fire key is written; with it set to true the same pair can hurt
        // each other.
        write(folder, "config.yml", "groups:\n  friendly-fire: true\n");
        out = run(folder, "join alice", "join bob", "hit alice bob");
        has(out, "[server] hit not cancelled");
    }

    @Test
    void respawnIsAtTheCivilizationSpawnElseTheDefault() throws Exception {
        write(folder, "config.yml", "default-spawn:\n  world: world\n  x: 100\n  y: 70\n  z: 100\n");
        // Alice dies before Rome has a spawn and goes to the default 100, 70, 100. She then sets
        // the spawn at 10, 64, 10 and moves to 50, 64, 50 before dying, so respawning at 10, 64,
        // 10 shows the saved point is used, not the place of death. Bob has no civilization and
        // gets the default.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "die alice", "move alice 10 64 10",
            "alice /civ setspawn rome", "move alice 50 64 50", "die alice", "die bob");
        has(out, "[server] alice respawned at world, 100.0, 70.0, 100.0", "[server] alice respawned at world, 10.0, 64.0, 10.0",
            "[server] bob respawned at world, 100.0, 70.0, 100.0");
        // The subfolder has no config.yml written, so no default-spawn is given; bob dies at 5,
        // 64, 5 and is expected back at 0, 64, 0.
        out = run(folder.resolve("plain"), "join bob", "move bob 5 64 5", "die bob");
        has(out, "[server] bob respawned at world, 0.0, 64.0, 0.0");
    }

    @Test
    void groupLooksUpAnOriginIgnoringCaseAndUnderscores() throws Exception {
        // Only alice is made operator, so bob is refused. The names SNOWgolem and elder_GUARDIAN
        // must match Snow_Golem and Elder_Guardian ignoring case and underscores, and dragon
        // matches nothing.
        String out = run(folder, "join alice", "join bob", "op alice", "bob /group guards witch", "alice /group guards",
            "alice /group guards SNOWgolem", "/group guards elder_GUARDIAN", "alice /group guards dragon",
            "tab alice /group guards wi", "tab alice /group wi");
        // The tab line with only the origin prefix "wi" and no group name must give an empty
        // completion list.
        has(out, "[bob] You don't have permission to use this command!", "[alice] Usage: /group <name> <origin_name>",
            "[alice] Getting players with origin 'Snow_Golem' is not yet fully implemented.",
            "[console] Getting players with origin 'Elder_Guardian' is not yet fully implemented.",
            "[alice] Origin 'dragon' not found or supported.", "[alice] completions: Witch, Wither_Skeleton", "[alice] completions: ");
        // Completions are filtered by the whole typed prefix "wi", so Warden and Wolf, which share
        // only the "w", must be left out.
        lacks(out, "[alice] completions: Warden, Witch, Wither_Skeleton, Wolf");
    }
}
