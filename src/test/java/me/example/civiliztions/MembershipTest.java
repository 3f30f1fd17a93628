/*
 * Checks the /civ membership commands through scripted Console.run sessions: help, create, choose,
 * spawn, info, invite, join, leave, kick, rename and disband. Several tests start with config.yml
 * or groups.yml written to the folder first. Some also read config.yml after the run to see what
 * was saved at stop. Messages are matched as whole lines with the speaker's name in brackets, or
 * console for commands typed without a player.
 */
package me.example.civiliztions;

import static me.example.civiliztions.Console.file;
import static me.example.civiliztions.Console.has;
import static me.example.civiliztions.Console.lacks;
import static me.example.civiliztions.Console.run;
import static me.example.civiliztions.Console.uuid;
import static me.example.civiliztions.Console.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MembershipTest {
    @TempDir
    Path folder;

    @Test
    void helpListsSubcommandsAndAnUnknownOneAlsoGetsTheUsage() throws Exception {
        String out = run(folder, "join alice", "alice /civ", "alice /civ bogus");
        has(out, "[alice] Civilizations Commands:", "[alice] /civ bank withdraw <amount> - Withdraw money from your civilization's bank (leader only)",
            "[alice] /civ <subcommand> [arguments]");
        // An unknown subcommand prints the help list and then the usage, so the usage line must
        // come after the last help header.
        assertTrue(out.indexOf("[alice] /civ <subcommand> [arguments]") > out.lastIndexOf("[alice] Civilizations Commands:"));
    }

    @Test
    void createMakesThePlayerLeaderAndRefusesADuplicateInAnyCase() throws Exception {
        // Words after the name become the description. Bob's rOME clashes with Rome whatever its
        // case. The console, with no player, can also create a civilization. Alice, already in
        // Rome, cannot create Carthage.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome The eternal city", "bob /civ create rOME", "/civ create Gaul",
            "alice /civ create Carthage");
        has(out, "[alice] Civilization Rome has been created!", "[alice] You have been automatically added as leader to your new civilization!",
            "[bob] A civilization with that name already exists!", "[console] Civilization Gaul has been created!",
            "[alice] You are already in a civilization!");
        lacks(out, "[alice] Civilization Carthage has been created!");
        // The leader is saved as the player's UUID, the one Console.uuid gives for the name.
        assertTrue(file(folder, "config.yml").contains("leader: " + uuid("alice")));
    }

    @Test
    void chooseIsForOperatorsAndTakesThePlayerOutOfHisOldCivilization() throws Exception {
        // Both spellings, chose and choose, are used. The later counts, Rome 1 and Carthage 2,
        // show that moving carol to Carthage took her out of Rome. An unknown player name is
        // refused.
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "bob /civ create Carthage",
            "carol /civ chose carol rome", "/civ chose carol Rome", "/civ choose carol carthage", "/civ chose nobody rome", "/civ info", "alice /civ myciv");
        has(out, "[carol] You don't have permission to use this command!", "[console] Player carol has been assigned to civilization Rome",
            "[carol] You have been assigned to civilization Carthage", "[console] Player not found!",
            "[console] - Rome (1/10) - ", "[console] - Carthage (2/10) - ", "[alice]   slot 13: Rome | Members: 1 | Leader: alice |   | Click to view members | Right-click to view alliances");
    }

    @Test
    void leaderSetsTheSpawnAndMembersTeleportToIt() throws Exception {
        // Bob asks for the spawn before any is set. Alice moves to 10, 70, -5, and a setspawn
        // naming Carthage, which does not exist, is refused. The spawn is then saved at her
        // position, and bob's /civ spawn teleports him to exactly that point.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "bob /civ spawn", "move alice 10 70 -5", "bob /civ setspawn Rome", "alice /civ setspawn Carthage", "alice /civ setspawn Rome", "bob /civ spawn");
        has(out, "[bob] Your civilization hasn't set a spawn point yet!", "[bob] Only the leader can set the spawn point!", "[alice] Civilization not found!",
            "[alice] Spawn point for Rome has been set at your current location!", "[bob] (teleported to world, 10.0, 70.0, -5.0)",
            "[bob] Teleported to your civilization's spawn point!");
    }

    @Test
    void infoListsCivilizationsOrShowsOne() throws Exception {
        // The list line shows members against the default limit of 10 and then the description;
        // ROME finds Rome whatever its case.
        String out = run(folder, "join alice", "/civ info", "alice /civ create Rome The eternal city", "/civ info", "/civ info ROME", "/civ info Gaul");
        has(out, "[console] No civilizations have been created yet!", "[console] - Rome (1/10) - The eternal city", "[console] Civilization: Rome",
            "[console] Description: The eternal city", "[console] Members: 1/10", "[console] Spawn: Not set", "[console] Alliances: None",
            "[console] Civilization not found!");
    }

    @Test
    void inviteJoinAndLeave() throws Exception {
        // Bob's first join has no invite, and carol, in no civilization, cannot invite. Bob, a
        // plain member, can still invite carol, who then joins Rome. Dave's invite is gone after
        // he quits and rejoins. The leader cannot leave, so Rome ends with alice and carol, 2
        // members.
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "bob /civ join", "carol /civ invite bob",
            "alice /civ invite bob", "bob /civ join", "bob /civ invite alice", "bob /civ invite carol", "join dave", "alice /civ invite dave",
            "quit dave", "join dave", "dave /civ join", "carol /civ join", "bob /civ leave", "alice /civ leave", "/civ info rome");
        has(out, "[bob] You don't have any pending civilization invitations!", "[carol] You must be in a civilization to invite players!",
            "[bob] You have been invited to join Rome!", "[bob] You have joined civilization Rome", "[alice] bob has joined your civilization.",
            "[bob] alice is already in a civilization!", "[server] dave left", "[dave] You don't have any pending civilization invitations!",
            "[carol] You have joined civilization Rome", "[bob] You have left Rome",
            "[alice] bob has left your civilization.", "[alice] You can't leave your civilization as the leader! Use /civilizations disband instead.",
            "[console] Members: 2/10");
    }

    @Test
    void memberLimitsHoldInInviteJoinAndChooseAndZeroMeansNone() throws Exception {
        // With a limit of 2, both invites go out while Rome has 1 member. Bob's join fills it, so
        // carol's join, a new invite and the console's choose are all refused.
        write(folder, "config.yml", "max-members-per-civilization: 2\n");
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "alice /civ invite bob", "alice /civ invite carol",
            "bob /civ join", "carol /civ join", "alice /civ invite carol", "/civ chose carol rome");
        has(out, "[carol] The civilization you were invited to has reached its maximum member limit!",
            "[alice] Your civilization has reached its maximum member limit (2)!", "[console] This civilization has reached its maximum member limit (2)!");
        Path unlimited = folder.resolve("unlimited");
        // A limit of 0 removes the cap, so three members fit and the list line shows no fraction.
        write(unlimited, "config.yml", "max-members-per-civilization: 0\n");
        out = run(unlimited, "join alice", "join bob", "join carol", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "/civ chose carol rome", "/civ info");
        has(out, "[console] - Rome (3 members (no limit)) - ");
    }

    @Test
    void renameMovesMembersClaimsAlliancesAndPendingInvites() throws Exception {
        // Carol cannot rename before joining, and carthage clashes with Carthage whatever its
        // case. After Rome becomes Roma, carol's pending invite joins her to Roma and Carthage's
        // alliance reads roma. The name rome is then unknown, while the chunk claimed as Rome can
        // still be unclaimed.
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "bob /civ create Carthage",
            "alice /civ ally carthage", "bob /civ ally rome", "alice /civ claim", "alice /civ invite carol", "carol /civ rename Gaul",
            "alice /civ rename carthage", "alice /civ rename Roma", "carol /civ join", "carol /civ rename Gaul", "/civ info roma",
            "/civ info carthage", "/civ info rome", "alice /civ unclaim");
        has(out, "[carol] You're not currently in any civilization!", "[alice] A civilization with that name already exists!",
            "[alice] Civilization renamed from Rome to Roma", "[carol] You have joined civilization Roma",
            "[carol] Only the leader can rename the civilization!", "[console] Members: 2/10", "[console] Alliances: carthage",
            "[console] Alliances: roma", "[console] Civilization not found!", "[alice] Chunk unclaimed for your civilization!");
    }

    @Test
    void leaderKicksAnOnlineMember() throws Exception {
        // A member cannot kick, and the leader cannot kick herself. When bob is kicked, the
        // remaining member carol is told, leaving alice and carol.
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "alice /civ invite carol", "carol /civ join", "bob /civ kick carol", "alice /civ kick alice", "alice /civ kick bob", "/civ info rome");
        has(out, "[bob] Only the leader can kick members!", "[alice] Use /civilizations disband if you want to remove yourself!",
            "[alice] You have kicked bob from your civilization", "[bob] You have been kicked from Rome",
            "[carol] bob has been kicked from your civilization.", "[console] Members: 2/10");
    }

    @Test
    void disbandClearsMembersClaimsAlliancesAndInvitesOfOthers() throws Exception {
        // Rome ends with a member, an alliance with Carthage, a claim, a pending invite to Gaul
        // and one received from Egypt. After alice disbands, dave has no civilization and Carthage
        // lists no alliance. Bob's claim, made where neither player has moved since joining, must
        // succeed.
        String out = run(folder, "join alice", "join bob", "join carol", "join dave", "join erin", "alice /civ create Rome", "bob /civ create Carthage",
            "carol /civ create Gaul", "erin /civ create Egypt", "erin /civ ally rome", "alice /civ ally carthage", "bob /civ ally rome",
            "alice /civ ally gaul", "alice /civ invite dave",
            "dave /civ join", "alice /civ claim", "dave /civ disband", "alice /civ disband", "/civ info carthage", "dave /civ myciv",
            "bob /civ claim");
        has(out, "[dave] Only the leader can disband the civilization!", "[dave] Your civilization Rome has been disbanded!",
            "[alice] Your civilization Rome has been disbanded.", "[console] Alliances: None", "[dave] You're not currently in any civilization!",
            "[bob] Chunk claimed for your civilization!");
        // The leader gets her own message ending in a period; the member form ending in "!" must
        // reach only dave.
        lacks(out, "[alice] Your civilization Rome has been disbanded!");
        // After the stop no lowercase rome key, alliance entry or leftover reference may remain in
        // the saved config.
        assertFalse(file(folder, "config.yml").contains("rome"));
    }
}
