package com.cyvevio.plugin.economy;

import com.cyvevio.plugin.CyveVioPlugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Tax system for economy transactions.
 * Supports flat tax, percentage tax, or both.
 */
public class TaxSystem {

    private final CyveVioPlugin plugin;
    private boolean enabled;
    private TaxMode taxMode;
    private BigDecimal flatTaxAmount;
    private BigDecimal percentageTaxRate;
    private BigDecimal minimumTaxableAmount;
    private BigDecimal maximumTaxAmount;
    private boolean taxExemptForAdmins;

    public TaxSystem(CyveVioPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Values are read once here. Non-numeric amount strings make new BigDecimal throw
     * NumberFormatException, which ends construction. An unknown mode falls back to PERCENTAGE.
     */
    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        
        this.enabled = config.getBoolean("tax.enabled", false);
        this.flatTaxAmount = new BigDecimal(config.getString("tax.flat-amount", "0.0"));
        this.percentageTaxRate = new BigDecimal(config.getString("tax.percentage-rate", "5.0"));
        this.minimumTaxableAmount = new BigDecimal(config.getString("tax.minimum-taxable-amount", "100.0"));
        this.maximumTaxAmount = new BigDecimal(config.getString("tax.maximum-tax-amount", "10000.0"));
        this.taxExemptForAdmins = config.getBoolean("tax.tax-exempt-for-admins", true);
        
        String modeStr = config.getString("tax.mode", "PERCENTAGE");
        try {
            this.taxMode = TaxMode.valueOf(modeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            this.taxMode = TaxMode.PERCENTAGE;
        }
    }

    /**
     * Calculate tax for a payment amount.
     *
     * @param paymentAmount The base payment amount
     * @return The tax amount to be deducted
     */
    public BigDecimal calculateTax(BigDecimal paymentAmount, boolean isSenderAdmin) {
        if (!enabled) {
            return BigDecimal.ZERO;
        }

        // Check if sender is exempt
        if (taxExemptForAdmins && isSenderAdmin) {
            return BigDecimal.ZERO;
        }

        // Check minimum taxable amount
        if (paymentAmount.compareTo(minimumTaxableAmount) < 0) {
            return BigDecimal.ZERO;
        }

        // The percentage part is rounded to 2 decimals, HALF_UP. For example, 333.33 × 5.0 / 100 =
        // 16.6665, which becomes 16.67. FLAT returns the configured amount unchanged, at its own
        // scale.
        BigDecimal tax = switch (taxMode) {
            case FLAT -> flatTaxAmount;
            case PERCENTAGE -> paymentAmount.multiply(percentageTaxRate)
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            case BOTH -> flatTaxAmount.add(
                    paymentAmount.multiply(percentageTaxRate)
                            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        };

        // Ensure tax is not negative
        if (tax.compareTo(BigDecimal.ZERO) < 0) {
            tax = BigDecimal.ZERO;
        }

        // Ensure tax doesn't exceed maximum
        if (tax.compareTo(maximumTaxAmount) > 0) {
            tax = maximumTaxAmount;
        }

        // Ensure tax doesn't exceed payment amount
        if (tax.compareTo(paymentAmount) > 0) {
            tax = paymentAmount;
        }

        return tax;
    }

    /**
     * Calculate the total amount to deduct from sender (payment + tax).
     *
     * @param paymentAmount The base payment amount
     * @param isSenderAdmin Whether the sender is an admin
     * @return Total amount to deduct from sender
     */
    public BigDecimal calculateTotalDeduction(BigDecimal paymentAmount, boolean isSenderAdmin) {
        // The sender pays the payment plus the tax. For example, 250 at 5% gives 250 + 12.50 =
        // 262.50.
        return paymentAmount.add(calculateTax(paymentAmount, isSenderAdmin));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TaxMode getTaxMode() {
        return taxMode;
    }

    public BigDecimal getFlatTaxAmount() {
        return flatTaxAmount;
    }

    public BigDecimal getPercentageTaxRate() {
        return percentageTaxRate;
    }

    public BigDecimal getMinimumTaxableAmount() {
        return minimumTaxableAmount;
    }

    public BigDecimal getMaximumTaxAmount() {
        return maximumTaxAmount;
    }

    public boolean isTaxExemptForAdmins() {
        return taxExemptForAdmins;
    }

    /**
     * Tax calculation modes.
     */
    public enum TaxMode {
        FLAT,       // Only flat tax amount
        PERCENTAGE, // Only percentage tax
        BOTH        // Flat + percentage
    }
}
