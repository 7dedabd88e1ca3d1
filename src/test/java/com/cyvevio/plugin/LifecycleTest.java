/*
 * Runs the plug-in through its start, stop, player joins and quits, timed auto-save and reload,
 * and checks both console output and the files on disk. The read helper polls, because the saves
 * on quit and auto-save run asynchronously. Restarting with start() on the same folder shows that
 * balances survive in accounts.yml.
 */
package com.cyvevio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, stop, join, quit, auto-save and reload. */
class LifecycleTest {

    @TempDir
    Path dir;

    @Test
    void startWritesSettingsAndLogsBanner() throws Exception {
        HostSession host = new HostSession(dir, null);
        // Starting with no config writes config.yml and messages.yml and reports the defaults:
        // security on, tax off, no accounts.
        String banner = host.run();
        assertTrue(Files.exists(host.file("config.yml")));
        assertTrue(Files.exists(host.file("messages.yml")));
        assertTrue(banner.contains("Vaultless Economy v1.0.0"), banner);
        assertTrue(banner.contains("Security: ENABLED"), banner);
        assertTrue(banner.contains("Tax System: DISABLED"), banner);
        assertTrue(banner.contains("Managing 0 accounts."), banner);
    }

    @Test
    void newPlayerIsWelcomedAndReturningPlayerKeepsBalanceAfterRestart() throws Exception {
        HostSession host = new HostSession(dir, null);
        // The balance at save time is 100 on opening plus 5 given, which makes 105.00.
        String joined = host.run("join Alice", "/eco give Alice 5", "Alice /transactions");
        assertTrue(joined.contains("[Alice] Welcome! Your account was opened with 100.00 Coins."), joined);
        assertTrue(joined.contains("CREATE 100.00 New account created"), joined);

        String stopped = host.run("stop");
        assertTrue(stopped.contains("Saved all economy data. Accounts: 1"), stopped);
        assertTrue(host.read("accounts.yml", "Alice").contains("105.00"));
        assertTrue(host.read("transactions.yml", "CREATE_ACCOUNT").contains("ADD by CONSOLE"));

        // The new host reads the same folder, so the loaded account makes the rejoin skip the
        // welcome.
        host.start();
        assertTrue(host.run().contains("Managing 1 accounts."));
        String back = host.run("join Alice", "Alice /balance");
        assertFalse(back.contains("Welcome"), back);
        assertTrue(back.contains("[Alice] Balance: 105.00 Coins (rank #1)"), back);
    }

    @Test
    void quitAndAutoSaveWriteToDisk() throws Exception {
        HostSession host = new HostSession(dir, "economy:\n  auto-save-interval-seconds: 10\n");
        // A quit alone triggers a save, with no stop or tick.
        host.run("join Alice", "quit Alice");
        assertTrue(host.read("accounts.yml", "Alice").contains("100.00"));

        // Ten seconds is 200 ticks: after 199 nothing has been written, and the 200th tick saves
        // both files.
        host.run("join Bob", "tick 199");
        assertFalse(host.read("transactions.yml", "").contains("Bob"));
        host.run("tick 1");
        assertTrue(host.read("accounts.yml", "Bob").contains("Bob"));
        assertTrue(host.read("transactions.yml", "Bob").contains("CREATE_ACCOUNT"));
        host.run("stop");
    }

    @Test
    void reloadKeepsUnsavedLogEntriesAndReadsSettingsAgain() throws Exception {
        HostSession host = new HostSession(dir, null);
        assertTrue(host.run("join Alice", "/eco taxinfo").contains("Taxes are disabled."));
        host.run("/eco give Alice 100");
        // Only tax.enabled is written, so after the reload the mode falls back to its default,
        // PERCENTAGE.
        Files.writeString(host.file("config.yml"), "tax:\n  enabled: true\n");
        String reloaded = host.run("/eco reload", "/eco taxinfo");
        assertTrue(reloaded.contains("Settings and messages reloaded."), reloaded);
        assertTrue(reloaded.contains("Tax mode: PERCENTAGE"), reloaded);
        host.run("stop");
        // The ADD entry was logged before the reload and is found in the file after stop, so the
        // reload did not drop it.
        assertTrue(Files.readString(host.file("transactions.yml")).contains("ADD by CONSOLE"));
    }

    @Test
    void messagesFileIsKeptAndJarFillsMissingKeys() throws Exception {
        Files.createDirectories(dir.resolve("plugins/CyveVio"));
        // The data folder's messages.yml defines only the welcome key. Its text is used, while the
        // balance message comes from the jar's defaults.
        Files.writeString(dir.resolve("plugins/CyveVio/messages.yml"), "welcome: \"&aHi, you have %balance%\"\n");
        HostSession host = new HostSession(dir, null);
        String out = host.run("join Alice", "Alice /balance");
        assertTrue(out.contains("[Alice] Hi, you have 100.00\n"), out);
        assertTrue(out.contains("[Alice] Balance: 100.00 Coins"), out);
        // The jar's defaults fill gaps in memory only; the user's file stays unchanged byte for
        // byte.
        assertEquals("welcome: \"&aHi, you have %balance%\"\n", Files.readString(host.file("messages.yml")));
    }
}
