/* Stand-in for Bukkit's Event; here every event can be cancelled, where Bukkit has Cancellable for that. */
package org.bukkit.event;

public class Event {
    public enum Result {
        DENY, DEFAULT
    }

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
