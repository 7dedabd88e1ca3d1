/*
 * Drives the admin /eco command through a console host and asserts on the lines printed to the
 * console and to each player. The tests cover single-account changes, refused input, the info and
 * taxinfo reports, and bulk operations with purge. Every test starts a fresh host in its own
 * temporary folder, so balances begin at the default 100.00.
 */
package com.cyvevio.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin /eco command. */
class EcoCommandTest {

    @TempDir
    Path dir;

    @Test
    void balanceChangesNotifyTheTarget() throws Exception {
        HostSession host = new HostSession(dir, null);
        host.run("join Alice", "join Bob");
        // The balances chain on each other: set 50 (was 100), give 25 gives 75, take 5 gives 70,
        // and reset returns to the 100.00 starting balance. The lower-case "alice" shows that the
        // name lookup ignores case.
        String out = host.run("/eco set Alice 50", "/eco give alice 25", "/eco take Alice 5", "/eco reset Alice");
        assertTrue(out.contains("[CONSOLE] Set Alice's balance to 50.00 (was 100.00)."), out);
        assertTrue(out.contains("[Alice] An admin (CONSOLE) set your balance to 50.00."), out);
        assertTrue(out.contains("[CONSOLE] Gave 25.00 to Alice. New balance: 75.00"), out);
        assertTrue(out.contains("[Alice] You received 25.00 from CONSOLE."), out);
        assertTrue(out.contains("[CONSOLE] Took 5.00 from Alice. New balance: 70.00"), out);
        assertTrue(out.contains("[Alice] CONSOLE took 5.00 from your balance."), out);
        assertTrue(out.contains("[CONSOLE] Reset Alice's balance from 70.00 to 100.00."), out);
        assertTrue(out.contains("[Alice] Your balance was reset by CONSOLE."), out);

        // Bob holds 100.00, so taking 1000 stops at the 0.00 minimum and reports 100.00 taken;
        // Bob's notice still names the requested 1,000.00.
        String partial = host.run("/eco subtract Bob 1000");
        assertTrue(partial.contains("Bob could not cover 1,000.00: took 100.00. New balance: 0.00"), partial);
        assertTrue(partial.contains("[Bob] CONSOLE took 1,000.00 from your balance."), partial);
    }

    @Test
    void badInputIsRefused() throws Exception {
        HostSession host = new HostSession(dir, null);
        host.run("join Alice", "join Bob");
        // A player without the permission is refused, while unprefixed lines run as the console.
        assertTrue(host.run("Bob /eco info").contains("[Bob] You don't have permission to do that."));
        assertTrue(host.run("/eco").contains("/eco taxinfo - tax settings"));
        String unknown = host.run("/eco Fly");
        assertTrue(unknown.contains("Unknown subcommand: Fly") && unknown.contains("/eco reload"), unknown);
        assertTrue(host.run("/eco set Alice").contains("Usage: /eco set <player> <amount>"));
        assertTrue(host.run("/eco add Nobody 5").contains("Player not found: Nobody"));
        assertTrue(host.run("/eco set Alice -1").contains("The amount can't be negative."));
        // Zero is allowed for set but refused for add, as the next line shows.
        assertTrue(host.run("/eco set Alice 0").contains("Set Alice's balance to 0.00"));
        assertTrue(host.run("/eco add Alice 0").contains("The amount must be a positive number."));
        // "abc" parses to a negative number, so it gets the same message as a non-positive amount.
        assertTrue(host.run("/eco remove Alice abc").contains("The amount must be a positive number."));
        assertTrue(host.run("/eco giveall abc").contains("The amount must be a positive number."));
        assertTrue(host.run("/eco setall -5").contains("The amount can't be negative."));
        assertTrue(host.run("/eco unlock Alice").contains("Alice is not locked."));
        // Setting everyone to 0 puts every account at the minimum, so purge removes them all and
        // Alice no longer has an account.
        host.run("/eco setall 0", "/eco purge confirm");
        assertTrue(host.run("/eco remove Alice 5").contains("Alice has no account."));
    }

    @Test
    void infoShowsPlayerAndServer() throws Exception {
        // Only the mode and flat amount are configured, so the rate, bounds and admin exemption in
        // taxinfo are the defaults.
        HostSession host = new HostSession(dir, "tax:\n  enabled: true\n  mode: FLAT\n  flat-amount: 2.5\n");
        host.run("join Alice", "join Bob", "/eco set Bob 300");
        assertTrue(host.run("/eco info bob").contains("[CONSOLE] Bob: 300.00 Coins (rank #1)"));
        assertTrue(host.run("/eco info Nobody").contains("Player not found: Nobody"));
        String server = host.run("/eco info");
        assertTrue(server.contains("Accounts: 2"), server);
        // The total is 300 for Bob plus 100 for Alice, and the average is 400 / 2 = 200.00.
        assertTrue(server.contains("Money in total: 400.00 Coin"), server);
        assertTrue(server.contains("\n[CONSOLE] Average balance: 200.00\n"), server);
        assertTrue(server.contains("Tax: FLAT (2.50) Security: Enabled Interest: Disabled"), server);
        String tax = host.run("/eco taxinfo");
        assertTrue(tax.contains("Tax mode: FLAT") && tax.contains("Flat amount: 2.50 Rate: 5.0%"), tax);
        assertTrue(tax.contains("Taxed from: 100.00 At most: 10,000.00") && tax.contains("Admins exempt: Yes"), tax);
    }

    @Test
    void giveAllSetAllAndPurge() throws Exception {
        HostSession host = new HostSession(dir, null);
        // Carol keeps her account after quitting but is offline, so giveall reaches only Alice and
        // Bob.
        host.run("join Alice", "join Bob", "join Carol", "quit Carol");
        String given = host.run("/eco giveall 5");
        assertTrue(given.contains("[CONSOLE] Gave 5.00 to 2 online players."), given);
        assertTrue(given.contains("[Bob] Everyone online received 5.00 Coins!"), given);
        assertTrue(host.run("/eco info carol").contains("Carol: 100.00"));

        // setall counts offline accounts too: three, Carol included.
        assertTrue(host.run("/eco setall 0").contains("Set 3 accounts to 0.00."));
        host.run("/eco set Bob 1");
        // After Bob is set to 1, only Alice and Carol are at the 0.00 minimum. Without confirm,
        // purge only reports them, and Alice is still there.
        assertTrue(host.run("/eco purge").contains("2 accounts are at the minimum balance."));
        assertTrue(host.run("/eco info Alice").contains("Alice: 0.00"));
        // The purged accounts disappear from info and from the leaderboard.
        assertTrue(host.run("/eco purge confirm").contains("Purged 2 accounts."));
        assertTrue(host.run("/eco info Carol").contains("Player not found: Carol"));
        assertTrue(host.run("/eco info").contains("Accounts: 1"));
        assertFalse(host.run("/leaderboards").contains("Alice"));
        host.run("stop"); // waits for the save that Carol's quit started
    }
}
