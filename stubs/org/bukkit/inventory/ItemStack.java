// Stand-in for the Bukkit API (not served by Maven Central): an item with its name and lore.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private ItemMeta meta;

    /** The plugin only makes player heads, so the type is not kept. */
    public ItemStack(Material type) {
    }

    /** A fresh meta until one is set. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }
}
