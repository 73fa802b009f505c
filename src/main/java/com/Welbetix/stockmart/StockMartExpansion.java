/*
 * Serves PlaceholderAPI placeholders from three sources on the plugin: the Vault economy balance,
 * per-player holdings stored in the data config at "players.<uuid>.<SYMBOL>", and the map of
 * currencies with their live prices. onRequest tests exact parameter names first and prefixes
 * after, so the order of the checks decides which branch answers. Portfolio values multiply each
 * stored amount by the current price. The rank placeholder repeats that sum for every key under
 * "players".
 */
package com.Welbetix.stockmart;

import java.text.DecimalFormat;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class StockMartExpansion extends PlaceholderExpansion {

    private final StockMart plugin;
    /**
     * Grouped thousands, at most three decimals, no trailing zeros: 1234.5 shows as "1,234.5",
     * 0.0001 shows as "0". One per thread, as a format is not thread-safe.
     */
    private final ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.###"));

    public StockMartExpansion(StockMart plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // Placeholders take the form %stockmart_<params>%, and everything after the underscore
        // arrives as params.
        return "stockmart";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // With no player, every placeholder, known or not, resolves to an empty string.
        if (offlinePlayer == null) return "";

        Economy economy = plugin.getEconomy();
        String uuid = offlinePlayer.getUniqueId().toString();

        if (params.equals("balance")) {
            // Without an economy, "balance" shows N/A while "balance_raw" shows 0.
            if (economy == null) return "N/A";
            return plugin.formatBalance(economy.getBalance(offlinePlayer));
        }

        if (params.equals("balance_raw")) {
            if (economy == null) return "0";
            // Skips plugin.formatBalance and uses the shared pattern, so 1234.5 shows as
            // "1,234.5".
            return df.get().format(economy.getBalance(offlinePlayer));
        }

        if (params.equals("portfolio_value")) {
            // A currency with no stored amount reads as 0 and adds nothing. For example, 2 coins
            // priced 50 plus 0.5 coins priced 10 give 105.
            double total = 0;
            for (StockMart.CryptoCurrency crypto : plugin.getCryptoMap().values()) {
                double amt = plugin.getDataConfig().getDouble("players." + uuid + "." + crypto.getSymbol(), 0);
                total += amt * crypto.getPrice();
            }
            return plugin.formatBalance(total);
        }

        if (params.equals("top_crypto")) {
            StockMart.CryptoCurrency top = null;
            for (StockMart.CryptoCurrency c : plugin.getCryptoMap().values()) {
                // The strict comparison keeps whichever tied currency the map's iteration reaches
                // first.
                if (top == null || c.getPrice() > top.getPrice()) top = c;
            }
            return top != null ? top.getSymbol() : "N/A";
        }

        if (params.equals("crypto_count")) {
            return String.valueOf(plugin.getCryptoMap().size());
        }

        // The rank is 1 plus the count of other players whose value is strictly larger, so ties
        // share a rank. With values 30, 50 and 50 and our own at 50, the result is 1. A player not
        // stored under "players" is ranked with value 0.
        if (params.equals("rank")) {
            // This guard is needed because getConfigurationSection below is dereferenced directly.
            if (!plugin.getDataConfig().contains("players")) return "N/A";
            double myValue = getPortfolioValue(uuid);
            int rank = 1;
            for (String otherUuid : plugin.getDataConfig().getConfigurationSection("players").getKeys(false)) {
                if (!otherUuid.equals(uuid)) {
                    if (getPortfolioValue(otherUuid) > myValue) rank++;
                }
            }
            return String.valueOf(rank);
        }

        // This check must come after the "crypto_count" test, or that name would read the holding
        // of symbol "COUNT". The symbol is upper-cased, so crypto_btc and crypto_BTC read the same
        // key. An unknown symbol shows "0".
        if (params.startsWith("crypto_")) {
            String symbol = params.substring(7).toUpperCase();
            double amt = plugin.getDataConfig().getDouble("players." + uuid + "." + symbol, 0);
            return df.get().format(amt);
        }

        if (params.startsWith("value_")) {
            String symbol = params.substring(6).toUpperCase();
            StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(symbol);
            // Unlike crypto_, an unknown symbol here shows N/A, because a price is needed.
            if (crypto == null) return "N/A";
            double amt = plugin.getDataConfig().getDouble("players." + uuid + "." + symbol, 0);
            return plugin.formatBalance(amt * crypto.getPrice());
        }

        if (params.startsWith("price_")) {
            String symbol = params.substring(6).toUpperCase();
            StockMart.CryptoCurrency crypto = plugin.getCryptoMap().get(symbol);
            if (crypto == null) return "N/A";
            return plugin.formatBalance(crypto.getPrice());
        }

        if (params.startsWith("owns_")) {
            String symbol = params.substring(5).toUpperCase();
            double amt = plugin.getDataConfig().getDouble("players." + uuid + "." + symbol, 0);
            // Any positive amount counts as owning. Unknown symbols read 0 and give "false".
            return amt > 0 ? "true" : "false";
        }

        // A null result tells PlaceholderAPI that this expansion does not handle the parameter.
        return null;
    }

    /**
     * Computes the same sum as "portfolio_value" but for any UUID string. Rank calls it once per
     * stored player, so its cost grows with players times currencies.
     */
    private double getPortfolioValue(String uuid) {
        double total = 0;
        for (StockMart.CryptoCurrency crypto : plugin.getCryptoMap().values()) {
            double amt = plugin.getDataConfig().getDouble("players." + uuid + "." + crypto.getSymbol(), 0);
            total += amt * crypto.getPrice();
        }
        return total;
    }
}
