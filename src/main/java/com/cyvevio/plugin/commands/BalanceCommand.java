/*
 * Answers /balance by reading balance, rank and currency name from the plugin's EconomyManager and
 * passing them as placeholders to MessageUtil message keys. The self view needs a Player sender.
 * The other-player view needs the permission, resolves the name to a UUID and requires an existing
 * account. Tab completion suggests online player names only to senders who may use the second
 * form.
 */
package com.cyvevio.plugin.commands;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.EconomyManager;
import com.cyvevio.plugin.util.MessageUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /balance. With no argument it shows the sender's own balance and rank. With one argument
 * it shows another player's, which needs cyvevio.balance.others. It always returns true,
 * so Bukkit never prints the plugin.yml usage text.
 */
public class BalanceCommand implements CommandExecutor, TabCompleter {

    private final CyveVioPlugin plugin;

    public BalanceCommand(CyveVioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        EconomyManager economy = plugin.getEconomyManager();
        MessageUtil msg = plugin.getMessageUtil();

        // /balance - show own balance
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // Called before the reads below. The other-player branch makes no such call and
                // instead rejects targets that have no account.
                economy.createAccount(player);
                BigDecimal balance = economy.getBalance(player);
                int rank = economy.getRank(player.getUniqueId());
                // getRank results of zero or below are shown as N/A, so an unranked player sees
                // text rather than 0 or a negative number.
                String rankStr = rank > 0 ? String.valueOf(rank) : "N/A";

                msg.sendMessage(sender, "balance.self",
                    "%balance%", economy.formatBalance(balance),
                    "%currency%", economy.getCurrencyName(balance),
                    "%rank%", rankStr);
            } else {
                msg.sendMessage(sender, "error.players-only");
            }
            return true;
        }

        // /balance <player> - show another player's balance
        if (args.length == 1) {
            if (!sender.hasPermission("cyvevio.balance.others")) {
                msg.sendMessage(sender, "error.no-permission");
                return true;
            }

            // The name is resolved through the economy rather than the online player list, so
            // offline account holders can be queried; a null UUID and a UUID without an account
            // both produce the same not-found message.
            UUID targetUuid = economy.findUuidByName(args[0]);
            if (targetUuid == null || !economy.hasAccount(targetUuid)) {
                msg.sendMessage(sender, "error.player-not-found", "%player%", args[0]);
                return true;
            }

            // The reply uses getPlayerName rather than args[0], so the displayed name can differ
            // in case from what the sender typed.
            String targetName = economy.getPlayerName(targetUuid);

            BigDecimal balance = economy.getBalance(targetUuid);
            int rank = economy.getRank(targetUuid);

            String rankStr = rank > 0 ? String.valueOf(rank) : "N/A";

            msg.sendMessage(sender, "balance.other",
                "%player%", targetName,
                "%balance%", economy.formatBalance(balance),
                "%currency%", economy.getCurrencyName(balance),
                "%rank%", rankStr);

            return true;
        }

        // Too many args
        msg.sendMessage(sender, "error.usage-balance");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Completes only the first argument, and only with the permission. Matching is a
        // case-insensitive prefix test, so "st" matches "Steve", and offline account holders are
        // never suggested.
        if (args.length == 1 && sender.hasPermission("cyvevio.balance.others")) {
            String input = args[0].toLowerCase();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        }

        return completions;
    }
}
