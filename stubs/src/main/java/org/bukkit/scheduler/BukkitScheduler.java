/* Stand-in for Bukkit's BukkitScheduler: timers that run for real, a tick being 50 ms. */
package org.bukkit.scheduler;

import java.util.Timer;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Timer timer = new Timer(true);

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task);
        timer.scheduleAtFixedRate(scheduled, delay * 50, period * 50);
        return scheduled;
    }

    public void cancelTasks(JavaPlugin plugin) {
        timer.cancel();
    }
}
