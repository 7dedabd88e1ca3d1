package com.cyvevio.plugin.economy;

import com.cyvevio.plugin.CyveVioPlugin;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Keeps every account's balance and name in memory and stores them in accounts.yml.
 * The maps are concurrent, so the asynchronous auto-save can read them while commands change them.
 */
public class EconomyManager {

    private final CyveVioPlugin plugin;
    private final File dataFile;
    private final Map<UUID, BigDecimal> accounts = new ConcurrentHashMap<>();
    private final Map<UUID, String> nameCache = new ConcurrentHashMap<>();

    // Configuration
    private int decimalPlaces;
    private BigDecimal startingBalance;
    private BigDecimal minimumBalance;
    private String currencyNameSingular;
    private String currencyNamePlural;

    public EconomyManager(CyveVioPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "accounts.yml");
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();

        decimalPlaces = config.getInt("economy.decimal-places", 2);
        startingBalance = scale(new BigDecimal(config.getString("economy.starting-balance", "100.0")));
        minimumBalance = scale(new BigDecimal(config.getString("economy.minimum-balance", "0.0")));
        currencyNameSingular = config.getString("economy.currency-name-singular", "Coin");
        currencyNamePlural = config.getString("economy.currency-name-plural", "Coins");
    }

    // ========== Storage ==========

    /**
     * Read the stored accounts (UUID, name, balance) from accounts.yml
     */
    public void loadData() {
        ConfigurationSection section = YamlConfiguration.loadConfiguration(dataFile).getConfigurationSection("accounts");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            UUID uuid = UUID.fromString(key);
            accounts.put(uuid, scale(new BigDecimal(section.getString(key + ".balance", "0"))));
            String name = section.getString(key + ".name", null);
            if (name != null) {
                nameCache.put(uuid, name);
            }
        }
    }

    /**
     * Write all accounts now. Synchronized, so of two saves the later snapshot is written last.
     */
    public synchronized void saveDataSync() {
        YamlConfiguration data = new YamlConfiguration();
        for (Map.Entry<UUID, BigDecimal> entry : accounts.entrySet()) {
            String path = "accounts." + entry.getKey();
            data.set(path + ".name", nameCache.get(entry.getKey()));
            data.set(path + ".balance", entry.getValue().toPlainString());
        }

        try {
            dataFile.getParentFile().mkdirs();
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save accounts.yml: " + e.getMessage());
        }
    }

    /**
     * Write all accounts off the main thread
     */
    public void saveData() {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::saveDataSync);
    }

    // ========== Accounts ==========

    /**
     * Open an account at the starting balance; the player's name is recorded either way.
     * @return true only when a new account was opened
     */
    public boolean createAccount(OfflinePlayer player) {
        if (player.getName() != null) {
            nameCache.put(player.getUniqueId(), player.getName());
        }
        return accounts.putIfAbsent(player.getUniqueId(), startingBalance) == null;
    }

    public boolean hasAccount(UUID uuid) {
        return accounts.containsKey(uuid);
    }

    public boolean hasAccount(OfflinePlayer player) {
        return hasAccount(player.getUniqueId());
    }

    public BigDecimal getBalance(UUID uuid) {
        return accounts.getOrDefault(uuid, scale(BigDecimal.ZERO));
    }

    public BigDecimal getBalance(OfflinePlayer player) {
        return getBalance(player.getUniqueId());
    }

    public void setBalance(UUID uuid, BigDecimal amount) {
        accounts.put(uuid, scale(amount));
    }

    public void setBalance(OfflinePlayer player, BigDecimal amount) {
        setBalance(player.getUniqueId(), amount);
    }

    /**
     * @return the new balance
     */
    public BigDecimal addBalance(UUID uuid, BigDecimal amount) {
        return accounts.merge(uuid, scale(amount), BigDecimal::add);
    }

    public BigDecimal addBalance(OfflinePlayer player, BigDecimal amount) {
        return addBalance(player.getUniqueId(), amount);
    }

    /**
     * @return the new balance, or null, with nothing changed, when it would fall below the minimum balance
     */
    public BigDecimal removeBalance(OfflinePlayer player, BigDecimal amount) {
        BigDecimal newBalance = getBalance(player).subtract(scale(amount));
        if (newBalance.compareTo(minimumBalance) < 0) {
            return null;
        }
        setBalance(player, newBalance);
        return newBalance;
    }

    /**
     * Accounts by balance, richest first, at most limit of them
     */
    public List<Map.Entry<UUID, BigDecimal>> getLeaderboard(int limit) {
        return accounts.entrySet().stream()
                .sorted(Map.Entry.<UUID, BigDecimal>comparingByValue().reversed())
                .limit(limit)
                .map(entry -> Map.entry(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * The place on the leaderboard: 1 for the richest, 0 without an account
     */
    public int getRank(UUID uuid) {
        List<Map.Entry<UUID, BigDecimal>> leaderboard = getLeaderboard(accounts.size());
        for (int i = 0; i < leaderboard.size(); i++) {
            if (leaderboard.get(i).getKey().equals(uuid)) {
                return i + 1;
            }
        }
        return 0;
    }

    public int getAccountCount() {
        return accounts.size();
    }

    public BigDecimal getTotalMoney() {
        return accounts.values().stream().reduce(scale(BigDecimal.ZERO), BigDecimal::add);
    }

    public BigDecimal getAverageBalance() {
        int count = accounts.size();
        if (count == 0) return scale(BigDecimal.ZERO);
        return getTotalMoney().divide(BigDecimal.valueOf(count), decimalPlaces, RoundingMode.HALF_UP);
    }

    /**
     * The live map UUID to balance
     */
    public Map<UUID, BigDecimal> getAccounts() {
        return accounts;
    }

    /**
     * The live map UUID to name
     */
    public Map<UUID, String> getNameCache() {
        return nameCache;
    }

    // ========== Names ==========

    /**
     * The stored names, ignoring case, then the online players
     * @return null when neither knows the name
     */
    public UUID findUuidByName(String name) {
        for (Map.Entry<UUID, String> entry : nameCache.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player.getUniqueId();
            }
        }
        return null;
    }

    /**
     * The stored name, else the server's, else the UUID as text
     */
    public String getPlayerName(UUID uuid) {
        String name = nameCache.get(uuid);
        if (name == null) {
            name = plugin.getServer().getOfflinePlayer(uuid).getName();
        }
        return name != null ? name : uuid.toString();
    }

    // ========== Amounts ==========

    private BigDecimal scale(BigDecimal amount) {
        return amount.setScale(decimalPlaces, RoundingMode.HALF_UP);
    }

    /**
     * Grouped, at the decimal places: "1,234.50"
     */
    public String formatBalance(BigDecimal amount) {
        return String.format(Locale.US, "%,." + decimalPlaces + "f", amount);
    }

    /**
     * Plain, as the transaction log stores it: "1234.50"
     */
    public String formatAmount(BigDecimal amount) {
        return scale(amount).toPlainString();
    }

    public String getCurrencyName(BigDecimal amount) {
        return amount.compareTo(BigDecimal.ONE) == 0 ? currencyNameSingular : currencyNamePlural;
    }

    public String getCurrencyNameSingular() {
        return currencyNameSingular;
    }

    /**
     * The typed amount; text that is no number gives a negative value, so every caller refuses it.
     */
    public BigDecimal parseBigDecimal(String input) {
        try {
            return new BigDecimal(input);
        } catch (NumberFormatException e) {
            return BigDecimal.ONE.negate();
        }
    }

    public BigDecimal getStartingBalance() {
        return startingBalance;
    }

    public BigDecimal getMinimumBalance() {
        return minimumBalance;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }
}
