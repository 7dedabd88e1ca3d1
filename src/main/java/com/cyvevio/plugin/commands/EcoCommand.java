/*
 * Runs the admin /eco command: after a single cyvevio.admin check, the first argument picks a
 * handler that parses the rest. The handler resolves player names to UUIDs through EconomyManager,
 * changes balances, records changes with the transaction logger and messages the sender and, when
 * online, the target. Single-player handlers share one shape: argument-count check, name lookup,
 * amount parse and sign check, then the balance call. Bulk handlers work either on online players
 * or on every stored account, and tab completion mirrors the subcommand table.
 */
package com.cyvevio.plugin.commands;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.EconomyManager;
import com.cyvevio.plugin.economy.TaxSystem;
import com.cyvevio.plugin.util.MessageUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin /eco command. cyvevio.admin is checked once, before any subcommand runs. Aliases:
 * give for add; take and subtract for remove. Always returns true.
 */
public class EcoCommand implements CommandExecutor, TabCompleter {

    private final CyveVioPlugin plugin;

    public EcoCommand(CyveVioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        EconomyManager economy = plugin.getEconomyManager();
        MessageUtil msg = plugin.getMessageUtil();

        // Checked before any argument parsing, so a sender without the permission gets the same
        // reply for every subcommand, including unknown words and reload.
        if (!sender.hasPermission("cyvevio.admin")) {
            msg.sendMessage(sender, "error.no-permission");
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Lower-cased so "SET" and "set" reach the same handler. Unknown words fall to the default
        // branch, which names the word and then prints usage.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "set" -> handleSet(sender, args, economy, msg);
            case "add", "give" -> handleAdd(sender, args, economy, msg);
            case "remove", "take", "subtract" -> handleRemove(sender, args, economy, msg);
            case "reset" -> handleReset(sender, args, economy, msg);
            case "info" -> handleInfo(sender, args, economy, msg);
            case "reload" -> handleReload(sender, msg);
            case "giveall" -> handleGiveAll(sender, args, economy, msg);
            case "setall" -> handleSetAll(sender, args, economy, msg);
            case "unlock" -> handleUnlock(sender, args, msg);
            case "purge" -> handlePurge(sender, args, economy, msg);
            case "taxinfo" -> handleTaxInfo(sender, msg);
            default -> {
                msg.sendMessage(sender, "eco.unknown-subcommand", "%subcommand%", args[0]);
                sendUsage(sender);
            }
        }

        return true;
    }

    // ==================================================
    // SUBCOMMANDS
    // ==================================================

    private void handleSet(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        if (args.length < 3) {
            msg.sendMessage(sender, "error.usage-eco-set");
            return;
        }

        UUID targetUuid = economy.findUuidByName(args[1]);
        if (targetUuid == null) {
            msg.sendMessage(sender, "error.player-not-found", "%player%", args[1]);
            return;
        }

        BigDecimal amount = economy.parseBigDecimal(args[2]);
        // Set accepts zero and rejects only negatives, while add and remove also reject zero:
        // "/eco set Steve 0" is carried out, but "/eco add Steve 0" is refused.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            msg.sendMessage(sender, "error.amount-negative");
            return;
        }

        OfflinePlayer target = plugin.getServer().getOfflinePlayer(targetUuid);
        // createAccount is called before the old balance is read, so set and add proceed for a
        // resolved name without an account, where remove instead stops with player-no-account.
        economy.createAccount(target);
        BigDecimal oldBalance = economy.getBalance(target);
        economy.setBalance(target, amount);

        String targetName = economy.getPlayerName(targetUuid);
        // The logged new balance is read back with getBalance after setBalance rather than reusing
        // amount, so the log records what the economy reports after the write.
        plugin.getTransactionLogger().logAdmin("SET", targetUuid, targetName, amount, economy.getBalance(target), sender.getName());

        msg.sendMessage(sender, "eco.set",
            "%player%", targetName,
            "%amount%", economy.formatBalance(amount),
            "%old_balance%", economy.formatBalance(oldBalance));

