/*
 * Handles the /transactions command: it reads an optional count and, for holders of cyvevio.admin,
 * an optional player name from the arguments, then decides whose history to show. It pulls that
 * player's newest entries from the TransactionLogger's in-memory list and sends a header, one
 * formatted line per entry, and a footer through MessageUtil. The two switch helpers turn each
 * entry's TransactionType into a color code and a short label for the entry line.
 */
package com.cyvevio.plugin.commands;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.EconomyManager;
import com.cyvevio.plugin.economy.security.TransactionLogger;
import com.cyvevio.plugin.util.MessageUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command to view recent transactions (/transactions)
 */
public class TransactionsCommand implements CommandExecutor, TabCompleter {

    private final CyveVioPlugin plugin;

    public TransactionsCommand(CyveVioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        EconomyManager economy = plugin.getEconomyManager();
        MessageUtil msg = plugin.getMessageUtil();
        TransactionLogger logger = plugin.getTransactionLogger();

        // The count stays 5 unless an argument parses as a number, and every parsed count is
        // clamped into 1..20, so "50" becomes 20 and "0" or "-3" becomes 1.
        int count = 5; // Default number of transactions to show

        // Parse arguments
        UUID targetUuid = null;
        if (args.length >= 1) {
            try {
                count = Integer.parseInt(args[0]);
                if (count < 1) count = 1;
                if (count > 20) count = 20;
            } catch (NumberFormatException e) {
                // Must be a player name
                if (!sender.hasPermission("cyvevio.admin")) {
                    msg.sendMessage(sender, "error.no-permission");
                    return true;
                }
                // A first argument that is not an integer is taken as a player name. Only admins
                // reach this lookup, and an unknown name ends the command with a message.
                targetUuid = economy.findUuidByName(args[0]);
                if (targetUuid == null) {
                    msg.sendMessage(sender, "error.player-not-found", "%player%", args[0]);
                    return true;
                }
            }
        }

        // For admins the second argument sets the count and overrides a count given first, so a
        // name followed by 15 shows up to 15 entries. A non-numeric second argument is ignored and
        // the earlier count stays.
        if (args.length >= 2 && sender.hasPermission("cyvevio.admin")) {
            try {
                count = Integer.parseInt(args[1]);
                if (count < 1) count = 1;
                if (count > 20) count = 20;
            } catch (NumberFormatException ignored) {
            }
        }

        // Get target player's transactions
        if (targetUuid == null) {
            // With no name given, the sender must be a player, because their own UUID becomes the
            // target. The console gets the players-only message.
            if (!(sender instanceof Player player)) {
                msg.sendMessage(sender, "error.players-only");
                return true;
            }
            targetUuid = player.getUniqueId();
        }

        List<TransactionLogger.TransactionEntry> logs;
        if (sender instanceof Player player && targetUuid.equals(player.getUniqueId())) {
            // Player viewing their own transactions
            logs = logger.getPlayerLogs(targetUuid, count);
        } else {
            // Admin viewing another player's transactions
            logs = logger.getPlayerLogs(targetUuid, count);
        }

        // An empty list covers both a player with no logged entries and one whose entries have
        // been trimmed from the logger's in-memory list.
        if (logs.isEmpty()) {
            msg.sendMessage(sender, "transactions.no-history");
            return true;
        }

        // %count% is the number of entries actually found, which can be lower than the requested
        // count.
        String playerName = economy.getPlayerName(targetUuid);
        msg.sendMessage(sender, "transactions.header", "%player%", playerName, "%count%", String.valueOf(logs.size()));

        for (TransactionLogger.TransactionEntry entry : logs) {
            String typeColor = getTypeColor(entry.type());
            String typeLabel = getTypeLabel(entry.type());
            
            // Details can be null in a TransactionEntry, so null is replaced with an empty string
            // before substitution.
            msg.sendMessage(sender, "transactions.entry",
                    "%time%", entry.timestamp(),
                    "%type_color%", typeColor,
                    "%type%", typeLabel,
                    "%amount%", economy.formatBalance(entry.amount()),
                    "%details%", entry.details() != null ? entry.details() : "");
        }

        msg.sendMessage(sender, "transactions.footer");
        return true;
    }

    private String getTypeColor(TransactionLogger.TransactionType type) {
        // The switch expression has no default, so adding a TransactionType constant without a
        // case here fails to compile. The results are ampersand color codes handed to the message
        // template.
        return switch (type) {
            case DEPOSIT, TRANSFER_IN, INTEREST -> "&a"; // Green for incoming
            case WITHDRAWAL, TRANSFER_OUT, TAX -> "&c"; // Red for outgoing
            case ADMIN_ACTION, SET, RESET -> "&e"; // Yellow for admin
            case CREATE_ACCOUNT -> "&b"; // Aqua for create
        };
    }

    /**
     * These are the short labels for the %type% placeholder. As in getTypeColor, every enum
     * constant needs its own case.
     */
    private String getTypeLabel(TransactionLogger.TransactionType type) {
        return switch (type) {
            case DEPOSIT -> "DEPOSIT";
            case WITHDRAWAL -> "WITHDRAW";
            case TRANSFER_OUT -> "SEND";
            case TRANSFER_IN -> "RECV";
            case ADMIN_ACTION -> "ADMIN";
            case INTEREST -> "INTEREST";
            case TAX -> "TAX";
            case SET -> "SET";
            case RESET -> "RESET";
            case CREATE_ACCOUNT -> "CREATE";
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument gets suggestions, and only counts. Admins also see 15 and 20,
        // and player names are never suggested.
        if (args.length == 1) {
            // Return count options
            if (sender.hasPermission("cyvevio.admin")) {
                return List.of("5", "10", "15", "20");
            }
            return List.of("5", "10");
        }
        return List.of();
    }
}
