// Stand-in for a Minecraft server: loads the plugin from its plugin.yml on the class path, as a
// server does, and then reads console lines from standard input, one a line, so that a person or
// a test can act as players and as the console. Messages print as "[NAME] text", the console's as
// "[console] text", the plugin's log as "[Civilizations] text" and the server's own as "[server] text".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {
    private final JavaPlugin plugin;
    private final Economy economy;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    /** Loads and enables the plugin, with its data folder at plugins/NAME/ under the given folder. */
    public StandInServer(File folder, boolean vault, PrintStream out) throws Exception {
        super(out);
        Bukkit.setServer(this);
        worlds.add(new World("world"));
        economy = vault ? new MemoryEconomy() : null;
        if (vault) {
            pluginManager.addPlugin(() -> "Vault");
            servicesManager.register(Economy.class, economy);
        }
        // plugin.yml is read as plain YAML, as its keys (permission names) hold dots.
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Map.Entry<String, Map<String, Object>> command : section(description, "commands").entrySet()) {
            PluginCommand pluginCommand = new PluginCommand(command.getKey(), (String) command.getValue().getOrDefault("usage", "/<command>"));
            commands.put(command.getKey(), pluginCommand);
            for (Object alias : (List<?>) command.getValue().getOrDefault("aliases", List.of())) {
                commands.put(alias.toString(), pluginCommand);
            }
        }
        for (Map.Entry<String, Map<String, Object>> permission : section(description, "permissions").entrySet()) {
            permissionDefaults.put(permission.getKey(), String.valueOf(permission.getValue().getOrDefault("default", "op")));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        pluginManager.addPlugin(plugin);
        print("[server] Enabling " + name + " " + description.get("version"));
        // Only onEnable is called here, whereas a real server calls the plugin's onLoad before
        // onEnable.
        plugin.onEnable();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> description, String key) {
        return (Map<String, Map<String, Object>>) description.getOrDefault(key, Map.of());
    }

    /** Runs console lines until "stop" or the end of input, then disables the plugin. */
    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            try {
                handle(line.split(" +"));
            } catch (RuntimeException e) {
                print("[server] Error in '" + line + "': " + e);
            }
        }
        plugin.onDisable();
        print("[server] Stopped");
    }

    private void handle(String[] words) {
        switch (words[0]) {
            case "join": {
                UUID id = playerId(words[1]);
                // No login or join event is fired when a player joins here, unlike a real server,
                // which calls PlayerLoginEvent and PlayerJoinEvent for each player that joins.
                Player player = new Player(id, words[1], worlds.get(0).getSpawnLocation());
                onlinePlayers.put(id, player);
                knownPlayers.put(id, player);
                print("[server] " + words[1] + " joined");
                return;
            }
            case "quit": {
                Player player = player(words[1]);
                pluginManager.callEvent(new PlayerQuitEvent(player));
                onlinePlayers.remove(player.getUniqueId());
                print("[server] " + words[1] + " left");
                return;
            }
            case "op":
                player(words[1]).setOp(true);
                return;
            case "tab": {
                PluginCommand command = getPluginCommand(words[2].substring(1));
                List<String> completions = command.getTabCompleter() == null ? List.of()
                    : command.getTabCompleter().onTabComplete(player(words[1]), command, words[2].substring(1), Arrays.copyOfRange(words, 3, words.length));
                print("[" + words[1] + "] completions: " + String.join(", ", completions));
                return;
            }
            case "move": {
                Player player = player(words[1]);
                player.setLocation(new Location(player.getLocation().getWorld(),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0));
                return;
            }
            case "hit": {
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player(words[1]), player(words[2]));
                pluginManager.callEvent(event);
                print("[server] hit " + (event.isCancelled() ? "cancelled" : "not cancelled"));
                return;
            }
            case "die": {
                Player player = player(words[1]);
                PlayerRespawnEvent event = new PlayerRespawnEvent(player, player.getLocation().getWorld().getSpawnLocation());
                pluginManager.callEvent(event);
                player.setLocation(event.getRespawnLocation());
                print("[server] " + player.getName() + " respawned at " + event.getRespawnLocation());
                return;
            }
            case "click": {
                Player player = player(words[1]);
                InventoryView view = player.getOpenInventory();
                InventoryClickEvent event = new InventoryClickEvent(view, player,
                    view.getTopInventory().getItem(Integer.parseInt(words[2])), words.length > 3 && words[3].equals("right"));
                pluginManager.callEvent(event);
                print("[server] click " + (event.isCancelled() ? "cancelled" : "not cancelled"));
                return;
            }
            case "chat": {
                String message = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(words[1]), message, new LinkedHashSet<>(onlinePlayers.values()));
                pluginManager.callEvent(event);
                for (Player recipient : event.isCancelled() ? List.<Player>of() : event.getRecipients()) {
                    // Each line always reads "<name> message", unlike a real server, which builds
                    // it from the event's format and the player's display name. This event is also
                    // called on the reading thread rather than asynchronously.
                    recipient.sendMessage("<" + words[1] + "> " + event.getMessage());
                }
                return;
            }
            case "money":
                print("[server] " + words[1] + " has " + (economy == null ? "no economy" : String.format("%.2f", economy.getBalance(player(words[1])))));
                return;
            case "tick":
                tick(Long.parseLong(words[1]));
                return;
            default:
                if (words[0].startsWith("/")) {
                    dispatch(console, words, 0);
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    dispatch(player(words[0]), words, 1);
                } else {
                    print("[server] Unknown line: " + String.join(" ", words));
                }
        }
    }

    /** A player's UUID derives from the name, so it is the same after a restart. */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Runs the command typed at words[start]; a false result prints its usage line, as a server does. */
    private void dispatch(CommandSender sender, String[] words, int start) {
        String label = words[start].substring(1).toLowerCase();
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            print("[server] Unknown command: " + label);
        } else if (!plugin.onCommand(sender, command, label, Arrays.copyOfRange(words, start + 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", label));
        }
    }

    /** Arguments: the server's folder (default "server") and --no-vault to start without Vault. */
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        String folder = options.stream().filter(a -> !a.startsWith("--")).findFirst().orElse("server");
        StandInServer server = new StandInServer(new File(folder), !options.contains("--no-vault"), System.out);
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }
}
