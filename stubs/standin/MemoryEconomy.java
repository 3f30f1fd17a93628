// Stand-in for an economy plugin behind Vault: keeps each player's money in memory, every account
// starting at 1000.00. Nothing is saved, so money resets when the stand-in server restarts.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 1000.00);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(false, "Cannot withdraw a negative amount");
        if (getBalance(player) < amount) return new EconomyResponse(false, "Insufficient funds");
        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return new EconomyResponse(true, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(false, "Cannot deposit a negative amount");
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse(true, null);
    }
}
