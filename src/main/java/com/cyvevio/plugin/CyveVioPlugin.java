/*
 * Bukkit plugin entry point that builds the economy services on enable, exposes them through
 * getters and a static instance, and saves their data on disable. onEnable writes default files,
 * loads accounts, creates the security, logger, tax and interest objects, starts the interest
 * task, then registers five commands and a player listener before logging a summary. onDisable
 * stops scheduled work before the synchronous account save and the log save. reload saves,
 * rebuilds and restarts the same services in place, so the getters then return the new objects.
 */
package com.cyvevio.plugin;

import com.cyvevio.plugin.commands.BalanceCommand;
import com.cyvevio.plugin.commands.EcoCommand;
import com.cyvevio.plugin.commands.LeaderboardsCommand;
import com.cyvevio.plugin.commands.PayCommand;
import com.cyvevio.plugin.commands.TransactionsCommand;
import com.cyvevio.plugin.economy.EconomyManager;
import com.cyvevio.plugin.economy.InterestSystem;
import com.cyvevio.plugin.economy.TaxSystem;
import com.cyvevio.plugin.economy.security.EconomySecurity;
import com.cyvevio.plugin.economy.security.TransactionLogger;
import com.cyvevio.plugin.listeners.PlayerListener;
import com.cyvevio.plugin.util.MessageUtil;

import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Vaultless Economy - A lightweight, modern economy plugin
 * No Vault required.
 * Features: Taxes, Interest, Security Logging
 */
public class CyveVioPlugin extends JavaPlugin {
    
    /**
     * Null until onEnable runs; onDisable never clears it, so it still holds this plugin
     * afterwards.
     */
    private static CyveVioPlugin instance;
    private EconomyManager economyManager;
    private MessageUtil messageUtil;
    private EconomySecurity economySecurity;
    private TransactionLogger transactionLogger;
    private TaxSystem taxSystem;
    private InterestSystem interestSystem;
    private PlayerListener playerListener;
    
    @Override
    public void onEnable() {
        // Assigned before any service is constructed, so getInstance already returns this plugin
        // while those constructors run.
        instance = this;
        
        // Save default configuration
        saveDefaultConfig();
        // With replace set to false an existing messages.yml on disk is kept, so edited messages
        // survive a restart.
        saveResource("messages.yml", false);
        
        // Initialize utilities
        this.messageUtil = new MessageUtil(this);
        
        // Initialize economy manager
        this.economyManager = new EconomyManager(this);
        // Accounts are loaded here, before the account count is read for the startup summary at
        // the end of this method.
        this.economyManager.loadData();
        
        // Initialize security system
        this.economySecurity = new EconomySecurity(this);
        
        // Initialize transaction logger
        this.transactionLogger = new TransactionLogger(this);
        
        // Initialize tax system
        this.taxSystem = new TaxSystem(this);
        
        // Initialize interest system
        this.interestSystem = new InterestSystem(this);
        // The interest task starts before commands are registered; if a command lookup below
        // throws, the task has already been started.
        this.interestSystem.start();
        
        // Register commands
        registerCommands();
        
        // Register listeners
        this.playerListener = new PlayerListener(this);
        // Registering with the plugin manager makes the listener's event handlers run; its auto
        // save is stopped again in onDisable.
        getServer().getPluginManager().registerEvents(playerListener, this);
        
        // Startup message
        String platform = detectPlatform();
        String mcVersion = getServer().getMinecraftVersion();
        
        getLogger().info("========================================");
        getLogger().info("  Vaultless Economy v" + getDescription().getVersion());
        getLogger().info("  A lightweight, modern economy plugin");
        getLogger().info("  No Vault required!");
        getLogger().info("========================================");
        getLogger().info("Server Platform: " + platform);
        getLogger().info("Minecraft Version: " + mcVersion);
        getLogger().info("Security: " + (economySecurity.isEnabled() ? "ENABLED" : "DISABLED"));
        getLogger().info("Tax System: " + (taxSystem.isEnabled() ? "ENABLED" : "DISABLED"));
        getLogger().info("Interest System: " + (interestSystem.isEnabled() ? "ENABLED" : "DISABLED"));
        getLogger().info("Transaction Logging: ENABLED");
        getLogger().info("Managing " + economyManager.getAccountCount() + " accounts.");
    }
    
