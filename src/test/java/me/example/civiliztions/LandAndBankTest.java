/*
 * Checks chunk claiming and the civilization bank through scripted Console.run sessions. These
 * cover the claim limit of one chunk per member, the daily upkeep paid from the bank, and who may
 * deposit or withdraw. Positions set with "move" decide which chunk a claim hits, and "tick"
 * advances server time so the scheduled upkeep runs.
 */
package me.example.civiliztions;

import static me.example.civiliztions.Console.file;
import static me.example.civiliztions.Console.has;
import static me.example.civiliztions.Console.lacks;
import static me.example.civiliztions.Console.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LandAndBankTest {
    @TempDir
    Path folder;

    @Test
    void claimAndUnclaimTheChunkStoodIn() throws Exception {
        // Chunks are floor(coordinate) divided by 16, rounded down. Alice at -1, 64, 15.5 is in
        // chunk -1, 0. The point -16, 0 is in chunk -1 as well, so unclaim and the reclaim act on
        // that same chunk. Bob at -0.5 floors to -1 and also lands in -1, 0, which Rome holds.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "move alice -1 64 15.5", "alice /civ claim",
            "move alice -16 64 0", "alice /civ unclaim", "alice /civ claim", "bob /civ claim", "bob /civ create Carthage",
            "move bob -0.5 64 0", "bob /civ claim", "bob /civ unclaim");
        has(out, "[bob] You must be in a civilization to claim chunks!", "[alice] Chunk claimed for your civilization!",
            "[alice] Chunk unclaimed for your civilization!", "[bob] This chunk is already claimed by another civilization!",
            "[bob] This chunk is not claimed by your civilization!");
        // Claims are saved at stop under a world,chunkX,chunkZ key, here world,-1,0.
        assertTrue(file(folder, "config.yml").contains("world,-1,0: true"));
    }

    @Test
    void aCivilizationClaimsOneChunkPerMember() throws Exception {
        // With alice alone the limit is 1, so her claim in chunk 1, 0 is refused. Once bob joins
        // the limit becomes 2, so alice's retry succeeds and bob's claim, which would be a third,
        // is refused.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "alice /civ claim", "move alice 16 64 0", "alice /civ claim",
            "alice /civ invite bob", "bob /civ join", "alice /civ claim", "bob /civ claim");
        has(out, "[alice] Your civilization has reached the maximum number of claimed chunks (1)!", "[alice] Chunk claimed for your civilization!",
            "[bob] Your civilization has reached the maximum number of claimed chunks (2)!");
    }

    @Test
    void upkeepIsPaidFromTheBankOrEveryClaimIsLost() throws Exception {
        // 1728000 ticks is 24 hours at Minecraft's 20 ticks a second. After 1727999 ticks no
        // upkeep has run; one more tick takes 200.0 for 2 chunks, leaving 50. At the next run 50
        // cannot cover 200, so every claim is lost and bob can claim again.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "alice /civ bank deposit 250", "alice /civ claim", "move alice 16 64 0", "alice /civ claim", "tick 1727999",
            "alice /civ bank balance", "tick 1", "alice /civ bank balance", "tick 1728000", "alice /civ bank balance", "bob /civ claim");
        has(out, "[alice] Your civilization's bank balance is: 250.00", "[Civilizations] Civilization Rome paid 200.0 in upkeep for 2 chunks.",
            "[alice] Your civilization's bank balance is: 50.00", "[alice] Your civilization could not afford its weekly upkeep of 200.00!",
            "[alice] All of your civilization's land has been lost!", "[bob] Chunk claimed for your civilization!");
        // The 250.00 balance must print before the upkeep line, which shows 1727999 ticks were not
        // enough to trigger it.
        assertTrue(out.indexOf("balance is: 250.00") < out.indexOf("paid 200.0"), out);
        // A failed upkeep must not charge the bank: 50 minus 200 would have shown -150.00.
        lacks(out, "[alice] Your civilization's bank balance is: -150.00");
    }

    @Test
    void membersDepositAndTheLeaderWithdraws() throws Exception {
        // The printed sums imply each player starts with 1000. Bob pays 100 into the bank and has
        // 900, and alice, the leader, withdraws 40 and has 1040, which leaves 60 in the bank.
        String out = run(folder, "join alice", "join bob", "alice /civ create Rome", "alice /civ invite bob", "bob /civ join",
            "bob /civ bank deposit 100", "money bob", "alice /civ bank balance", "alice /civ bank withdraw 40", "money alice",
            "bob /civ bank balance");
        has(out, "[bob] You have deposited 100.00 into the civilization bank.", "[server] bob has 900.00",
            "[alice] Your civilization's bank balance is: 100.00", "[alice] You have withdrawn 40.00 from the civilization bank.",
            "[server] alice has 1040.00", "[bob] Your civilization's bank balance is: 60.00");
    }

    @Test
    void theBankRefusesBadAmountsAndOthersThanTheLeaderWithdrawing() throws Exception {
        // Bob's first balance comes before he has any civilization. "lots" is not a number, while
        // 0 and -5 are not positive. 1000.01 is more than alice's 1000, and 10 is more than the
        // empty bank holds. Bob may deposit but not withdraw. A missing amount or a missing action
        // prints the matching usage.
        String out = run(folder, "join alice", "join bob", "bob /civ bank balance", "alice /civ create Rome", "alice /civ invite bob",
            "bob /civ join", "alice /civ bank deposit lots", "alice /civ bank deposit 0", "alice /civ bank withdraw -5",
            "alice /civ bank deposit 1000.01", "alice /civ bank withdraw 10", "bob /civ bank deposit 10", "bob /civ bank withdraw 5",
            "alice /civ bank deposit", "alice /civ bank", "money alice");
        has(out, "[bob] You're not currently in any civilization!", "[alice] Invalid amount.", "[alice] The amount must be positive.",
            "[alice] You don't have enough money.", "[alice] The civilization bank does not have enough money.",
            "[bob] Only the leader can withdraw from the civilization bank.", "[alice] Usage: /civ bank deposit <amount>",
            "[alice] Usage: /civ bank <balance|deposit|withdraw> [amount]", "[server] alice has 1000.00");
        // Zero must be refused as not positive, never accepted as a 0.00 deposit.
        lacks(out, "[alice] You have deposited 0.00 into the civilization bank.");
    }
}
