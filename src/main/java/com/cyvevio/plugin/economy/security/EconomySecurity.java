/*
 * Gatekeeps player-to-player payments. validatePayment runs a fixed chain of checks against
 * per-player state kept in concurrent maps. It returns a SecurityResult that is allowed, denied
 * with a message key and placeholder pairs, or needing confirmation, and it records no usage
 * itself. Callers report a completed payment through recordTransaction and recordPaymentCooldown,
 * which feed the rate, daily and per-target checks of later validations. Some denials call
 * flagSuspicious, and once a player's flag count reaches the configured threshold, isPlayerLocked
 * reports the account as locked until unlockPlayer clears the count.
 */
package com.cyvevio.plugin.economy.security;

import com.cyvevio.plugin.CyveVioPlugin;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Security system for preventing economy exploits and abuse.
 * Includes payment limits, rate limiting, and suspicious activity flagging.
 */
public class EconomySecurity {

    private final CyveVioPlugin plugin;

    // Transaction rate limiting
    private final Map<UUID, Deque<Long>> recentTransactions;
    /**
     * Maps sender UUID to target UUID to the time, in milliseconds, of the last recorded payment
     * between that pair.
     */
    private final Map<UUID, Map<UUID, Long>> paymentCooldowns;
    /**
     * Maps player UUID to a map keyed by UTC date string (yyyy-MM-dd), holding that day's summed
     * transaction amounts.
     */
    private final Map<UUID, Map<String, BigDecimal>> dailyTotals;
    /**
     * Flag count per player. The count itself is the lock state, compared against
     * maxSuspiciousFlagsBeforeLock.
     */
    private final Map<UUID, Integer> suspiciousFlags;

    // Configuration
    private boolean enabled;
    private int maxTransactionsPerMinute;
    private long paymentCooldownMs;
    private BigDecimal minPaymentAmount;
    private BigDecimal maxPaymentAmount;
    private BigDecimal confirmationThreshold;
    private BigDecimal dailyTransactionLimit;
    private int maxSuspiciousFlagsBeforeLock;
    private boolean logSuspiciousActivity;

    public EconomySecurity(CyveVioPlugin plugin) {
        this.plugin = plugin;
        this.recentTransactions = new ConcurrentHashMap<>();
        this.paymentCooldowns = new ConcurrentHashMap<>();
        this.dailyTotals = new ConcurrentHashMap<>();
        this.suspiciousFlags = new ConcurrentHashMap<>();

        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        
        // All thresholds are read once at construction. Amounts are parsed from strings into
        // BigDecimal so configured decimals stay exact.
        enabled = config.getBoolean("security.enabled", true);
        maxTransactionsPerMinute = config.getInt("security.max-transactions-per-minute", 10);
        paymentCooldownMs = config.getLong("security.payment-cooldown-ms", 1000);
        minPaymentAmount = new BigDecimal(config.getString("security.min-payment-amount", "0.01"));
        maxPaymentAmount = new BigDecimal(config.getString("security.max-payment-amount", "1000000"));
        confirmationThreshold = new BigDecimal(config.getString("security.confirmation-threshold", "10000"));
        dailyTransactionLimit = new BigDecimal(config.getString("security.daily-transaction-limit", "1000000"));
        maxSuspiciousFlagsBeforeLock = config.getInt("security.max-suspicious-flags-before-lock", 5);
        logSuspiciousActivity = config.getBoolean("security.log-suspicious-activity", true);
    }