    @Override
    public void onDisable() {
        // Stop systems
        if (interestSystem != null) {
            // Each null check lets disable proceed for any service that was never created, for
            // example after onEnable stopped partway.
            interestSystem.stop();
        }
        
        if (playerListener != null) {
            // Interest and auto save are stopped first so no scheduled work changes balances after
            // the final save below.
            playerListener.stopAutoSave();
        }
        
        // Save all data
        if (economyManager != null) {
            // Saved on the calling thread, so the data is written before the plugin finishes
            // disabling.
            economyManager.saveDataSync();
            getLogger().info("Saved all economy data. Accounts: " + economyManager.getAccountCount());
        }
        
        // Save transaction log
        if (transactionLogger != null) {
            transactionLogger.saveLog();
            getLogger().info("Saved transaction log.");
        }
        
        getLogger().info("Vaultless Economy has been disabled.");
    }
    
    private void registerCommands() {
        // requireNonNull throws NullPointerException if a command is not declared in plugin.yml.
        // Executor and tab completer get separate instances, so any state in one is not shared
        // with the other.
        Objects.requireNonNull(getCommand("balance")).setExecutor(new BalanceCommand(this));
        Objects.requireNonNull(getCommand("balance")).setTabCompleter(new BalanceCommand(this));
        
        Objects.requireNonNull(getCommand("pay")).setExecutor(new PayCommand(this));
        Objects.requireNonNull(getCommand("pay")).setTabCompleter(new PayCommand(this));
        
        Objects.requireNonNull(getCommand("leaderboards")).setExecutor(new LeaderboardsCommand(this));
        Objects.requireNonNull(getCommand("leaderboards")).setTabCompleter(new LeaderboardsCommand(this));
        
        Objects.requireNonNull(getCommand("eco")).setExecutor(new EcoCommand(this));
        Objects.requireNonNull(getCommand("eco")).setTabCompleter(new EcoCommand(this));
        
        Objects.requireNonNull(getCommand("transactions")).setExecutor(new TransactionsCommand(this));
        Objects.requireNonNull(getCommand("transactions")).setTabCompleter(new TransactionsCommand(this));
    }
    
    /**
     * Detect the server platform (Purpur, Paper, Spigot, Bukkit)
     */
    private String detectPlatform() {
        // Checks run from the most derived server fork down, because Purpur also ships Paper and
        // Spigot classes and Paper ships Spigot ones; the first class found wins, and Bukkit is
        // the fallback when none load.
        try {
            Class.forName("org.purpurmc.purpur.PurpurConfig");
            return "Purpur";
        } catch (ClassNotFoundException ignored) {}
        
        try {
            Class.forName("io.papermc.paper.configuration.Configuration");
            return "Paper";
        } catch (ClassNotFoundException ignored) {}
        
        try {
            Class.forName("org.spigotmc.SpigotConfig");
            return "Spigot";
        } catch (ClassNotFoundException ignored) {}
        
        return "Bukkit";
    }
    
    /**
     * Reload all configurations
     */
    public void reload() {
        // Order matters here. Current balances and log entries are saved before the manager and
        // logger are replaced, so the new ones reload them from disk instead of losing unsaved
        // changes. The old interest task is stopped before its replacement starts, so two never
        // run at once.
        reloadConfig();
        // Again false, so a messages.yml already on disk is not replaced during reload.
        saveResource("messages.yml", false);
        // Rebuilt after reloadConfig so it is created after the configuration has been reread.
        this.messageUtil = new MessageUtil(this);
        this.economyManager.saveDataSync();
        this.economyManager = new EconomyManager(this);
        this.economyManager.loadData();
        this.economySecurity = new EconomySecurity(this);
        this.transactionLogger.saveLog();
        this.transactionLogger = new TransactionLogger(this);
        this.taxSystem = new TaxSystem(this);
        this.interestSystem.stop();
        this.interestSystem = new InterestSystem(this);
        this.interestSystem.start();
    }
    
    // Getter methods
    public static CyveVioPlugin getInstance() {
        // Static access point for code that holds no plugin reference; before onEnable it returns
        // null.
        return instance;
    }
    
    /**
     * Returns the current field; after reload this is a new manager, so a reference kept from
     * before points to the replaced one.
     */
    public EconomyManager getEconomyManager() {
        return economyManager;
    }
    
    public MessageUtil getMessageUtil() {
        return messageUtil;
    }
    
    public EconomySecurity getEconomySecurity() {
        return economySecurity;
    }
    
    public TransactionLogger getTransactionLogger() {
        return transactionLogger;
    }
    
    public TaxSystem getTaxSystem() {
        return taxSystem;
    }
    
    public InterestSystem getInterestSystem() {
        return interestSystem;
    }
}
