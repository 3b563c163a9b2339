/* Stand-in for Bukkit's Server interface; standin.StandInServer is the server that implements it. */
package org.bukkit;

import java.io.File;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Inventory createInventory(Object owner, int size, String title);

    OfflinePlayer[] getOfflinePlayers();

    Set<OfflinePlayer> getOperators();

    Player getPlayerExact(String name);

    File getUpdateFolderFile();
}