    /**
     * Validate a payment from sender to target
     * @return SecurityResult with details
     */
    public SecurityResult validatePayment(Player sender, UUID targetUuid, BigDecimal amount) {
        // With security disabled every payment is allowed, and recordTransaction records nothing
        // either.
        if (!enabled) {
            return SecurityResult.allowed();
        }

        // The order of checks decides which message a player sees and which failures count as
        // suspicious. Amount limits and the per-target cooldown deny without flagging, while lock,
        // rate and daily-limit denials each add a flag.
        UUID senderUuid = sender.getUniqueId();

        // Check if player is locked
        if (isPlayerLocked(senderUuid)) {
            // A locked player's attempt adds another flag, so the count keeps rising past the
            // threshold; flagSuspicious reports the lock only at the exact threshold.
            flagSuspicious(senderUuid, "Attempted transaction while locked");
            return SecurityResult.denied("error.account-locked");
        }

        // Check minimum payment amount
        if (amount.compareTo(minPaymentAmount) < 0) {
            // Both bounds are inclusive: an amount equal to min-payment-amount or to
            // max-payment-amount passes.
            return SecurityResult.denied("error.below-min-payment", "%min%", plugin.getEconomyManager().formatBalance(minPaymentAmount));
        }

        // Check maximum payment amount
        if (amount.compareTo(maxPaymentAmount) > 0) {
            return SecurityResult.denied("error.above-max-payment", "%max%", plugin.getEconomyManager().formatBalance(maxPaymentAmount));
        }

        // Check rate limiting
        if (isRateLimited(senderUuid)) {
            // With the default of 10, once ten recorded transactions fall inside the last minute,
            // the next attempt is denied and flagged.
            flagSuspicious(senderUuid, "Rate limited: too many transactions");
            return SecurityResult.denied("error.rate-limited");
        }

        // Check payment cooldown (anti-spam)
        if (isOnCooldown(senderUuid, targetUuid)) {
            // The cooldown is per sender-target pair, so a payment to a different target is not
            // blocked by it.
            return SecurityResult.denied("error.payment-cooldown");
        }

        // Check daily transaction limit
        if (exceedsDailyLimit(senderUuid, amount)) {
            // Example with the default limit of 1000000: 900000 already recorded today plus a
            // 200000 payment gives 1100000 and is denied. A payment that brings the total to
            // exactly 1000000 passes.
            flagSuspicious(senderUuid, "Exceeded daily transaction limit");
            return SecurityResult.denied("error.daily-limit-reached", "%limit%", plugin.getEconomyManager().formatBalance(dailyTransactionLimit));
        }

        // Check if confirmation required for large amounts
        if (amount.compareTo(confirmationThreshold) >= 0) {
            // This is reached only after every limit has passed. The threshold is inclusive, so
            // with the default 10000 a payment of exactly 10000 needs confirmation, and isAllowed
            // reports false for it.
            return SecurityResult.needsConfirmation();
        }

        return SecurityResult.allowed();
    }

    /**
     * Record a successful transaction for rate limiting
     */
    public void recordTransaction(UUID playerUuid, BigDecimal amount, String type) {
        if (!enabled) return;

        // Usage is recorded only when a caller reports a completed transaction, so a denied or
        // unconfirmed payment never counts toward the rate or daily totals.
        long now = System.currentTimeMillis();

        // Add to rate limiting queue
        recentTransactions.computeIfAbsent(playerUuid, k -> new ConcurrentLinkedDeque<>()).addLast(now);

        // Add to daily totals
        String today = Instant.ofEpochMilli(now).toString().substring(0, 10); // YYYY-MM-DD
        // Instant.toString gives ISO-8601 text in UTC, so its first ten characters are the UTC
        // date. Daily totals therefore roll over at UTC midnight, and same-day amounts are summed
        // by merge.
        dailyTotals.computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>())
                .merge(today, amount, BigDecimal::add);

