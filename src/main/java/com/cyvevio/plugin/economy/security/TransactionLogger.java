/*
 * Keeps an audit trail of economy changes in two places. One is a bounded in-memory deque, newest
 * first, that the query methods read. The other is a YAML configuration backed by
 * transactions.yml, which each log call updates in memory and saveLog writes to disk. logTransfer
 * and logAdmin build detail text and delegate to log. Entries already in the file are not read
 * back into the deque, so the queries cover only entries logged since construction.
 */
package com.cyvevio.plugin.economy.security;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.EconomyManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Logs all economy transactions for audit purposes.
 * Stores logs in transactions.yml file.
 */
public class TransactionLogger {

    private final CyveVioPlugin plugin;
    private File logFile;
    /**
     * Null when transactions.yml could not be created. log then keeps entries in memory only, and
     * saveLog does nothing.
     */
    private FileConfiguration logConfig;
    /**
     * The deque cap, read once from security.log-retention-entries, with a default of 1000.
     */
    private final int maxLogEntries;
    private final Deque<TransactionEntry> recentLogs;
    /**
     * Formats in the server's default time zone, so shown timestamps are local time.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public TransactionLogger(CyveVioPlugin plugin) {
        this.plugin = plugin;
        this.maxLogEntries = plugin.getConfig().getInt("security.log-retention-entries", 1000);
        this.recentLogs = new ArrayDeque<>(maxLogEntries);
        loadLog();
    }

    private void loadLog() {
        logFile = new File(plugin.getDataFolder(), "transactions.yml");

        if (!logFile.exists()) {
            try {
                // Missing parent folders are created first, because createNewFile fails without
                // them.
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create transactions.yml: " + e.getMessage());
                return;
            }
        }

        logConfig = YamlConfiguration.loadConfiguration(logFile);
    }

    /**
     * Log a transaction
     */
    public synchronized void log(TransactionType type, UUID playerUuid, String playerName, BigDecimal amount, 
                    BigDecimal newBalance, String details) {
        // The toggle is read from the config on every call, so turning it off stops both the
        // in-memory record and the file record.
        if (!plugin.getConfig().getBoolean("security.log-transactions", true)) {
            return;
        }

        String timestamp = FORMATTER.format(Instant.now());
        TransactionEntry entry = new TransactionEntry(timestamp, type, playerUuid, playerName, amount, newBalance, details);

        // Locking recentLogs as well as this instance is needed because the query methods
        // synchronize only on recentLogs.
        synchronized (recentLogs) {
            // addFirst puts the newest entry at the head. With a cap of 1000, the 1001st entry
            // pushes the oldest one out from the tail.
            recentLogs.addFirst(entry);
            // Trim to max size
            while (recentLogs.size() > maxLogEntries) {
                recentLogs.removeLast();
            }
        }

        // Write to file; entries logged in the same millisecond get the next free key. Without a
        // file (it could not be created) the entry stays in memory only.
        if (logConfig == null) return;
        // Keys are epoch milliseconds: two entries logged in the same millisecond T become log.T
        // and log.T+1.
        long logId = System.currentTimeMillis();
        while (logConfig.contains("log." + logId)) {
            logId++;
        }
        String path = "log." + logId;
        logConfig.set(path + ".timestamp", timestamp);
        logConfig.set(path + ".type", type.name());
        logConfig.set(path + ".player", playerName);
        logConfig.set(path + ".uuid", playerUuid.toString());
        EconomyManager eco = plugin.getEconomyManager();
        // Without the economy manager, amounts are stored as plain decimal strings instead of the
        // manager's formatting.
        if (eco != null) {
            logConfig.set(path + ".amount", eco.formatAmount(amount));
            logConfig.set(path + ".new-balance", eco.formatAmount(newBalance));
        } else {
            logConfig.set(path + ".amount", amount.toPlainString());
            logConfig.set(path + ".new-balance", newBalance.toPlainString());
        }
        logConfig.set(path + ".details", details);
    }

    /**
     * Log a transfer transaction
     */
    public void logTransfer(UUID fromUuid, String fromName, UUID toUuid, String toName, 
                           BigDecimal amount, BigDecimal fromNewBalance, BigDecimal toNewBalance,
                           BigDecimal taxAmount) {
        // Only the sender's entry gets the tax note, and both entries carry the same amount.
        String details = "Transfer to " + toName;
        if (taxAmount != null && taxAmount.compareTo(BigDecimal.ZERO) > 0) {
            details += " (Tax: " + plugin.getEconomyManager().formatAmount(taxAmount) + ")";
        }
        
        // TRANSFER_OUT is logged first, so after addFirst the TRANSFER_IN entry sits closer to the
        // head.
        log(TransactionType.TRANSFER_OUT, fromUuid, fromName, amount, fromNewBalance, details);
        details = "Transfer from " + fromName;
        log(TransactionType.TRANSFER_IN, toUuid, toName, amount, toNewBalance, details);
    }

    /**
     * Log an admin action
     */
    public void logAdmin(String action, UUID targetUuid, String targetName, BigDecimal amount,
                        BigDecimal newBalance, String adminName) {
        String details = action + " by " + adminName;
        log(TransactionType.ADMIN_ACTION, targetUuid, targetName, amount, newBalance, details);
    }

    /**
     * Get recent transaction logs
     */
    public List<TransactionEntry> getRecentLogs(int count) {
        // Builds a new list under the lock, holding at most count entries, newest first. A count
        // of zero or less yields an empty list.
        synchronized (recentLogs) {
            List<TransactionEntry> result = new ArrayList<>();
            int i = 0;
            for (TransactionEntry entry : recentLogs) {
                if (i >= count) {
                    break;
                }
                result.add(entry);
                i++;
            }
            return result;
        }
    }

    /**
     * Get transaction logs for a specific player
     */
    public List<TransactionEntry> getPlayerLogs(UUID playerUuid, int count) {
        // Scans from newest to oldest and stops after count matches, so it returns that player's
        // most recent entries. Entries already trimmed from the deque are not found.
        synchronized (recentLogs) {
            List<TransactionEntry> result = new ArrayList<>();
            for (TransactionEntry entry : recentLogs) {
                if (result.size() >= count) {
                    break;
                }
                if (entry.playerUuid().equals(playerUuid)) {
                    result.add(entry);
                }
            }
            return result;
        }
    }

    /**
     * Save the log file
     */
    public synchronized void saveLog() {
        // Writes everything set by log since the last save. Nothing reaches disk until this method
        // is called.
        if (logConfig == null) return;

        try {
            logConfig.save(logFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save transactions.yml: " + e.getMessage());
        }
    }

    // ========== Types ==========

    public enum TransactionType {
        /**
         * Each constant needs a case in the transactions command's color and label switches, which
         * have no default.
         */
        DEPOSIT,
        WITHDRAWAL,
        TRANSFER_OUT,
        TRANSFER_IN,
        ADMIN_ACTION,
        INTEREST,
        TAX,
        SET,
        RESET,
        CREATE_ACCOUNT
    }

    /**
     * Represents a single transaction log entry
     */
    public record TransactionEntry(
            String timestamp,
            TransactionType type,
            UUID playerUuid,
            String playerName,
            BigDecimal amount,
            BigDecimal newBalance,
            String details
    ) {}
}
