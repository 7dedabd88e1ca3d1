/*
 * Drives a HostSession through console lines to check the player-facing economy commands end to
 * end. Each test joins players, sets balances with /eco as the console, then searches the printed
 * output, where the host prefixes every message with its receiver's name in brackets. JUnit gives
 * each test a fresh temporary directory, so no accounts or history carry over between tests.
 */
package com.cyvevio.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /balance, /leaderboards, /transactions and the tab completion of every command. */
class PlayerCommandsTest {

    @TempDir
    Path dir;

    @Test
    void balanceShowsOwnAndOthersWithPermission() throws Exception {
        HostSession host = new HostSession(dir, null);
        // Alice's 100.00 is the starting balance, so after the gift Bob holds 100 + 1234.5 =
        // 1,334.50 and ranks first, with Alice second. The lower-case "bob" below still finds Bob.
        // Only Alice is op, so only she may look up another player's balance.
        host.run("join Alice", "join Bob", "op Alice", "/eco give Bob 1234.5");
        assertTrue(host.run("Alice /balance").contains("[Alice] Balance: 100.00 Coins (rank #2)"));
        assertTrue(host.run("Alice /balance bob").contains("[Alice] Bob's balance: 1,334.50 Coins (rank #1)"));
        assertTrue(host.run("Bob /balance Alice").contains("[Bob] You don't have permission to do that."));
        assertTrue(host.run("Alice /balance Nobody").contains("Player not found: Nobody"));
        assertTrue(host.run("Alice /balance Bob x").contains("Usage: /balance [player]"));
        assertTrue(host.run("/balance").contains("[CONSOLE] Only players can do that."));
    }

    @Test
    void leaderboardsPagesThroughRanks() throws Exception {
        HostSession host = new HostSession(dir, "leaderboard:\n  entries-per-page: 2\n");
        // With two entries per page and three accounts (Bob 300, Carol 200, Alice keeping the
        // starting 100), there are two pages and a total of 300 + 200 + 100 = 600. Each ranked
        // line is its own message, so the second line carries its own [CONSOLE] prefix.
        host.run("join Alice", "join Bob", "join Carol", "/eco set Bob 300", "/eco set Carol 200");
        String first = host.run("/leaderboards");
        assertTrue(first.contains("Richest players (page 1/2)"), first);
        assertTrue(first.contains("#1 Bob - 300.00\n[CONSOLE] #2 Carol - 200.00\n"), first);
        assertTrue(first.contains("3 accounts, 600.00 in total"), first);
        assertTrue(first.contains("Next page: /leaderboards 2"), first);
        assertFalse(first.contains("Previous page"), first);

        String second = host.run("/leaderboards 2");
        assertTrue(second.contains("#3 Alice - 100.00"), second);
        assertTrue(second.contains("Previous page: /leaderboards 1"), second);
        assertFalse(second.contains("Next page"), second);

        // Page 0 is expected to show page 1, while a page past the last is refused.
        assertTrue(host.run("/leaderboards 0").contains("(page 1/2)"));
        assertTrue(host.run("/leaderboards 3").contains("Page 3 does not exist (there are 2)."));
        assertTrue(host.run("/leaderboards x").contains("The page must be a number."));
    }

    @Test
    void transactionsShowsRecentEntries() throws Exception {
        HostSession host = new HostSession(dir, null);
        host.run("join Alice", "join Bob", "op Alice", "/eco give Bob 1", "/eco give Bob 2", "/eco give Bob 3");
        // Bob received 1, 2 and 3 in that order. Asking for the last 2 expects the 3.00 entry but
        // not the 1.00 one, and each entry names the console as its author.
        String own = host.run("Bob /transactions 2");
        assertTrue(own.contains("Last 2 transactions of Bob"), own);
        assertTrue(own.contains("ADMIN 3.00 ADD by CONSOLE"), own);
        assertFalse(own.contains("ADMIN 1.00"), own);

        assertTrue(host.run("Bob /transactions Alice").contains("You don't have permission to do that."));
        assertTrue(host.run("Alice /transactions bob 1").contains("Last 1 transactions of Bob"));
        assertTrue(host.run("Alice /transactions Nobody").contains("Player not found: Nobody"));
        assertTrue(host.run("/transactions").contains("Only players can do that."));
        // After /eco reload, Bob's history is expected to be empty.
        assertTrue(host.run("/eco reload", "Bob /transactions")
                .contains("No transactions to show."));
    }

    @Test
    void tabCompletionOfEveryCommand() throws Exception {
        HostSession host = new HostSession(dir, null);
        host.run("join Alice", "join Bob", "op Alice");
        assertTrue(host.run("tab Alice /balance b").contains("[Alice] Tab: [Bob]"));
        // The trailing space leaves an empty last argument, so this completes the first argument.
        // Bob is not op, so he is offered no player names here, and below he gets fewer
        // /transactions counts than Alice.
        assertTrue(host.run("tab Bob /balance ").contains("[Bob] Tab: []"));
        assertTrue(host.run("tab Bob /pay A").contains("[Bob] Tab: [Alice]"));
        assertTrue(host.run("tab Bob /leaderboards ").contains("Tab: [1, 2, 3]"));
        assertTrue(host.run("tab Bob /transactions ").contains("Tab: [5, 10]"));
        assertTrue(host.run("tab Alice /transactions ").contains("Tab: [5, 10, 15, 20]"));
        assertTrue(host.run("tab Alice /eco re").contains("Tab: [remove, reset, reload]"));
        assertTrue(host.run("tab Alice /eco set B").contains("Tab: [Bob]"));
        assertTrue(host.run("tab Alice /eco set Bob ").contains("Tab: [100, 500, 1000, 10000]"));
        assertTrue(host.run("tab Alice /eco giveall ").contains("Tab: [100, 500, 1000]"));
        assertTrue(host.run("tab Bob /eco ").contains("Tab: []"));
    }
}
