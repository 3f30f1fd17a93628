// Stand-in for the Bukkit API (not served by Maven Central): the server's state that the API
// reaches (worlds, players, commands, permission defaults, plugins, services and a tick
// scheduler). standin.StandInServer adds the console and the plugin loading on top of it.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public class Server {
    protected final PrintStream out;
    protected final PluginManager pluginManager = new PluginManager();
    protected final ServicesManager servicesManager = new ServicesManager();
    protected final List<World> worlds = new ArrayList<>();
    protected final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    protected final Map<UUID, OfflinePlayer> knownPlayers = new HashMap<>();
    protected final Map<String, PluginCommand> commands = new HashMap<>();
    protected final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public Server(PrintStream out) {
        this.out = out;
    }

    /** Prints one line of output with the § colour codes stripped. */
    public synchronized void print(String line) {
        out.println(line.replaceAll("§.", ""));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public Player getPlayer(String name) {
        return onlinePlayers.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    /** A player never seen on this server has no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return knownPlayers.getOrDefault(id, new OfflinePlayer(id, null));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** A permission that plugin.yml does not declare is granted to operators only. */
    public boolean hasPermission(boolean op, String permission) {
        switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true": return true;
            case "false": return false;
            case "not op": return !op;
            default: return op;
        }
    }

    /** A period of zero or less runs the task once. */
    public synchronized void schedule(Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
    }

    /** Lets the given number of ticks pass, running every task that falls due, in order. */
    public void tick(long count) {
        for (long end = currentTick + count; currentTick < end; ) {
            currentTick++;
            for (Task due = nextDue(); due != null; due = nextDue()) {
                if (due.period > 0) {
                    due.next += due.period;
                } else {
                    tasks.remove(due);
                }
                due.runnable.run();
            }
        }
    }

    private synchronized Task nextDue() {
        return tasks.stream().filter(t -> t.next <= currentTick).findFirst().orElse(null);
    }

    private static final class Task {
        final Runnable runnable;
        long next;
        final long period;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }
}