        notifyTarget(targetUuid, "eco.set-notify",
            "%amount%", economy.formatBalance(amount),
            "%admin%", sender.getName());
    }

    private void handleAdd(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        if (args.length < 3) {
            msg.sendMessage(sender, "error.usage-eco-add");
            return;
        }

        UUID targetUuid = economy.findUuidByName(args[1]);
        if (targetUuid == null) {
            msg.sendMessage(sender, "error.player-not-found", "%player%", args[1]);
            return;
        }

        BigDecimal amount = economy.parseBigDecimal(args[2]);
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            msg.sendMessage(sender, "error.amount-must-be-positive");
            return;
        }

        OfflinePlayer target = plugin.getServer().getOfflinePlayer(targetUuid);
        economy.createAccount(target);
        // addBalance's return value serves as the new balance for both the log entry and the
        // sender's message, with no second read.
        BigDecimal newBalance = economy.addBalance(target, amount);

        String targetName = economy.getPlayerName(targetUuid);
        plugin.getTransactionLogger().logAdmin("ADD", targetUuid, targetName, amount, newBalance, sender.getName());

        msg.sendMessage(sender, "eco.add",
            "%player%", targetName,
            "%amount%", economy.formatBalance(amount),
            "%new_balance%", economy.formatBalance(newBalance));

        notifyTarget(targetUuid, "eco.add-notify",
            "%amount%", economy.formatBalance(amount),
            "%admin%", sender.getName());
    }

    private void handleRemove(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        if (args.length < 3) {
            msg.sendMessage(sender, "error.usage-eco-remove");
            return;
        }

        UUID targetUuid = economy.findUuidByName(args[1]);
        if (targetUuid == null) {
            msg.sendMessage(sender, "error.player-not-found", "%player%", args[1]);
            return;
        }

        BigDecimal amount = economy.parseBigDecimal(args[2]);
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            msg.sendMessage(sender, "error.amount-must-be-positive");
            return;
        }

        OfflinePlayer target = plugin.getServer().getOfflinePlayer(targetUuid);
        if (!economy.hasAccount(target)) {
            msg.sendMessage(sender, "error.player-no-account", "%player%", args[1]);
            return;
        }

        // A null result takes the partial branch below, which sets the balance to the configured
        // minimum instead of subtracting.
        BigDecimal newBalance = economy.removeBalance(target, amount);
        String targetName = economy.getPlayerName(targetUuid);

        if (newBalance == null) {
            // Captured before the balance is set to the minimum. The message reports what that
            // takes: this value less the minimum.
            BigDecimal currentBalance = economy.getBalance(target);
            economy.setBalance(target, economy.getMinimumBalance());
            // If removeBalance returns null for a balance of 30 with a minimum of 0 and a request
            // of 50, the sender sees 50 requested, 30 removed and a new balance of 0.
            msg.sendMessage(sender, "eco.remove-partial",
                "%player%", targetName,
                "%requested%", economy.formatBalance(amount),
                "%removed%", economy.formatBalance(currentBalance.subtract(economy.getMinimumBalance())),
                "%new_balance%", economy.formatBalance(economy.getBalance(target)));
        } else {
            // Only this full-removal path writes an admin log entry.
            plugin.getTransactionLogger().logAdmin("REMOVE", targetUuid, targetName, amount, newBalance, sender.getName());
            msg.sendMessage(sender, "eco.remove",
                "%player%", targetName,
                "%amount%", economy.formatBalance(amount),
                "%new_balance%", economy.formatBalance(newBalance));
        }

        // Both branches notify the target with the requested amount, not the amount actually
        // taken.
        notifyTarget(targetUuid, "eco.remove-notify",
            "%amount%", economy.formatBalance(amount),
            "%admin%", sender.getName());
    }

    private void handleReset(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        if (args.length < 2) {
            msg.sendMessage(sender, "error.usage-eco-reset");
            return;
        }

        UUID targetUuid = economy.findUuidByName(args[1]);
        if (targetUuid == null) {
            msg.sendMessage(sender, "error.player-not-found", "%player%", args[1]);
            return;
        }

        OfflinePlayer target = plugin.getServer().getOfflinePlayer(targetUuid);
        // Read first so the message and log can show the replaced value. Reset neither checks for
        // nor creates an account before writing the starting balance.
        BigDecimal oldBalance = economy.getBalance(target);
        economy.setBalance(target, economy.getStartingBalance());

        String targetName = economy.getPlayerName(targetUuid);
        // Here the amount slot carries the old balance and the new-balance slot the starting
        // balance, unlike the other admin log calls, where the amount is the change.
        plugin.getTransactionLogger().logAdmin("RESET", targetUuid, targetName, oldBalance, economy.getStartingBalance(), sender.getName());

        msg.sendMessage(sender, "eco.reset",
            "%player%", targetName,
            "%old_balance%", economy.formatBalance(oldBalance),
            "%new_balance%", economy.formatBalance(economy.getStartingBalance()));

        notifyTarget(targetUuid, "eco.reset-notify", "%admin%", sender.getName());
    }

    private void handleInfo(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        if (args.length >= 2) {
            // eco info <player> - player info for admins
            UUID targetUuid = economy.findUuidByName(args[1]);
            // Requires an existing account as well as a known name, the same test /balance applies
            // to another player.
            if (targetUuid == null || !economy.hasAccount(targetUuid)) {
                msg.sendMessage(sender, "error.player-not-found", "%player%", args[1]);
                return;
            }

            String targetName = economy.getPlayerName(targetUuid);
            BigDecimal balance = economy.getBalance(targetUuid);
            int rank = economy.getRank(targetUuid);
            int flags = plugin.getEconomySecurity().getSuspiciousFlags(targetUuid);
            boolean locked = plugin.getEconomySecurity().isPlayerLocked(targetUuid);

            // The rank is printed as returned, without the N/A substitution /balance makes for
            // ranks of zero or below.
            msg.sendMessage(sender, "eco.info-player",
                "%player%", targetName,
                "%balance%", economy.formatBalance(balance),
                "%rank%", String.valueOf(rank),
                "%currency%", economy.getCurrencyName(balance));

            // The suspicious-flag count is displayed only for a locked player; for an unlocked one
            // it is read but not shown.
            if (locked) {
                msg.sendMessage(sender, "eco.info-player-locked",
                    "%player%", targetName,
                    "%flags%", String.valueOf(flags));
            }
        } else {
            // eco info - server economy info
            TaxSystem tax = plugin.getTaxSystem();
            String taxInfo;
            if (tax.isEnabled()) {
                String modeStr = tax.getTaxMode().name();
                // Flat mode shows the formatted flat amount. Any other mode shows the percentage
                // rate with a % sign, so a rate of 5 gives the mode name followed by (5%).
                String taxAmount = tax.getTaxMode() == TaxSystem.TaxMode.FLAT
                    ? economy.formatBalance(tax.getFlatTaxAmount())
                    : tax.getPercentageTaxRate() + "%";
                taxInfo = modeStr + " (" + taxAmount + ")";
            } else {
                taxInfo = "Disabled";
            }

            // Interest follows the same pattern: the rate with % when enabled, otherwise Disabled.
            msg.sendMessage(sender, "eco.info-server",
                "%accounts%", String.valueOf(economy.getAccountCount()),
                "%total_money%", economy.formatBalance(economy.getTotalMoney()),
                "%average%", economy.formatBalance(economy.getAverageBalance()),
                "%currency%", economy.getCurrencyNameSingular(),
                "%tax_info%", taxInfo,
                "%security%", plugin.getEconomySecurity().isEnabled() ? "Enabled" : "Disabled",
                "%interest%", plugin.getInterestSystem().isEnabled() ? plugin.getInterestSystem().getInterestRate() + "%" : "Disabled");
        }
    }

    private void handleGiveAll(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        if (args.length < 2) {
            msg.sendMessage(sender, "error.usage-eco-giveall");
            return;
        }

        BigDecimal amount = economy.parseBigDecimal(args[1]);
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            msg.sendMessage(sender, "error.amount-must-be-positive");
            return;
        }

        int count = 0;
        // Only players online now are paid; offline account holders are skipped. Each gets
        // createAccount, the add, its own log entry and a notification, so count ends as the
        // number of online players.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            economy.createAccount(player);
            BigDecimal newBalance = economy.addBalance(player, amount);
            plugin.getTransactionLogger().logAdmin("GIVEALL", player.getUniqueId(), player.getName(), amount, newBalance, sender.getName());
            msg.sendMessage(player, "eco.giveall-notify", "%amount%", economy.formatBalance(amount), "%currency%", economy.getCurrencyName(amount));
            count++;
        }

        msg.sendMessage(sender, "eco.giveall", "%amount%", economy.formatBalance(amount), "%count%", String.valueOf(count));
    }

    private void handleSetAll(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        if (args.length < 2) {
            msg.sendMessage(sender, "error.usage-eco-setall");
            return;
        }

        BigDecimal amount = economy.parseBigDecimal(args[1]);
        // As with set, zero is allowed, so "/eco setall 0" sets every stored account to zero.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            msg.sendMessage(sender, "error.amount-negative");
            return;
        }

        // Taken from getAccountCount before the loop rather than tallied from setBalance calls.
        int count = economy.getAccountCount();
        // Covers every stored account, online or not, but writes no per-player transaction log
        // entries and sends no notifications. The only record is the server log line below.
        for (UUID uuid : economy.getAccounts().keySet()) {
            economy.setBalance(uuid, amount);
        }

        msg.sendMessage(sender, "eco.setall", "%amount%", economy.formatBalance(amount), "%count%", String.valueOf(count));
        plugin.getLogger().info("[Admin] " + sender.getName() + " set all " + count + " accounts to " + economy.formatBalance(amount));
    }

    private void handleUnlock(CommandSender sender, String[] args, MessageUtil msg) {
        if (args.length < 2) {
            msg.sendMessage(sender, "error.usage-eco-unlock");
            return;
        }

        EconomyManager economy = plugin.getEconomyManager();
        UUID targetUuid = economy.findUuidByName(args[1]);
        if (targetUuid == null) {
            msg.sendMessage(sender, "error.player-not-found", "%player%", args[1]);
            return;
        }

        // An unknown name and an unlocked player get different replies, and unlockPlayer is called
        // only for a player the security system reports as locked.
        if (!plugin.getEconomySecurity().isPlayerLocked(targetUuid)) {
            msg.sendMessage(sender, "eco.not-locked", "%player%", args[1]);
            return;
        }

        plugin.getEconomySecurity().unlockPlayer(targetUuid);
        String targetName = economy.getPlayerName(targetUuid);

        msg.sendMessage(sender, "eco.unlock", "%player%", targetName);

        Player targetOnline = plugin.getServer().getPlayer(targetUuid);
        if (targetOnline != null) {
            msg.sendMessage(targetOnline, "eco.unlock-notify");
        }
    }

    private void handlePurge(CommandSender sender, String[] args, EconomyManager economy, MessageUtil msg) {
        // Without "confirm" nothing is removed and the handler only counts. With it, accounts
        // whose balance equals the minimum are dropped.
        int purged = 0;

        // Iterates a copy of the keys so entries can be removed from the account map inside the
        // loop.
        for (UUID uuid : new ArrayList<>(economy.getAccounts().keySet())) {
            BigDecimal balance = economy.getBalance(uuid);

            // compareTo ignores scale, so a stored 0.00 matches a minimum of 0. Balances above the
            // minimum are kept, and so are balances below it.
            if (balance.compareTo(economy.getMinimumBalance()) == 0) {
                if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
                    // The cached name is removed along with the balance entry, so neither map
                    // keeps the purged UUID.
                    economy.getAccounts().remove(uuid);
                    economy.getNameCache().remove(uuid);
                    purged++;
                }
            }
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
            msg.sendMessage(sender, "eco.purge", "%count%", String.valueOf(purged));
        } else {
            // Counts the same equality test directly over the map values, giving the number a
            // confirm would remove at this moment.
            int count = (int) economy.getAccounts().values().stream()
                .filter(b -> b.compareTo(economy.getMinimumBalance()) == 0)
                .count();
            msg.sendMessage(sender, "eco.purge-preview", "%count%", String.valueOf(count));
        }
    }

    private void handleTaxInfo(CommandSender sender, MessageUtil msg) {
        TaxSystem tax = plugin.getTaxSystem();
        if (!tax.isEnabled()) {
            msg.sendMessage(sender, "eco.taxinfo-disabled");
            return;
        }

        EconomyManager economy = plugin.getEconomyManager();
        // Flat amount, percentage rate and limits are all shown whichever mode is selected.
        msg.sendMessage(sender, "eco.taxinfo",
            "%mode%", tax.getTaxMode().name(),
            "%flat%", economy.formatBalance(tax.getFlatTaxAmount()),
            "%rate%", tax.getPercentageTaxRate().toPlainString(),
            "%min_taxable%", economy.formatBalance(tax.getMinimumTaxableAmount()),
            "%max_tax%", economy.formatBalance(tax.getMaximumTaxAmount()),
            "%admin_exempt%", tax.isTaxExemptForAdmins() ? "Yes" : "No");
    }

    private void handleReload(CommandSender sender, MessageUtil msg) {
        // Takes effect at once; any arguments after "reload" are ignored.
        plugin.reload();
        msg.sendMessage(sender, "eco.reload");
    }

    // ==================================================
    // HELPER METHODS
    // ==================================================

    private void notifyTarget(UUID targetUuid, String path, String... replacements) {
        // Bukkit's getPlayer returns null for a player who is not online, so notifications to
        // offline targets are dropped.
        Player targetOnline = plugin.getServer().getPlayer(targetUuid);
        if (targetOnline != null) {
            plugin.getMessageUtil().sendMessage(targetOnline, path, replacements);
        }
    }

    private void sendUsage(CommandSender sender) {
        plugin.getMessageUtil().sendMessage(sender, "eco.usage");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Uses the same permission as the command, so unauthorised senders see no suggestions.
        if (!sender.hasPermission("cyvevio.admin")) {
            return completions;
        }

        if (args.length == 1) {
            String input = args[0].toLowerCase();
            // Lists canonical names only: the aliases give, take and subtract still work but are
            // never offered.
            List<String> subCommands = Arrays.asList("set", "add", "remove", "reset", "info", "reload", "giveall", "setall", "unlock", "purge", "taxinfo");
            for (String sub : subCommands) {
                if (sub.startsWith(input)) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && !args[0].equalsIgnoreCase("reload")
                && !args[0].equalsIgnoreCase("giveall")
                && !args[0].equalsIgnoreCase("setall")
                && !args[0].equalsIgnoreCase("purge")
                && !args[0].equalsIgnoreCase("taxinfo")) {
            // Player names are offered as the second argument for every subcommand except the five
            // that take no player, including aliases and unknown words; only online names appear.
            String input = args[1].toLowerCase();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 3 && needsAmount(args[0])) {
            // Fixed example amounts, not derived from any balance.
            completions.addAll(List.of("100", "500", "1000", "10000"));
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("giveall") || args[0].equalsIgnoreCase("setall"))) {
            // giveall and setall take the amount as their second argument. The player branch above
            // excludes them, which is what lets this branch be reached.
            completions.addAll(List.of("100", "500", "1000"));
        }

        return completions;
    }

    private boolean needsAmount(String subcommand) {
        // Decides which subcommands get amount suggestions in the third position. Subtract is not
        // listed, so it receives none.
        return subcommand.equalsIgnoreCase("set") || subcommand.equalsIgnoreCase("add")
                || subcommand.equalsIgnoreCase("remove") || subcommand.equalsIgnoreCase("give")
                || subcommand.equalsIgnoreCase("take");
    }
}
