/* Stand-in for Bukkit's InventoryClickEvent: a player clicks a slot of the window it has open. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Inventory inventory;
    private final Player player;
    private final int slot;
    private final boolean left;
    private Result result = Result.DEFAULT;

    public InventoryClickEvent(Inventory inventory, Player player, int slot, boolean left) {
        this.inventory = inventory;
        this.player = player;
        this.slot = slot;
        this.left = left;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Player getWhoClicked() {
        return player;
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return inventory.getContents()[slot];
    }

    public boolean isLeftClick() {
        return left;
    }

    public boolean isRightClick() {
        return !left;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
