/*
 * Ties economy upkeep to the player lifecycle. On join, an account is created, and a new one
 * triggers a welcome message, a transaction log entry and an optional console notice. On quit,
 * data is saved unless the config turns that off. A repeating asynchronous task, scheduled in the
 * constructor, saves economy data and the transaction log each interval. Its id is stored so that
 * stopAutoSave can cancel it.
 */
package com.cyvevio.plugin.listeners;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.EconomyManager;
import com.cyvevio.plugin.economy.security.TransactionLogger;
import com.cyvevio.plugin.util.MessageUtil;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listens for player events to provide economy features.
 *
 * Uses {@link EventPriority#NORMAL} — never MONITOR for actions that change state.
 */
public class PlayerListener implements Listener {

    private final CyveVioPlugin plugin;
    /**
     * A value of -1 means no task is scheduled; stopAutoSave resets to it so that a repeated call
     * does nothing.
     */
    private int autoSaveTaskId = -1;

    public PlayerListener(CyveVioPlugin plugin) {
        this.plugin = plugin;
        // Each listener built this way starts its own timer, which runs until stopAutoSave is
        // called.
        startAutoSave();
    }

    /**
     * When a player joins, ensure they have an economy account.
     * EventPriority.NORMAL — safe for modifying state.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        EconomyManager economy = plugin.getEconomyManager();
        MessageUtil msg = plugin.getMessageUtil();

        // The welcome and log steps run only when createAccount returns true; the logged before
        // and after amounts are both the balance read just after.
        boolean isNewAccount = economy.createAccount(player);

        if (isNewAccount) {
            BigDecimal balance = economy.getBalance(player);
            msg.sendMessage(player, "welcome",
                    "%balance%", economy.formatBalance(balance),
                    "%currency%", economy.getCurrencyName(balance));

            // Log the new account creation
            plugin.getTransactionLogger().log(
                    TransactionLogger.TransactionType.CREATE_ACCOUNT,
                    player.getUniqueId(), player.getName(),
                    balance, balance, "New account created"
            );

            // Notify if configured
            if (plugin.getConfig().getBoolean("economy.broadcast-new-account", false)) {
                // This reports the configured starting balance, not the balance read above.
                plugin.getLogger().info("New economy account created for " + player.getName() +
                        " with starting balance: " + economy.formatBalance(economy.getStartingBalance()));
            }
        }
    }

    /**
     * Save player data on disconnect.
     * EventPriority.NORMAL — safe for saving data.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The default of true means saving on quit happens unless the config disables it.
        if (plugin.getConfig().getBoolean("economy.save-on-quit", true)) {
            plugin.getEconomyManager().saveData();
        }
    }

    /**
     * Start the asynchronous repeating auto-save task.
     */
    private void startAutoSave() {
        int interval = plugin.getConfig().getInt("economy.auto-save-interval-seconds", 300);
        // Zero or negative settings fall back to 300 seconds.
        if (interval <= 0) interval = 300;

        // At 20 ticks per second, 300 seconds becomes 6000 ticks, used as both first delay and
        // period, so the first save comes one full interval after start.
        long intervalTicks = interval * 20L;

        autoSaveTaskId = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, () -> {
                    // This runs off the main thread; the manager is fetched each run, and null
                    // skips the whole save, including the log.
                    EconomyManager economy = plugin.getEconomyManager();
                    if (economy != null) {
                        economy.saveData();
                        if (plugin.getTransactionLogger() != null) {
                            plugin.getTransactionLogger().saveLog();
                        }
                        if (plugin.getConfig().getBoolean("economy.log-auto-save", false)) {
                            plugin.getLogger().info("Auto-saved economy data (" +
                                    economy.getAccountCount() + " accounts)");
                        }
                    }
                }, intervalTicks, intervalTicks).getTaskId();
    }

    /**
     * Stop the auto-save task.
     */
    public void stopAutoSave() {
        if (autoSaveTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(autoSaveTaskId);
            autoSaveTaskId = -1;
        }
    }
}
