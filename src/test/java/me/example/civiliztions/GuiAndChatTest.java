/*
 * Checks the menus opened by /civ myciv and the civilization-only chat toggle, using the inventory
 * slots, click results and chat lines that Console.run prints.
 */
package me.example.civiliztions;

import static me.example.civiliztions.Console.has;
import static me.example.civiliztions.Console.lacks;
import static me.example.civiliztions.Console.run;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiAndChatTest {
    @TempDir
    Path folder;

    @Test
    void mycivShowsTheHeadAndAClickOpensTheMembersWithoutTakingItems() throws Exception {
        // Slot 13 holds the civilization head, and a left click on it opens the members view, with
        // the leader in slot 0. Every click, including those on slot 12 and in the members view,
        // must be cancelled, which the lacks check below confirms.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "alice /civ myciv", "click alice 12", "click alice 13", "click alice 0");
        has(out, "[alice] (opened inventory Rome)",
            "[alice]   slot 13: Rome | Members: 2 | Leader: alice |   | Click to view members | Right-click to view alliances",
            "[server] click cancelled", "[alice] (opened inventory Rome Members)", "[alice]   slot 0: alice | Rank: Leader",
            "[alice]   slot 1: bob | Rank: Member");
        lacks(out, "[server] click not cancelled");
    }

    @Test
    void aRightClickOnTheHeadShowsTheAlliances() throws Exception {
        // Carthage accepts, so Rome has exactly one ally while Gaul has none. A right click on the
        // head must open the alliances view, not the members view, and an empty list shows None in
        // slot 0.
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "bob /civ create Carthage",
            "carol /civ create Gaul", "alice /civ ally carthage", "bob /civ ally rome", "alice /civ myciv", "click alice 13 right",
            "carol /civ myciv", "click carol 13 right");
        has(out, "[alice] (opened inventory Rome Alliances)", "[alice]   slot 0: Carthage", "[carol] (opened inventory Gaul Alliances)",
            "[carol]   slot 0: None");
        lacks(out, "[alice] (opened inventory Rome Members)");
    }

    @Test
    void civilizationChatReachesOnlyTheSpeakersCivilizationWhileOn() throws Exception {
        // Carol belongs to no civilization, so her toggle is refused. While alice's chat is on,
        // bob sees her message and carol does not, yet carol's public "hello" still reaches alice.
        // Alice's second /civ chat turns the mode off, so carol sees "open".
        String out = run(folder, "join alice", "join bob", "join carol", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "carol /civ chat", "alice /civ chat", "chat alice secret plans", "chat carol hello", "alice /civ chat", "chat alice open");
        has(out, "[carol] You're not currently in any civilization!",
            "[alice] Civilization chat enabled. Only your civilization members will see your messages.",
            "[alice] <alice> secret plans", "[bob] <alice> secret plans", "[alice] <carol> hello",
            "[alice] Civilization chat disabled. Everyone can see your messages again.", "[carol] <alice> open");
        lacks(out, "[carol] <alice> secret plans");
    }
}
