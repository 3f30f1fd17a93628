// Stand-in for the Bukkit API (not served by Maven Central): a task for the server's scheduler.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs at the next chance on the server's thread. */
    public void runTask(Plugin plugin) {
        Bukkit.getServer().schedule(this, 0, 0);
    }

    /** Runs after the delay, then every period, on the server's thread. */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(this, delay, period);
    }
}
