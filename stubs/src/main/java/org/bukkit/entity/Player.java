/* Stand-in for Bukkit's Player: a player of the stand-in server; its messages print as "[NAME] text". */
package org.bukkit.entity;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements OfflinePlayer, CommandSender {
    private final String name;
    private final Inventory inventory = new Inventory("Inventory", new ItemStack[36]);
    private boolean online;
    private boolean op;
    private Inventory window;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
        window = null;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Every permission of the plugin defaults to op, and an operator holds them all. */
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void updateInventory() {
    }

    public void openInventory(Inventory window) {
        this.window = window;
        System.out.println("[" + name + "] opens " + window);
    }

    /** The window this player has open, or null. */
    public Inventory getOpenInventory() {
        return window;
    }
}