        // Clean old entries
        cleanOldRateLimits(playerUuid, now);
    }

    /**
     * Record a payment cooldown
     */
    public void recordPaymentCooldown(UUID senderUuid, UUID targetUuid) {
        // Unlike recordTransaction, this runs even when security is disabled. The stored time is
        // what isOnCooldown compares against.
        paymentCooldowns.computeIfAbsent(senderUuid, k -> new ConcurrentHashMap<>())
                .put(targetUuid, System.currentTimeMillis());
    }

    private boolean isRateLimited(UUID playerUuid) {
        Deque<Long> timestamps = recentTransactions.get(playerUuid);
        if (timestamps == null) return false;

        long oneMinuteAgo = System.currentTimeMillis() - 60000;
        // The code filters instead of trusting the deque size, because old timestamps are pruned
        // only when a new transaction is recorded and stale ones can still be present.
        long count = timestamps.stream().filter(t -> t > oneMinuteAgo).count();

        return count >= maxTransactionsPerMinute;
    }

    private boolean isOnCooldown(UUID senderUuid, UUID targetUuid) {
        Map<UUID, Long> targets = paymentCooldowns.get(senderUuid);
        if (targets == null) return false;

        Long lastPayment = targets.get(targetUuid);
        if (lastPayment == null) return false;

        // With the default 1000 ms, a second payment to the same target 400 ms after the first is
        // denied.
        return System.currentTimeMillis() - lastPayment < paymentCooldownMs;
    }

    private boolean exceedsDailyLimit(UUID playerUuid, BigDecimal additionalAmount) {
        // A limit of zero or below turns the daily check off.
        if (dailyTransactionLimit.compareTo(BigDecimal.ZERO) <= 0) {
            return false; // No limit configured
        }

        String today = Instant.ofEpochMilli(System.currentTimeMillis()).toString().substring(0, 10);
        Map<String, BigDecimal> playerTotals = dailyTotals.get(playerUuid);
        // With no recorded history, only the new amount itself is compared against the limit.
        if (playerTotals == null) return additionalAmount.compareTo(dailyTransactionLimit) > 0;

        BigDecimal todayTotal = playerTotals.getOrDefault(today, BigDecimal.ZERO);
        return todayTotal.add(additionalAmount).compareTo(dailyTransactionLimit) > 0;
    }

    /**
     * Flag suspicious activity for a player
     */
    public void flagSuspicious(UUID playerUuid, String reason) {
        // ConcurrentHashMap.merge makes the increment atomic per key, so concurrent flags each get
        // a distinct count.
        int flags = suspiciousFlags.merge(playerUuid, 1, Integer::sum);

        if (logSuspiciousActivity) {
            String playerName = plugin.getEconomyManager().getPlayerName(playerUuid);
            plugin.getLogger().warning("[Security] Suspicious activity detected for " + playerName + ": " + reason + " (Flags: " + flags + "/" + maxSuspiciousFlagsBeforeLock + ")");
        }

        // Lock once, when the count reaches the threshold; later flags keep it locked silently
        if (flags == maxSuspiciousFlagsBeforeLock) {
            // After unlockPlayer resets the count, reaching the threshold again fires lockPlayer's
            // log and admin notice again.
            lockPlayer(playerUuid);
        }
    }

    /**
     * Report a locked account; the lock itself follows from the flag count
     */
    private void lockPlayer(UUID playerUuid) {
        // Only logs the lock and notifies holders of cyvevio.admin who are online at that moment.
        // Admins who join later get no notice, and no state changes here.
        String playerName = plugin.getEconomyManager().getPlayerName(playerUuid);
        plugin.getLogger().warning("[Security] LOCKED account of " + playerName + " due to excessive suspicious activity flags!");

        // Notify online admins
        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (admin.hasPermission("cyvevio.admin")) {
                plugin.getMessageUtil().sendMessage(admin, "security.account-locked-admin", "%player%", playerName);
            }
        }
    }

    /**
     * Check if a player is locked
     */
    public boolean isPlayerLocked(UUID playerUuid) {
        // With the default threshold of 5, the fifth flag locks the account. A threshold of 0 or
        // below makes every player count as locked, because the default count of 0 already meets
        // it.
        return suspiciousFlags.getOrDefault(playerUuid, 0) >= maxSuspiciousFlagsBeforeLock;
    }

    /**
     * Unlock a player (admin action)
     */
    public void unlockPlayer(UUID playerUuid) {
        // Removing the entry resets the count to zero, so the player needs the full threshold of
        // new flags to be locked again.
        suspiciousFlags.remove(playerUuid);
    }

    /**
     * Clean old rate limit entries
     */
    private void cleanOldRateLimits(UUID playerUuid, long now) {
        Deque<Long> timestamps = recentTransactions.get(playerUuid);
        if (timestamps == null) return;

        long oneMinuteAgo = now - 60000;
        // Timestamps are appended in time order, so the oldest sit at the head and pruning stops
        // at the first one inside the 60000 ms window.
        while (!timestamps.isEmpty() && timestamps.peekFirst() < oneMinuteAgo) {
            timestamps.pollFirst();
        }
    }

    /**
     * Get suspicious flag count for a player
     */
    public int getSuspiciousFlags(UUID playerUuid) {
        return suspiciousFlags.getOrDefault(playerUuid, 0);
    }

    // ========== Getters ==========

    public BigDecimal getConfirmationThreshold() {
        return confirmationThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // ========== Result Class ==========

    public static class SecurityResult {
        /**
         * A result has three states: allowed, needs confirmation, or denied when neither flag is
         * set. denialKey and denialReplacements are filled only for denials, and the replacements
         * alternate placeholder and value, for example "%min%" followed by the formatted minimum.
         */
        private final boolean allowed;
        private final boolean needsConfirmation;
        private final String denialKey;
        private final String[] denialReplacements;

        private SecurityResult(boolean allowed, boolean needsConfirmation, String denialKey, String[] denialReplacements) {
            this.allowed = allowed;
            this.needsConfirmation = needsConfirmation;
            this.denialKey = denialKey;
            this.denialReplacements = denialReplacements;
        }

        public static SecurityResult allowed() {
            return new SecurityResult(true, false, null, null);
        }

        public static SecurityResult denied(String key, String... replacements) {
            // A denial with no placeholders gets an empty varargs array, while allowed and
            // confirmation results carry null.
            return new SecurityResult(false, false, key, replacements);
        }

        public static SecurityResult needsConfirmation() {
            return new SecurityResult(false, true, null, null);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean requiresConfirmation() {
            return needsConfirmation;
        }

        public boolean isDenied() {
            // isAllowed and isDenied are both false for a confirmation result, so callers must
            // test requiresConfirmation to handle that case.
            return !allowed && !needsConfirmation;
        }

        public String getDenialKey() {
            return denialKey;
        }

        public String[] getDenialReplacements() {
            return denialReplacements;
        }
    }
}
