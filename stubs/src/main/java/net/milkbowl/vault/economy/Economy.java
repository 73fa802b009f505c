// Stand-in for Vault's economy service (see README.md): an in-memory balance for each player, starting at a set sum.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class Economy {

    private final double startingBalance;
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public Economy(double startingBalance) {
        this.startingBalance = startingBalance;
    }

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), startingBalance);
    }

    /**
     * Vault returns an EconomyResponse; this returns nothing and never refuses.
     */
    public void withdrawPlayer(OfflinePlayer player, double amount) {
        depositPlayer(player, -amount);
    }

    public void depositPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), startingBalance + amount, (old, start) -> old + amount);
    }
}
