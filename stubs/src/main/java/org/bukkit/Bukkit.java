/* Stand-in for Bukkit's Bukkit class: static access to the one running server. */
package org.bukkit;

import java.util.Set;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Overwrites a set server, whereas Bukkit throws when one is already set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server.getOfflinePlayers();
    }

    public static Set<OfflinePlayer> getOperators() {
        return server.getOperators();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }
}
