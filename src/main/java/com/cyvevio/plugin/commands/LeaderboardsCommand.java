/*
 * Pages through the balance leaderboard: it validates the requested page and fetches leaderboard
 * entries for every account from EconomyManager. It then slices one page and sends a header, one
 * line per entry, a footer with totals and next/previous hints. Page size comes from
 * leaderboard.entries-per-page, 10 by default.
 */
package com.cyvevio.plugin.commands;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.EconomyManager;
import com.cyvevio.plugin.util.MessageUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class LeaderboardsCommand implements CommandExecutor, TabCompleter {

    private final CyveVioPlugin plugin;

    public LeaderboardsCommand(CyveVioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        EconomyManager economy = plugin.getEconomyManager();
        MessageUtil msg = plugin.getMessageUtil();

        int page = 1;
        if (args.length >= 1) {
            try {
                page = Integer.parseInt(args[0]);
                // A page below 1 is clamped to 1 rather than rejected, while non-numeric text is
                // an error.
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                msg.sendMessage(sender, "error.invalid-page");
                return true;
            }
        }

        int entriesPerPage = plugin.getConfig().getInt("leaderboard.entries-per-page", 10);
        int totalAccounts = economy.getAccountCount();
        // Rounds up and never drops below 1: 25 accounts at 10 per page gives 3 pages, and 0
        // accounts gives 1. Page 1 therefore always passes the check, and an empty economy still
        // gets a header and footer.
        int maxPages = Math.max(1, (int) Math.ceil((double) totalAccounts / entriesPerPage));

        if (page > maxPages) {
            msg.sendMessage(sender, "error.page-not-found",
                "%page%", String.valueOf(page),
                "%max%", String.valueOf(maxPages));
            return true;
        }

        int startIndex = (page - 1) * entriesPerPage;
        // Asks for as many entries as there are accounts so any page can be sliced from this one
        // list.
        List<Map.Entry<UUID, BigDecimal>> allEntries = economy.getLeaderboard(totalAccounts);

        // Header
        msg.sendMessage(sender, "leaderboard.header",
            "%page%", String.valueOf(page),
            "%max%", String.valueOf(maxPages));

        // Entries
        int rank = startIndex + 1;
        // Clamped to the list size so the slice stops at the last entry even if the list is
        // shorter than totalAccounts. Page 3 of 25 at 10 per page covers indices 20 to 24.
        int endIndex = Math.min(startIndex + entriesPerPage, allEntries.size());

        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<UUID, BigDecimal> entry = allEntries.get(i);
            String playerName = economy.getPlayerName(entry.getKey());
            BigDecimal balance = entry.getValue();

            // Ranks are global, not per page: the first line of page 2 at 10 per page is #11. Only
            // ranks 1 to 3 get their own message keys and colour codes.
            String rankDisplay = getRankDisplay(rank);
            String entryFormat;

            if (rank == 1) {
                entryFormat = "leaderboard.entry-first";
            } else if (rank == 2) {
                entryFormat = "leaderboard.entry-second";
            } else if (rank == 3) {
                entryFormat = "leaderboard.entry-third";
            } else {
                entryFormat = "leaderboard.entry";
            }

            msg.sendMessage(sender, entryFormat,
                "%rank%", rankDisplay,
                "%player%", playerName,
                "%balance%", economy.formatBalance(balance));

            rank++;
        }

        // Footer
        msg.sendMessage(sender, "leaderboard.footer",
            "%total%", String.valueOf(totalAccounts),
            "%total-money%", economy.formatBalance(economy.getTotalMoney()));

        // Navigation hints
        if (maxPages > 1) {
            // Next is offered only before the last page and previous only after the first, so a
            // single page gets neither.
            if (page < maxPages) {
                msg.sendMessage(sender, "leaderboard.next-page", "%page%", String.valueOf(page + 1));
            }
            if (page > 1) {
                msg.sendMessage(sender, "leaderboard.prev-page", "%page%", String.valueOf(page - 1));
            }
        }

        return true;
    }

    /**
     * Uses Minecraft § colour codes, gold, grey and red for the top three and white for the rest,
     * followed by #rank.
     */
    private String getRankDisplay(int rank) {
        return switch (rank) {
            case 1 -> "§6#1";
            case 2 -> "§7#2";
            case 3 -> "§c#3";
            default -> "§f#" + rank;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Always offers 1 to 3 regardless of the real page count, so a suggested page can
            // still produce page-not-found.
            return List.of("1", "2", "3");
        }
        return List.of();
    }
}
