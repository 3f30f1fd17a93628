// Stand-in for the Bukkit API (not served by Maven Central): a player clicks a slot of an open
// inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Entity whoClicked;
    private final ItemStack currentItem;
    private final boolean rightClick;

    public InventoryClickEvent(InventoryView view, Entity whoClicked, ItemStack currentItem, boolean rightClick) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.currentItem = currentItem;
        this.rightClick = rightClick;
    }

    public InventoryView getView() {
        return view;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
