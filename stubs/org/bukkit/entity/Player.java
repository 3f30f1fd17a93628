// Stand-in for the Bukkit API (not served by Maven Central): an online player, whose messages,
// teleports and opened inventories are printed by the stand-in server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player extends OfflinePlayer implements CommandSender, Entity {
    private Location location;
    private boolean op;
    private InventoryView openInventory;

    public Player(UUID uniqueId, String name, Location location) {
        super(uniqueId, name);
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().hasPermission(op, permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public Location getLocation() {
        return location;
    }

    /** Moves the player without printing, as walking or respawning does. */
    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean teleport(Location destination) {
        location = destination;
        sendMessage("(teleported to " + destination + ")");
        return true;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /** Prints the title and every filled slot, with the item's name and lore. */
    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory);
        sendMessage("(opened inventory " + inventory.getTitle() + ")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.hasItemMeta()) {
                String lore = item.getItemMeta().getLore() == null ? "" : " | " + String.join(" | ", item.getItemMeta().getLore());
                sendMessage("  slot " + slot + ": " + item.getItemMeta().getDisplayName() + lore);
            }
        }
        return openInventory;
    }
}
