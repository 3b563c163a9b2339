/*
 * Stand-in for Bukkit's BukkitTask: a scheduled task; cancel() stops it. It runs while no console line
 * does, holding the server's lock.
 */
package org.bukkit.scheduler;

import java.util.TimerTask;

import org.bukkit.Bukkit;

public class BukkitTask extends TimerTask {
    private final Runnable task;

    BukkitTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (Bukkit.getServer()) {
            task.run();
        }
    }
}
