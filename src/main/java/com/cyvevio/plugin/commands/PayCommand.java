/*
 * Checks a /pay request in a fixed order: arguments, target account, self-payment, amount, then
 * the security result. It then either completes the payment at once or holds it in the per-sender
 * map until /pay confirm. completePayment is the only place money moves. It asks the tax system
 * for the tax and the total, takes the total from the sender, credits the target, records the
 * payment with the security layer, logs the transfer and messages both players. The confirm branch
 * passes the stored target and amount to completePayment.
 */
package com.cyvevio.plugin.commands;

import com.cyvevio.plugin.CyveVioPlugin;
import com.cyvevio.plugin.economy.EconomyManager;
import com.cyvevio.plugin.economy.TaxSystem;
import com.cyvevio.plugin.economy.security.EconomySecurity;
import com.cyvevio.plugin.util.MessageUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /pay <player> <amount> and /pay confirm, for players only. A payment at or above the
 * security confirmation threshold is held for its sender until /pay confirm. Always returns true.
 */
public class PayCommand implements CommandExecutor, TabCompleter {

    private final CyveVioPlugin plugin;
    /**
     * Keyed by sender: the payment waiting for /pay confirm. A new held payment replaces the old.
     */
    private final Map<UUID, PendingPayment> pendingPayments = new ConcurrentHashMap<>();

    public PayCommand(CyveVioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        EconomyManager economy = plugin.getEconomyManager();
        MessageUtil msg = plugin.getMessageUtil();

        if (!(sender instanceof Player player)) {
            msg.sendMessage(sender, "error.players-only");
            return true;
        }

        // /pay confirm - make the held payment
        if (args.length == 1 && args[0].equalsIgnoreCase("confirm")) {
            // remove, not get, so one confirm makes the held payment at most once; a second /pay
            // confirm finds nothing and gets pay.no-pending.
            PendingPayment pending = pendingPayments.remove(player.getUniqueId());
            if (pending == null) {
                msg.sendMessage(sender, "pay.no-pending");
            } else {
                completePayment(player, pending.targetUuid(), pending.amount());
            }
            return true;
        }

        // Any argument count other than two reaches here, including a single word that is not
        // "confirm".
        if (args.length != 2) {
            msg.sendMessage(sender, "error.usage-pay");
            return true;
        }

        // The lookup ignores case, so "bob" finds Bob; a name known only from an online player
        // without an account still fails the hasAccount check.
        UUID targetUuid = economy.findUuidByName(args[0]);
        if (targetUuid == null || !economy.hasAccount(targetUuid)) {
            msg.sendMessage(sender, "error.player-not-found", "%player%", args[0]);
            return true;
        }

        // Compared by UUID after the lookup, so Alice typing "alice" is refused here too.
        if (targetUuid.equals(player.getUniqueId())) {
            msg.sendMessage(sender, "error.cannot-pay-self");
            return true;
        }

        // Text that is no number comes back as -1, so "abc" gets the same refusal as 0 or a
        // negative amount.
        BigDecimal amount = economy.parseBigDecimal(args[1]);
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            msg.sendMessage(sender, "error.amount-must-be-positive");
            return true;
        }

        // Denial is checked before the confirmation flag, so a held payment already passed these
        // checks when it was requested.
        EconomySecurity.SecurityResult result = plugin.getEconomySecurity().validatePayment(player, targetUuid, amount);
        if (result.isDenied()) {
            msg.sendMessage(sender, result.getDenialKey(), result.getDenialReplacements());
            return true;
        }
        if (result.requiresConfirmation()) {
            // put replaces any earlier held payment of this sender, so only the latest request can
            // be confirmed.
            pendingPayments.put(player.getUniqueId(), new PendingPayment(targetUuid, amount));
            msg.sendMessage(sender, "pay.confirm-required",
                "%amount%", economy.formatBalance(amount),
                "%currency%", economy.getCurrencyName(amount),
                "%player%", economy.getPlayerName(targetUuid));
            return true;
        }

        completePayment(player, targetUuid, amount);
        return true;
    }

    /**
     * The sender pays the amount plus the tax, the target gets the amount. Nothing changes when
     * the sender would fall below the minimum balance.
     */
    private void completePayment(Player sender, UUID targetUuid, BigDecimal amount) {
        EconomyManager economy = plugin.getEconomyManager();
        MessageUtil msg = plugin.getMessageUtil();
        TaxSystem tax = plugin.getTaxSystem();

        // The admin flag goes to both tax calls; in the tests an admin pays a tax of 0.00.
        boolean isAdmin = sender.hasPermission("cyvevio.admin");
        BigDecimal taxAmount = tax.calculateTax(amount, isAdmin);
        // The total is the amount plus the tax: at the tests' 5% rate, 200 gives a tax of 10.00
        // and a total of 210.00.
        BigDecimal total = tax.calculateTotalDeduction(amount, isAdmin);

        // Only the total is checked against the minimum balance. On null nothing was taken, and
        // the method returns before the target is credited.
        BigDecimal senderBalance = economy.removeBalance(sender, total);
        if (senderBalance == null) {
            msg.sendMessage(sender, "error.insufficient-funds",
                "%amount%", economy.formatBalance(total),
                "%balance%", economy.formatBalance(economy.getBalance(sender)));
            return;
        }
        // The target gets the amount without the tax; no account receives the tax here.
        BigDecimal targetBalance = economy.addBalance(targetUuid, amount);

        EconomySecurity security = plugin.getEconomySecurity();
        // Reached only after a successful transfer, so a refused or unaffordable payment records
        // nothing here.
        security.recordTransaction(sender.getUniqueId(), amount, "PAY");
        security.recordPaymentCooldown(sender.getUniqueId(), targetUuid);

        String targetName = economy.getPlayerName(targetUuid);
        plugin.getTransactionLogger().logTransfer(sender.getUniqueId(), sender.getName(), targetUuid, targetName,
                amount, senderBalance, targetBalance, taxAmount);

        msg.sendMessage(sender, "pay.sent",
            "%player%", targetName,
            "%amount%", economy.formatBalance(amount),
            "%currency%", economy.getCurrencyName(amount),
            "%tax%", economy.formatBalance(taxAmount),
            "%new_balance%", economy.formatBalance(senderBalance));

        // The target may be offline: it is credited either way, but only an online target is told.
        Player targetOnline = plugin.getServer().getPlayer(targetUuid);
        if (targetOnline != null) {
            msg.sendMessage(targetOnline, "pay.received",
                "%player%", sender.getName(),
                "%amount%", economy.formatBalance(amount),
                "%currency%", economy.getCurrencyName(amount),
                "%new_balance%", economy.formatBalance(targetBalance));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The prefix match ignores case, as in /balance.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        }

        // Only the first argument gets suggestions; the amount and anything after it get an empty
        // list.
        return completions;
    }

    /**
     * Holds only the target and the amount; the tax is worked out again when the payment is
     * confirmed.
     */
    private record PendingPayment(UUID targetUuid, BigDecimal amount) {}
}
