/*
 * Exercises /pay end to end: the tax charged to the sender, refused input that leaves balances
 * unchanged, holding a large payment until confirm, and the security limits (per-target cooldown,
 * rate-limit lock and daily limit). The balance figures in the assertions follow from the 100.00
 * starting balance and the 5% rate that taxinfo reports by default.
 */
package com.cyvevio.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pay with taxes, confirmation and the security checks. */
class PayCommandTest {

    /**
     * Turns on tax with everything else at its default; the assertions below rely on a 5% rate.
     */
    private static final String TAX = "tax:\n  enabled: true\n";

    @TempDir
    Path dir;

    @Test
    void payTakesAmountPlusTaxFromSenderOnly() throws Exception {
        HostSession host = new HostSession(dir, TAX);
        // Alice holds 350.00. Paying 200 costs her 210.00, which leaves 140.00, and Bob goes from
        // 100.00 to 300.00.
        host.run("join Alice", "join Bob", "/eco give Alice 250");
        String paid = host.run("Alice /pay bob 200");
        assertTrue(paid.contains("[Alice] You paid 200.00 Coins to Bob. Tax: 10.00. New balance: 140.00"), paid);
        assertTrue(paid.contains("[Bob] You received 200.00 Coins from Alice. New balance: 300.00"), paid);
        assertTrue(host.run("Alice /transactions 1").contains("SEND 200.00 Transfer to Bob (Tax: 10.00)"));
        assertTrue(host.run("Bob /transactions 1").contains("RECV 200.00 Transfer from Alice"));
        // The second payment to the same target within the cooldown is refused, and the balance
        // stays at 140.00.
        assertTrue(host.run("Alice /pay Bob 1").contains("Wait a moment before paying this player again."));
        assertTrue(host.run("Alice /balance").contains("Balance: 140.00"));
    }

    @Test
    void badPaymentsChangeNothing() throws Exception {
        HostSession host = new HostSession(dir, TAX);
        host.run("join Alice", "join Bob");
        assertTrue(host.run("Alice /pay Bob 0").contains("The amount must be a positive number."));
        assertTrue(host.run("Alice /pay Bob abc").contains("The amount must be a positive number."));
        assertTrue(host.run("Alice /pay alice 5").contains("You can't pay yourself."));
        assertTrue(host.run("Alice /pay Nobody 5").contains("Player not found: Nobody"));
        assertTrue(host.run("Alice /pay Bob").contains("Usage: /pay <player> <amount>"));
        assertTrue(host.run("/pay Bob 5").contains("[CONSOLE] Only players can do that."));
        // Bounds are enforced by the security check, below 0.01 and above 1,000,000.00.
        assertTrue(host.run("Alice /pay Bob 0.001").contains("The least you can pay is 0.01."));
        assertTrue(host.run("Alice /pay Bob 2000000").contains("The most you can pay is 1,000,000.00."));
        // 100 is taxable: 105 in all is more than Alice has.
        assertTrue(host.run("Alice /pay Bob 100").contains("You need 105.00 for that but have 100.00."));
        String balances = host.run("/eco info Alice", "/eco info Bob");
        assertTrue(balances.contains("Alice: 100.00") && balances.contains("Bob: 100.00"), balances);
    }

    @Test
    void largePaymentWaitsForConfirm() throws Exception {
        HostSession host = new HostSession(dir, TAX);
        // Bob is made an operator, which gives him the admin permission and so the tax exemption
        // used at the end.
        host.run("join Alice", "join Bob", "op Bob", "/eco give Alice 20000");
        assertTrue(host.run("Alice /pay confirm").contains("You have no payment waiting for confirmation."));
        String held = host.run("Alice /pay Bob 15000");
        assertTrue(held.contains("Paying 15,000.00 Coins to Bob needs confirmation: type /pay confirm"), held);
        assertTrue(host.run("/eco info Bob").contains("Bob: 100.00"));
        String done = host.run("Alice /pay confirm");
        // Alice had 20,100.00; 15,000 plus 750.00 tax (5%) leaves 4,350.00. Bob then pays 1,000
        // untaxed, going from 15,100.00 to 14,100.00.
        assertTrue(done.contains("Tax: 750.00. New balance: 4,350.00"), done);
        assertTrue(done.contains("[Bob] You received 15,000.00 Coins from Alice. New balance: 15,100.00"), done);
        assertTrue(host.run("Alice /pay confirm").contains("no payment waiting"));
        // Bob is an admin, exempt from tax.
        assertTrue(host.run("Bob /pay Alice 1000").contains("Tax: 0.00. New balance: 14,100.00"));
    }

    @Test
    void rateLimitLocksSenderUntilUnlocked() throws Exception {
        // With no cooldown, back-to-back payments to Bob reach the rate limit of two per minute.
        HostSession host = new HostSession(dir, "security:\n  payment-cooldown-ms: 0\n"
                + "  max-transactions-per-minute: 2\n  max-suspicious-flags-before-lock: 2\n");
        host.run("join Alice", "join Bob", "join Carol", "op Carol");
        host.run("Alice /pay Bob 1", "Alice /pay Bob 1");
        // The third payment is refused for the rate, but the account is not yet locked.
        assertTrue(host.run("Alice /pay Bob 1").contains("[Alice] Too many payments: wait a minute."));
        assertFalse(host.run("/eco info Alice").contains("locked"));
        // The lock arrives on the fourth attempt, and the alert goes only to the operator Carol.
        String locked = host.run("Alice /pay Bob 1");
        assertTrue(locked.contains("[Carol] [Security] The account of Alice was locked"), locked);
        assertFalse(locked.contains("[Bob] [Security]"), locked);
        assertTrue(host.run("Alice /pay Carol 1").contains("Your account is locked."));
        assertTrue(host.run("/eco info Alice").contains("Alice is locked (3 suspicious flags)."));
        String unlocked = host.run("/eco unlock Alice");
        assertTrue(unlocked.contains("[CONSOLE] Unlocked Alice.") && unlocked.contains("[Alice] Your account was unlocked."), unlocked);
        assertFalse(host.run("/eco info Alice").contains("locked"));
    }

    @Test
    void dailyLimitCountsTodaysPayments() throws Exception {
        // Only the daily limit is changed; the cooldown stays at its default, which is why the
        // later payments go to Carol.
        HostSession host = new HostSession(dir, "security:\n  daily-transaction-limit: 100\n");
        host.run("join Alice", "join Bob", "join Carol", "/eco give Alice 100");
        // The first payment of the day is held to the limit too.
        assertTrue(host.run("Alice /pay Bob 150").contains("That would pass your daily limit of 100.00."));
        // After 60 today, 40.01 would make 100.01, over the limit, while 40 reaches exactly 100
        // and is allowed.
        host.run("Alice /pay Bob 60");
        assertTrue(host.run("Alice /pay Carol 40.01").contains("That would pass your daily limit of 100.00."));
        assertTrue(host.run("Alice /pay Carol 40").contains("You paid 40.00"));
    }
}
