/* Stand-in for Bukkit's OfflinePlayer: a player who joined this server once, online or not. */
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
