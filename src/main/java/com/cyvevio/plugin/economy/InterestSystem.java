/*
 * Pays periodic interest on positive balances below a configured cap. Settings are read from the
 * plugin config once, at construction. start schedules accrueInterest as a repeating Bukkit task
 * and stores its id, and stop cancels the task by that id. Each run walks the EconomyManager's
 * account map, credits each eligible balance through addBalance, records an INTEREST entry when a
 * TransactionLogger exists, and messages recipients who are online.
 */
package com.cyvevio.plugin.economy;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.security.TransactionLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Handles automatic interest accrual for player balances.
 */
public class InterestSystem {

    private final CyveVioPlugin plugin;
    /**
     * -1 means no task is scheduled, and stop relies on this value to skip cancelling.
     */
    private int taskId = -1;

    // Configuration
    private boolean enabled;
    /**
     * The rate is a percent per interval, not a fraction: 1.0 means 1% of the balance.
     */
    private BigDecimal interestRate;
    private int intervalMinutes;
    private BigDecimal maximumBalanceForInterest;
    private boolean onlyOnlinePlayers;
    private boolean announceInterest;

    public InterestSystem(CyveVioPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        
        enabled = config.getBoolean("interest.enabled", false);
        // The rate and cap are read as strings and parsed into BigDecimal, so a non-numeric config
        // value throws NumberFormatException from the constructor.
        interestRate = new BigDecimal(config.getString("interest.rate", "1.0"));
        intervalMinutes = config.getInt("interest.interval-minutes", 60);
        maximumBalanceForInterest = new BigDecimal(config.getString("interest.maximum-balance", "1000000"));
        onlyOnlinePlayers = config.getBoolean("interest.online-only", true);
        announceInterest = config.getBoolean("interest.announce", true);
    }

    /**
     * Start the interest accrual timer
     */
    public void start() {
        if (!enabled) {
            plugin.getLogger().info("Interest system is disabled.");
            return;
        }

        // A zero or negative interval leaves taskId at -1, so no task runs and stop has nothing to
        // cancel.
        if (intervalMinutes <= 0) {
            plugin.getLogger().warning("Interest interval must be positive. Disabling interest.");
            return;
        }

        // Start the repeating task
        long intervalTicks = intervalMinutes * 60L * 20L; // Convert minutes to ticks
        // At 20 ticks per second, the default 60 minutes gives 60 * 60 * 20 = 72000 ticks. That
        // value is used both as the first delay and as the period, so the first payout comes one
        // full interval after start, on the main server thread.
        taskId = plugin.getServer().getScheduler().runTaskTimer(plugin, this::accrueInterest, 
                intervalTicks, intervalTicks).getTaskId();
        
        plugin.getLogger().info("Interest system started: " + interestRate + "% every " + intervalMinutes + " minutes" +
                (onlyOnlinePlayers ? " (online only)" : ""));
    }

    /**
     * Stop the interest accrual timer
     */
    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    /**
     * Accrue interest for all eligible players
     */
    private void accrueInterest() {
        EconomyManager economy = plugin.getEconomyManager();
        // If the manager is null, this run does nothing, but the task stays scheduled and tries
        // again next interval.
        if (economy == null) return;

        int playersPaid = 0;

        // Example for one account: a balance of 500 at rate 1.0 gives 500 * 1.0 / 100 = 5, rounded
        // HALF_UP to the economy's decimal places. Any rounded result below 0.01 is skipped
        // without crediting or logging.
        for (Map.Entry<UUID, BigDecimal> entry : economy.getAccounts().entrySet()) {
            UUID uuid = entry.getKey();
            BigDecimal balance = entry.getValue();

            // Skip if balance is not positive or at/above maximum
            if (balance.compareTo(BigDecimal.ZERO) <= 0) continue;
            // The cap is exclusive: a balance equal to maximum-balance earns nothing, while a
            // balance just below it can be pushed past the cap by one payment.
            if (balance.compareTo(maximumBalanceForInterest) >= 0) continue;

            // Check if player is online (if required)
            if (onlyOnlinePlayers) {
                // getPlayer returns null for UUIDs that are not online, so with online-only set,
                // offline accounts are skipped.
                if (plugin.getServer().getPlayer(uuid) == null) continue;
            }

            // Calculate interest
            BigDecimal interest = balance.multiply(interestRate).divide(
                    BigDecimal.valueOf(100), economy.getDecimalPlaces(), RoundingMode.HALF_UP);

            // Skip if interest is too small
            if (interest.compareTo(new BigDecimal("0.01")) < 0) continue;

            // Add interest
            BigDecimal newBalance = economy.addBalance(uuid, interest);
            // Only accounts actually credited are counted, so the summary log line is left out for
            // a run in which nobody was paid.
            playersPaid++;

            // Log the interest
            if (plugin.getTransactionLogger() != null) {
                // newBalance is the value returned by addBalance, so both the log entry and the
                // player message show the balance after crediting.
                plugin.getTransactionLogger().log(
                        TransactionLogger.TransactionType.INTEREST,
                        uuid, economy.getPlayerName(uuid), interest, newBalance,
                        "Interest accrued (" + interestRate + "%)");
            }

            // Notify player if online and announcing
            if (announceInterest) {
                // This lookup is separate from the online-only check, so with online-only off,
                // offline players are still paid but get no message.
                Player player = plugin.getServer().getPlayer(uuid);
                if (player != null) {
                    plugin.getMessageUtil().sendMessage(player, "interest.received",
                            "%amount%", economy.formatBalance(interest),
                            "%currency%", economy.getCurrencyName(interest),
                            "%new_balance%", economy.formatBalance(newBalance));
                }
            }
        }

        if (playersPaid > 0) {
            plugin.getLogger().info("Interest accrued for " + playersPaid + " players.");
        }
    }

    // ========== Getters ==========

    public boolean isEnabled() {
        return enabled;
    }

    public BigDecimal getInterestRate() {
        return interestRate;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }
}
