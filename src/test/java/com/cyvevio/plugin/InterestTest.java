/*
 * Checks that interest is paid on a tick schedule only to online players whose balance is under
 * the configured cap. A one-minute interval is 1200 ticks, so the test advances 1199 ticks, then
 * one more.
 */
package com.cyvevio.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterestTest {

    @TempDir
    Path dir;

    @Test
    void interestIsPaidEachIntervalToOnlinePlayersBelowTheCap() throws Exception {
        HostSession host = new HostSession(dir, "interest:\n  enabled: true\n  interval-minutes: 1\n  maximum-balance: 500\n");
        assertTrue(host.run().contains("Interest system started: 1.0% every 1 minutes (online only)"));
        host.run("join Alice", "join Bob", "quit Bob", "join Carol", "/eco set Carol 500");
        // Carol is set exactly to the 500 cap, and Bob has gone offline before any payment.
        assertFalse(host.run("tick 1199").contains("interest"));

        // The 1200th tick pays 1% of Alice's 100.00, which is 1.00, so she has 101.00. Only she is
        // counted, because Bob is offline and Carol is at the cap.
        String paid = host.run("tick 1");
        assertTrue(paid.contains("[Alice] You earned 1.00 Coin interest. New balance: 101.00"), paid);
        assertTrue(paid.contains("Interest accrued for 1 players."), paid);
        assertFalse(paid.contains("[Carol]"), paid);
        assertTrue(host.run("Alice /transactions 1").contains("INTEREST 1.00 Interest accrued (1.0%)"));
        // Bob quit before the payment, so his balance is unchanged.
        assertTrue(host.run("/eco info Bob").contains("Bob: 100.00"));
        assertTrue(host.run("/eco info").contains("Interest: 1.0%"));
        host.run("stop"); // waits for the save that Bob's quit started
    }
}
