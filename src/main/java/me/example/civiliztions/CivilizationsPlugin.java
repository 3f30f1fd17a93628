/*
 * Runs a Bukkit server plugin that lets players form civilizations, with invites, a single leader,
 * chunk claims, alliances, a Vault-backed bank with periodic land upkeep, civilization-only chat,
 * protection against hitting fellow members or allies, and an inventory GUI. All state lives in
 * in-memory maps keyed by player UUID or by a civilization's lowercased name; membership is
 * recorded both in playerCivilizations and in each Civilization's own member set, and the handlers
 * that add or remove a single member change both. onCommand routes each /civ subcommand to a
 * handler that checks the sender's rights as needed; handlers that change state then call
 * saveConfiguration, which rewrites config.yml from memory, and loadConfiguration rebuilds the
 * maps from that file at enable and on reload. Event handlers read the same maps to steer
 * respawns, chat recipients, GUI clicks and damage, and groups.yml supplies extra groups used only
 * for damage protection.
 */
package me.example.civiliztions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class CivilizationsPlugin extends JavaPlugin implements Listener {
    
    /**
     * Civilizations keyed by lowercased name, so lookups ignore case while each Civilization keeps
     * the name as typed for display. The other maps that name a civilization (claims, alliances,
     * invites, playerCivilizations values) use the same lowercased key, which is why rename and
     * disband rewrite or clear all of them together.
     */
    private final Map<String, Civilization> civilizations = new HashMap<>();
    /**
     * Player UUID to the lowercased key of their civilization, so a player is in at most one
     * civilization. Member limits in chose, invite and join, and the counts in info, are computed
     * by scanning this map's values rather than the Civilization's own set. Absence means no
     * civilization, which most handlers test first.
     */
    private final Map<UUID, String> playerCivilizations = new HashMap<>();
    /**
     * Holds one invite per player, so a newer invite replaces an older one. This map is never
     * written to disk, so invites do not survive a restart, and onPlayerQuit drops a player's
     * invite when they log out.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>(); // Track pending invites
    /**
     * Absent means false (civ chat off). Read by onPlayerChat. This map is not persisted.
     */
    private final Map<UUID, Boolean> chatVisibility = new HashMap<>(); // Track civ chat visibility
    /**
     * Claimed chunks per civilization key. Claiming scans every set first, so a chunk belongs to
     * at most one civilization. Sets are saved as "world,x,z" keys and rebuilt from the worlds on
     * load; a civilization's set is dropped when it unclaims its last chunk, fails upkeep or
     * disbands.
     */
    private final Map<String, Set<Chunk>> claimedChunks = new HashMap<>(); // Track claimed chunks per civ
    /**
     * Alliance invites keyed by the civilization that received them; each value holds the keys of
     * civilizations that have invited it. handleAllyCommand both fills and consumes these, and the
     * map is saved with the config.
     */
    private final Map<String, Set<String>> allianceInvites = new HashMap<>(); // Pending alliance invites
    /**
     * Confirmed alliances, kept symmetric: accepting an invite adds each side to the other's set,
     * unally removes both directions, and disband clears the civilization from every set.
     * onFriendlyFire reads only the attacker's set and relies on that symmetry.
     */
    private final Map<String, Set<String>> alliances = new HashMap<>(); // Confirmed alliances
    /**
     * Custom groups from groups.yml, keyed by lowercased group name. onFriendlyFire reads them to
     * stop members of one group hurting each other, and saveGroupsConfig writes them back on
     * disable.
     */
    private final Map<String, Set<UUID>> groups = new HashMap<>(); // Custom groups
    /**
     * Backing YAML document for groups.yml, kept so saveGroupsConfig writes into the same object
     * loadGroupsConfig filled.
     */
    private FileConfiguration groupsConfig;
    /**
     * Origin names accepted by /group and offered by the tab completer. Underscores stand for
     * spaces: matching strips both and ignores case, and list order decides which entry wins if
     * two normalize alike.
     */
    private final List<String> ORIGIN_NAMES = Arrays.asList(
        "Human", "Arachnid", "Avian", "Blazeborn", "Elytrian", "Enderian", "Feline", "Merling", "Phantom", "Shulk",
        "Bee", "Drowned", "Evoker", "Fox", "Slime", "Snow_Golem", "Strider", "Witch", "Wolf", "Guardian", "Elder_Guardian",
        "Creeper", "Zombie", "Husk", "Skeleton", "Stray", "Warden", "Wither_Skeleton", "Piglin", "Zombified_Piglin",
        "Bard", "Centaur", "Dragonborn", "Dwarf", "Elf", "Giant", "Gargoyle", "Naiad", "Vampire",
        "Alchemist", "Telekinetic", "Healer", "Hypnotist", "Necromancer", "Spirit", "Warlock", "Shadowmancer", "Abomination",
        "Bard_Coven", "Beast_Keeping_Coven", "Construction_Coven", "Healing_Coven", "Illusion_Coven", "Oracle_Coven", "Plant_Coven",
        "Potions_Coven", "The_Emperors_Coven"
    );
    /**
     * Default member limit for new civilizations, from max-members-per-civilization (default 10).
     * A limit of 0 or below means no limit, since the limit checks in chose, invite and join first
     * require getMaxMembers() > 0.
     */
    private int maxMembersPerCivilization;
    /**
     * Respawn location for players whose civilization has no spawn or who have no civilization;
     * loaded from default-spawn or taken from the first world's spawn.
     */
    private Location defaultSpawn;
    /**
     * Vault economy provider; stays null when setupEconomy fails, and vaultEnabled guards the bank
     * command and the upkeep task so econ is only used once set.
     */
    private Economy econ = null;
    private boolean vaultEnabled = false;
    
    /**
     * Startup order matters: the default config is copied out before getConfig is read, and Vault
     * is hooked before the upkeep block reads vaultEnabled.
     */
    @Override
    public void onEnable() {
        // Register events
        Bukkit.getPluginManager().registerEvents(this, this);
        // saveDefaultConfig writes the bundled config.yml only when the data folder has none, so
        // an existing file is not overwritten.
        saveDefaultConfig();
        // A fresh YamlConfiguration must exist before loadGroupsConfig loads into it.
        groupsConfig = new YamlConfiguration();
        loadGroupsConfig();
        // Setup Vault
        if (!setupEconomy()) {
            getLogger().info("Vault not found, economy features will be disabled.");
            vaultEnabled = false;
        } else {
            vaultEnabled = true;
            getLogger().info("Vault found, economy features enabled.");
        }
        
        // Load configuration
        loadConfiguration();
        
        getLogger().info("Civilizations plugin has been enabled!");
        getCommand("group").setTabCompleter(new GroupTabCompleter(this));

        // Start upkeep task if economy is enabled
        if (vaultEnabled && getConfig().getBoolean("economy.upkeep.enabled", true)) {
            // Bukkit counts 20 ticks per second, so hours become ticks by multiplying by 3600 and
            // 20; the default 24 hours gives 24 * 60 * 60 * 20 = 1,728,000 ticks, computed in long
            // because getLong returns long.
            long interval = getConfig().getLong("economy.upkeep.interval-hours", 24) * 60 * 60 * 20; // Hours to ticks
            // An interval of zero or negative hours leaves upkeep unscheduled even when it is
            // enabled.
            if (interval > 0) {
                // The first run comes one full interval after startup, not at enable. The task
                // runs on the main thread, like the commands that change claims and balances.
                new UpkeepTask().runTaskTimer(this, interval, interval);
                getLogger().info("Upkeep task scheduled to run every " + getConfig().getLong("economy.upkeep.interval-hours", 24) + " hours.");
            }
        }
    }

    /**
     * Returns true only when the Vault plugin is present and some plugin has registered an Economy
     * service; the provider is stored in econ for the bank and upkeep code.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }
    
    /**
     * Reads groups.yml into the groups map. Each key under "groups" is a list of UUID strings;
     * entries that don't parse are logged and skipped, and the group is still stored under its
     * lowercased name with the entries that did parse.
     */
    private void loadGroupsConfig() {
        File groupsFile = new File(getDataFolder(), "groups.yml");
        if (!groupsFile.exists()) {
            // saveResource copies the bundled groups.yml into the data folder so the load below
            // has a file to read.
            saveResource("groups.yml", false);
        }
        try {
            groupsConfig.load(groupsFile);
            if (groupsConfig.contains("groups")) {
                ConfigurationSection groupsSection = groupsConfig.getConfigurationSection("groups");
                for (String groupName : groupsSection.getKeys(false)) {
                    Set<UUID> members = new HashSet<>();
                    for (String uuidStr : groupsSection.getStringList(groupName)) {
                        try {
                            members.add(UUID.fromString(uuidStr));
                        } catch (IllegalArgumentException e) {
                            getLogger().warning("Invalid UUID in group " + groupName + ": " + uuidStr);
                        }
                    }
                    groups.put(groupName.toLowerCase(), members);
                }
            }
        } catch (Exception e) {
            // Any failure while loading, such as malformed YAML, is logged and startup continues.
            getLogger().severe("Could not load groups.yml: " + e.getMessage());
        }
    }
    /**
     * Clears the whole groups section before rewriting it, so a group absent from memory also
     * disappears from the file; each group becomes a list of UUID strings under its lowercased
     * name.
     */
    private void saveGroupsConfig() {
        File groupsFile = new File(getDataFolder(), "groups.yml");
        groupsConfig.set("groups", null);
        for (Map.Entry<String, Set<UUID>> entry : groups.entrySet()) {
            List<String> uuidStrings = new ArrayList<>();
            for (UUID uuid : entry.getValue()) {
                uuidStrings.add(uuid.toString());
            }
            groupsConfig.set("groups." + entry.getKey(), uuidStrings);
        }
        try {
            groupsConfig.save(groupsFile);
        } catch (Exception e) {
            getLogger().severe("Could not save groups.yml: " + e.getMessage());
        }
    }

    

    /**
     * Both files are written on shutdown; config.yml is also rewritten after most changes, while
     * groups.yml is written only here.
     */
    @Override
    public void onDisable() {
        saveGroupsConfig();
        saveConfiguration();
        getLogger().info("Civilizations plugin has been disabled!");
    }
    
    /**
     * Rebuilds state from config.yml, at enable and after /civ config reload. Entries are put into
     * the existing maps; sections are read in the order civilizations, claims, alliances, invites,
     * and each civilization key is lowercased so it matches the keys the commands use.
     */
    private void loadConfiguration() {
        FileConfiguration config = getConfig();
        
        // Load max members per civilization
        maxMembersPerCivilization = config.getInt("max-members-per-civilization", 10);
        
        // Load default spawn point
        ConfigurationSection defaultSpawnSection = config.getConfigurationSection("default-spawn");
        if (defaultSpawnSection != null) {
            // A section naming a world that isn't loaded yields null, which onPlayerRespawn treats
            // as no fallback.
            defaultSpawn = loadLocation(defaultSpawnSection);
        } else {
            // Without a default-spawn section, the first world the server loaded supplies the
            // fallback respawn point.
            defaultSpawn = Bukkit.getWorlds().get(0).getSpawnLocation();
        }
        
        // Load civilizations
        ConfigurationSection civsSection = config.getConfigurationSection("civilizations");
        if (civsSection != null) {
            for (String civKey : civsSection.getKeys(false)) {
                ConfigurationSection civSection = civsSection.getConfigurationSection(civKey);
                // A saved civilization without bankBalance starts with economy.starting-balance,
                // the same default create uses.
                double bankBalance = civSection.getDouble("bankBalance", getConfig().getDouble("economy.starting-balance", 0.0));
                // The stored name is used for display and falls back to the config key; the spawn
                // is null when the section is missing or its world isn't loaded, and max-members
                // falls back to the global limit.
                Civilization civ = new Civilization(
                    civSection.getString("name", civKey),
                    civSection.getString("description", ""),
                    loadLocation(civSection.getConfigurationSection("spawn")),
                    civSection.getInt("max-members", maxMembersPerCivilization),
                    bankBalance
                );
                
                // Load members
                List<String> memberUUIDs = civSection.getStringList("members");
                // Each listed UUID is registered in both membership structures with the Member
                // role; a malformed entry is logged and skipped without dropping the rest.
                for (String uuidStr : memberUUIDs) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        playerCivilizations.put(uuid, civKey.toLowerCase());
                        civ.addMember(uuid, "Member");
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID format in members list for civilization " + civKey);
                    }
                }
                
                // Load leader
                String leaderStr = civSection.getString("leader");
                // promoteToLeader ignores a UUID that is not already a member, so a leader missing
                // from the members list leaves the civilization leaderless.
                if (leaderStr != null) {
                    try {
                        UUID leaderUUID = UUID.fromString(leaderStr);
                        civ.promoteToLeader(leaderUUID);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID format for leader in civilization " + civKey);
                    }
                } else if (!civ.getMemberIds().isEmpty()) {
                    // If no leader specified but members exist, make the first member the leader
                    UUID firstMember = civ.getMemberIds().iterator().next();
                    // Picks whichever member the HashSet yields first, so with several members the
                    // choice is not tied to file order.
                    civ.promoteToLeader(firstMember);
                }
                
                // The map key comes from the config key, not the name field, lowercased to match
                // lookups.
                civilizations.put(civKey.toLowerCase(), civ);
            }
        }
        
        // Load claimed chunks
        ConfigurationSection claimsSection = config.getConfigurationSection("claimed-chunks");
        if (claimsSection != null) {
            for (String civKey : claimsSection.getKeys(false)) {
                Set<Chunk> chunks = new HashSet<>();
                ConfigurationSection civClaims = claimsSection.getConfigurationSection(civKey);
                for (String chunkKey : civClaims.getKeys(false)) {
                    // Chunk keys are "world,x,z". A key that doesn't split into exactly three
                    // parts, for example one whose world name contains a comma, is skipped without
                    // a warning.
                    String[] parts = chunkKey.split(",");
                    if (parts.length == 3) {
                        String worldName = parts[0];
                        int x, z;
                        try {
                            x = Integer.parseInt(parts[1]);
                            z = Integer.parseInt(parts[2]);
                        } catch (NumberFormatException e) {
                            getLogger().warning("Invalid chunk coordinates in claimed chunks for " + civKey);
                            continue;
                        }
                        // Claims in a world that isn't loaded are skipped silently and vanish from
                        // the file at the next save, since saving rewrites claims from memory.
                        World world = Bukkit.getWorld(worldName);
                        if (world != null) {
                            chunks.add(world.getChunkAt(x, z));
                        }
                    }
                }
                // The set is stored even when empty, so a civilization whose claims all failed to
                // load keeps an empty entry.
                claimedChunks.put(civKey.toLowerCase(), chunks);
            }
        }
        
        // Load alliances
        ConfigurationSection alliancesSection = config.getConfigurationSection("alliances");
        if (alliancesSection != null) {
            for (String civKey : alliancesSection.getKeys(false)) {
                List<String> alliedList = alliancesSection.getStringList(civKey);
                // Ally and invite lists become sets under lowercased keys; the listed names are
                // used as written, which match because saving writes the lowercased keys.
                alliances.put(civKey.toLowerCase(), new HashSet<>(alliedList));
            }
        }
        
        // Load alliance invites
        ConfigurationSection allianceInvitesSection = config.getConfigurationSection("alliance-invites");
        if (allianceInvitesSection != null) {
            for (String civKey : allianceInvitesSection.getKeys(false)) {
                List<String> invitesList = allianceInvitesSection.getStringList(civKey);
                allianceInvites.put(civKey.toLowerCase(), new HashSet<>(invitesList));
            }
        }
    }
    
    /**
     * Builds a Location from world, x, y, z, yaw and pitch keys. Returns null when the section is
     * absent or names a world that isn't loaded; the world defaults to "world" and coordinates to
     * 0.
     */
    private Location loadLocation(ConfigurationSection section) {
        if (section == null) return null;
        
        World world = Bukkit.getWorld(section.getString("world", "world"));
        if (world == null) return null;
        
        return new Location(
            world,
            section.getDouble("x"),
            section.getDouble("y"),
            section.getDouble("z"),
            (float) section.getDouble("yaw", 0),
            (float) section.getDouble("pitch", 0)
        );
    }
    
    /**
     * Writes the whole in-memory state back into config.yml. The civilizations, claims, alliances
     * and invites sections are each set to null and rebuilt, so removed entries don't linger;
     * called after most changes, by the upkeep task and on disable.
     */
    private void saveConfiguration() {
        FileConfiguration config = getConfig();
        
        // Save max members per civilization
        config.set("max-members-per-civilization", maxMembersPerCivilization);
        
        // Save default spawn point
        if (defaultSpawn != null) {
            config.set("default-spawn.world", defaultSpawn.getWorld().getName());
            config.set("default-spawn.x", defaultSpawn.getX());
            config.set("default-spawn.y", defaultSpawn.getY());
            config.set("default-spawn.z", defaultSpawn.getZ());
            config.set("default-spawn.yaw", defaultSpawn.getYaw());
            config.set("default-spawn.pitch", defaultSpawn.getPitch());
        }
        
        // Clear existing civilizations before saving the current data
        config.set("civilizations", null);
        
        // Save civilizations
        for (Map.Entry<String, Civilization> entry : civilizations.entrySet()) {
            String key = entry.getKey();
            Civilization civ = entry.getValue();
            
            // Each civilization is written under its lowercased map key, with the display name
            // stored separately, which is what loadConfiguration reads back.
            config.set("civilizations." + key + ".name", civ.getName());
            config.set("civilizations." + key + ".description", civ.getDescription());
            
            if (civ.getSpawnPoint() != null) {
                Location spawn = civ.getSpawnPoint();
                config.set("civilizations." + key + ".spawn.world", spawn.getWorld().getName());
                config.set("civilizations." + key + ".spawn.x", spawn.getX());
                config.set("civilizations." + key + ".spawn.y", spawn.getY());
                config.set("civilizations." + key + ".spawn.z", spawn.getZ());
                config.set("civilizations." + key + ".spawn.yaw", spawn.getYaw());
                config.set("civilizations." + key + ".spawn.pitch", spawn.getPitch());
            }
            
            config.set("civilizations." + key + ".max-members", civ.getMaxMembers());
            config.set("civilizations." + key + ".bankBalance", civ.getBankBalance());
            
            // Save member UUIDs
            List<String> memberUUIDs = new ArrayList<>();
            for (UUID memberId : civ.getMemberIds()) {
                memberUUIDs.add(memberId.toString());
            }
            // Members are saved as a list of UUID strings; the leader, who is also in this set, is
            // written separately only when there is one, and a file without a leader makes
            // loadConfiguration promote some member.
            config.set("civilizations." + key + ".members", memberUUIDs);
            
            // Save leader UUID
            if (civ.getLeaderId() != null) {
                config.set("civilizations." + key + ".leader", civ.getLeaderId().toString());
            }
        }
        
        // Clear existing claimed chunks before saving the current data
        config.set("claimed-chunks", null);
        
        // Save claimed chunks
        for (Map.Entry<String, Set<Chunk>> entry : claimedChunks.entrySet()) {
            String civKey = entry.getKey();
            Set<Chunk> chunks = entry.getValue();
            // createSection runs even for an empty set, leaving an empty section that loads back
            // as an empty claim set. Each chunk becomes a key such as "world_nether,12,-3" with
            // value true, the format loadConfiguration splits on commas.
            ConfigurationSection civClaims = config.createSection("claimed-chunks." + civKey);
            for (Chunk chunk : chunks) {
                String chunkKey = chunk.getWorld().getName() + "," + chunk.getX() + "," + chunk.getZ();
                civClaims.set(chunkKey, true);
            }
        }
        
        // Save alliances
        config.set("alliances", null);
        // Sets are copied into lists for YAML; an empty set is saved as an empty list.
        for (Map.Entry<String, Set<String>> entry : alliances.entrySet()) {
            config.set("alliances." + entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        
        // Save alliance invites
        config.set("alliance-invites", null);
        for (Map.Entry<String, Set<String>> entry : allianceInvites.entrySet()) {
            config.set("alliance-invites." + entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        
        // saveConfig flushes the in-memory configuration to config.yml in the data folder.
        saveConfig();
    }
    
    /**
     * Handles two commands. "civilizations" or "civ" with no arguments shows help; otherwise the
     * first argument, lowercased, picks the subcommand. "group" goes straight to
     * handleGroupCommand with all its arguments.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("civilizations") || command.getName().equalsIgnoreCase("civ")) {
            if (args.length == 0) {
                sendHelp(sender);
                return true;
            }
            
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "create":
                    return handleCreateCommand(sender, args);
                    
                // "chose" and "choose" are accepted as the same subcommand.
                case "chose":
                case "choose":
                    return handleChoseCommand(sender, args);
                    
                case "setspawn":
                    return handleSetSpawnCommand(sender, args);
                    
                case "info":
                    return handleInfoCommand(sender, args);
                    
                case "invite":
                    return handleInviteCommand(sender, args);
                    
                case "join":
                    return handleJoinCommand(sender, args);
                    
                case "leave":
                    return handleLeaveCommand(sender);
                    
                case "spawn":
                    return handleSpawnCommand(sender);
                    
                case "myciv":
                    return handleMyCivilizationCommand(sender);
                    
                case "rename":
                    return handleRenameCommand(sender, args);
                    
                case "kick":
                    return handleKickCommand(sender, args);
                    
                case "chat":
                    return handleChatCommand(sender);
                    
                case "disband":
                    return handleDisbandCommand(sender);
                    
                case "config":
                    return handleConfigCommand(sender, args);
                    
                case "claim":
                    return handleClaimCommand(sender);
                    
                case "unclaim":
                    return handleUnclaimCommand(sender);
                    
                case "ally":
                    return handleAllyCommand(sender, args);
                    
                case "unally":
                    return handleUnallyCommand(sender, args);
                    
                case "bank":
                    return handleBankCommand(sender, args);
                    
                // An unknown subcommand prints the help and returns false, which makes Bukkit also
                // show the command's usage text.
                default:
                    sendHelp(sender);
                    return false;
            }
        } else if (command.getName().equalsIgnoreCase("group")) {
            return handleGroupCommand(sender, args);
        }
        return false;
    }
    
    /**
     * Handles /civ bank balance, deposit and withdraw for the sender's own civilization. Checks
     * run in order: Vault present, sender is a player, sender has a civilization that still
     * exists, then an action is given; only withdraw is restricted to the leader.
     */
    private boolean handleBankCommand(CommandSender sender, String[] args) {
        if (!vaultEnabled) {
            sender.sendMessage("§cEconomy features are disabled because Vault is not installed.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civ bank <balance|deposit|withdraw> [amount]");
            return true;
        }
        String action = args[1].toLowerCase();
        switch (action) {
            case "balance":
                player.sendMessage(String.format("§6Your civilization's bank balance is: §a%.2f", civ.getBankBalance()));
                return true;
            case "deposit":
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /civ bank deposit <amount>");
                    return true;
                }
                try {
                    // Double.parseDouble accepts decimals such as "12.5"; text that doesn't parse
                    // lands in the NumberFormatException branch.
                    double amount = Double.parseDouble(args[2]);
                    if (amount <= 0) {
                        player.sendMessage("§cThe amount must be positive.");
                        return true;
                    }
                    // The player's balance is checked first so a short purse gets a clear message
                    // before any Vault call.
                    if (econ.getBalance(player) < amount) {
                        player.sendMessage("§cYou don't have enough money.");
                        return true;
                    }
                    // Money leaves the player's account first and reaches the civilization bank
                    // only if Vault reports success, so a failed transaction changes neither side.
                    // Example: depositing 50 with 80 in the purse leaves 30 and adds 50 to the
                    // bank.
                    EconomyResponse r = econ.withdrawPlayer(player, amount);
                    if (r.transactionSuccess()) {
                        civ.deposit(amount);
                        player.sendMessage(String.format("§aYou have deposited %.2f into the civilization bank.", amount));
                        saveConfiguration();
                    } else {
                        player.sendMessage(String.format("§cAn error occurred: %s", r.errorMessage));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage("§cInvalid amount.");
                }
                return true;
            case "withdraw":
                if (!civ.isLeader(player.getUniqueId())) {
                    player.sendMessage("§cOnly the leader can withdraw from the civilization bank.");
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /civ bank withdraw <amount>");
                    return true;
                }
                try {
                    double amount = Double.parseDouble(args[2]);
                    if (amount <= 0) {
                        player.sendMessage("§cThe amount must be positive.");
                        return true;
                    }
                    // Checked here as well as inside withdraw so the player gets a specific
                    // message; withdraw alone would just return false.
                    if (civ.getBankBalance() < amount) {
                        player.sendMessage("§cThe civilization bank does not have enough money.");
                        return true;
                    }
                    // The bank is debited before the player is paid. If Vault refuses the payment,
                    // the same amount is deposited back; for example withdrawing 200 from 500
                    // drops the bank to 300, and a failed payout restores it to 500.
                    if(civ.withdraw(amount)) {
                        EconomyResponse r = econ.depositPlayer(player, amount);
                        if (r.transactionSuccess()) {
                            player.sendMessage(String.format("§aYou have withdrawn %.2f from the civilization bank.", amount));
                            saveConfiguration();
                        } else {
                            player.sendMessage(String.format("§cAn error occurred: %s", r.errorMessage));
                            civ.deposit(amount); // Rollback
                        }
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage("§cInvalid amount.");
                }
                return true;
            default:
                player.sendMessage("§cUsage: /civ bank <balance|deposit|withdraw> [amount]");
                return true;
        }
    }
    
    /**
     * Lists the /civ subcommands that onCommand dispatches.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§lCivilizations Commands:");
        sender.sendMessage("§e/civ create <name> [description] §f- Create a new civilization");
        sender.sendMessage("§e/civ chose <player> <civilization> §f- Assign a civilization to a player");
        sender.sendMessage("§e/civ setspawn <civilization> §f- Set spawn point for a civilization");
        sender.sendMessage("§e/civ info [civilization] §f- View civilization information");
        sender.sendMessage("§e/civ invite <player> §f- Invite a player to your civilization");
        sender.sendMessage("§e/civ join §f- Accept a pending civilization invitation");
        sender.sendMessage("§e/civ leave §f- Leave your current civilization");
        sender.sendMessage("§e/civ spawn §f- Teleport to your civilization's spawn");
        sender.sendMessage("§e/civ myciv §f- View your civilization's members and leader");
        sender.sendMessage("§e/civ rename <newname> §f- Rename your civilization (leader only)");
        sender.sendMessage("§e/civ kick <player> §f- Kick a player from your civilization (leader only)");
        sender.sendMessage("§e/civ chat §f- Toggle chat visibility for your civilization");
        sender.sendMessage("§e/civ disband §f- Disband your civilization (leader only)");
        sender.sendMessage("§e/civ config reload §f- Reload the configuration (OP only)");
        sender.sendMessage("§e/civ claim §f- Claim the chunk you are standing in for your civilization");
        sender.sendMessage("§e/civ unclaim §f- Unclaim the chunk you are standing in");
        sender.sendMessage("§e/civ ally <civilization> §f- Send alliance invite (leader only)");
        sender.sendMessage("§e/civ unally <civilization> §f- Remove alliance (leader only)");
        sender.sendMessage("§e/civ bank balance §f- Check your civilization's bank balance");
        sender.sendMessage("§e/civ bank deposit <amount> §f- Deposit money into your civilization's bank");
        sender.sendMessage("§e/civ bank withdraw <amount> §f- Withdraw money from your civilization's bank (leader only)");
    }
    
    /**
     * Creates a civilization keyed by the lowercased first word of the name. Extra words become
     * the description. A player who runs this becomes its leader, and must not be in a
     * civilization already; a console-created civilization has no leader until someone is
     * promoted.
     */
    private boolean handleCreateCommand(CommandSender sender, String[] args) {
        // The sender needs the civilizations.create permission or operator status.
        if (!sender.hasPermission("civilizations.create") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations create <name> [description]");
            return true;
        }
        
        String name = args[1];
        
        // A player leads the new civilization, so they may not still belong to another
        if (sender instanceof Player && playerCivilizations.containsKey(((Player) sender).getUniqueId())) {
            sender.sendMessage("§cYou are already in a civilization!");
            return true;
        }
        
        // Uniqueness is checked on the lowercased name, so "Rome" and "rome" collide.
        if (civilizations.containsKey(name.toLowerCase())) {
            sender.sendMessage("§cA civilization with that name already exists!");
            return true;
        }
        
        // Example: "/civ create Rome Eternal city" stores key "rome", name "Rome" and description
        // "Eternal city"; with no extra words the description is empty.
        String description = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        double startingBalance = getConfig().getDouble("economy.starting-balance", 0.0);
        // A new civilization has no spawn until its leader runs setspawn, and takes the global
        // member limit.
        Civilization civ = new Civilization(name, description, null, maxMembersPerCivilization, startingBalance);
        civilizations.put(name.toLowerCase(), civ);
        
        sender.sendMessage("§aCivilization " + name + " has been created!");
        
        // If sender is a player, add them as the leader member and assign them to the civ
        if (sender instanceof Player) {
            Player player = (Player) sender;
            playerCivilizations.put(player.getUniqueId(), name.toLowerCase());
            // The member must be added before promoteToLeader, which ignores anyone not already in
            // the member set.
            civ.addMember(player.getUniqueId(), "Leader");
            civ.promoteToLeader(player.getUniqueId());
            player.sendMessage("§aYou have been automatically added as leader to your new civilization!");
        }
        
        saveConfiguration();
        return true;
    }
    
    /**
     * Admin command that places an online player into a civilization, moving them out of any
     * previous one. Unlike join it needs no invite, and the target is not asked to accept.
     */
    private boolean handleChoseCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.choose") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /civilizations chose <player> <civilization>");
            return true;
        }
        
        // Bukkit.getPlayer looks up online players only, so offline names are reported as not
        // found.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }
        
        // Civilization names are matched case-insensitively through the lowercased key.
        String civilizationName = args[2].toLowerCase();
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }
        
        // Check if the civilization has reached its member limit
        Civilization civ = civilizations.get(civilizationName);
        // The count comes from playerCivilizations; if the target is already in this civilization,
        // they are counted too.
        int memberCount = (int) playerCivilizations.entrySet().stream()
            .filter(e -> e.getValue().equalsIgnoreCase(civilizationName))
            .count();
            
        // Example: with max-members 10 and 10 players mapped to this civilization, the assignment
        // is refused; a limit of 0 skips the check.
        if (civ.getMaxMembers() > 0 && memberCount >= civ.getMaxMembers()) {
            sender.sendMessage("§cThis civilization has reached its maximum member limit (" + civ.getMaxMembers() + ")!");
            return true;
        }
        
        // Take the player out of a previous civilization first, so both structures stay in step
        Civilization oldCiv = civilizations.get(playerCivilizations.get(target.getUniqueId()));
        // When the target was another civilization's leader, removeMember clears that leader,
        // leaving it leaderless. Reassigning to the same civilization skips removal, and addMember
        // then sets the role to Member.
        if (oldCiv != null && oldCiv != civ) oldCiv.removeMember(target.getUniqueId());
        playerCivilizations.put(target.getUniqueId(), civilizationName);
        civ.addMember(target.getUniqueId(), "Member");
        sender.sendMessage("§aPlayer " + target.getName() + " has been assigned to civilization " + civ.getName());
        target.sendMessage("§aYou have been assigned to civilization " + civ.getName());
        saveConfiguration();
        return true;
    }
    
    /**
     * Only a player who is both a member and the leader of the named civilization, and holds the
     * setspawn permission or is an operator, can move its spawn to where they stand.
     */
    private boolean handleSetSpawnCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        if (!sender.hasPermission("civilizations.setspawn") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations setspawn <civilization>");
            return true;
        }
        
        Player player = (Player) sender;
        String civilizationName = args[1].toLowerCase();
        
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }
        
        // Check if player is in that civilization
        String playerCiv = playerCivilizations.get(player.getUniqueId());
        // The named civilization must be the sender's own; naming another civilization is refused
        // even for operators.
        if (playerCiv == null || !playerCiv.equalsIgnoreCase(civilizationName)) {
            sender.sendMessage("§cYou must be a member of this civilization to set its spawn!");
            return true;
        }
        
        // Check if player is the leader
        Civilization civ = civilizations.get(civilizationName);
        if (!civ.isLeader(player.getUniqueId())) {
            sender.sendMessage("§cOnly the leader can set the spawn point!");
            return true;
        }
        
        // The player's current location, including facing direction, becomes the spawn used by
        // /civ spawn and by respawns.
        civ.setSpawnPoint(player.getLocation());
        sender.sendMessage("§aSpawn point for " + civ.getName() + " has been set at your current location!");
        saveConfiguration();
        return true;
    }
    
    /**
     * Lists all civilizations when no name is given, otherwise shows details of one.
     */
    private boolean handleInfoCommand(CommandSender sender, String[] args) {
        // The check only refuses a sender that is neither a player nor holds civilizations.info,
        // so every player may use info and other senders need the permission.
        if (!sender.hasPermission("civilizations.info") && !(sender instanceof Player)) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length == 1) {
            // List all civilizations if no argument is provided
            if (civilizations.isEmpty()) {
                sender.sendMessage("§cNo civilizations have been created yet!");
                return true;
            }
            
            sender.sendMessage("§6§lAvailable Civilizations:");
            for (Civilization civ : civilizations.values()) {
                // Count members for this civilization
                int memberCount = (int) playerCivilizations.values().stream()
                    .filter(civName -> civName.equalsIgnoreCase(civ.getName().toLowerCase()))
                    .count();
                // Example: 3 members with limit 10 prints "3/10"; a limit of 0 prints "3 members
                // (no limit)". The count matches playerCivilizations values against the lowercased
                // display name, which equals the map key for civilizations made by create or
                // rename.
                String membersInfo = civ.getMaxMembers() > 0 
                    ? memberCount + "/" + civ.getMaxMembers()
                    : memberCount + " members (no limit)";
                sender.sendMessage(String.format("§e- %s §7(%s) §f- %s", 
                    civ.getName(),
                    membersInfo,
                    civ.getDescription()
                ));
            }
            return true;
        }
        
        // Show info for specific civilization
        String civilizationName = args[1].toLowerCase();
        if (!civilizations.containsKey(civilizationName)) {
            sender.sendMessage("§cCivilization not found!");
            return true;
        }
        
        Civilization civ = civilizations.get(civilizationName);
        sender.sendMessage("§6§lCivilization: §e" + civ.getName());
        sender.sendMessage("§6Description: §f" + civ.getDescription());
        
        // Calculate actual member count
        int memberCount = (int) playerCivilizations.values().stream()
            .filter(civName -> civName.equalsIgnoreCase(civilizationName))
            .count();
            
        // Member count again comes from playerCivilizations rather than the Civilization's own
        // set.
        sender.sendMessage("§6Members: §f" + memberCount + (civ.getMaxMembers() > 0 ? "§7/" + civ.getMaxMembers() : "§7 (no limit)"));
        
        if (civ.getSpawnPoint() != null) {
            Location spawn = civ.getSpawnPoint();
            sender.sendMessage("§6Spawn: §f" + String.format("%s, %.1f, %.1f, %.1f",
                spawn.getWorld().getName(), spawn.getX(), spawn.getY(), spawn.getZ()));
        } else {
            sender.sendMessage("§6Spawn: §fNot set");
        }  
        
        // Add alliance information
        Set<String> alliedCivs = alliances.getOrDefault(civilizationName, Collections.emptySet());
        // Allies are listed by their lowercased keys, as stored in alliances.
        if (alliedCivs.isEmpty()) {
            sender.sendMessage("§6Alliances: §fNone");
        } else {
            sender.sendMessage("§6Alliances: §f" + String.join(", ", alliedCivs));
        }
        
        return true;
    }
    
    /**
     * Leaders and ordinary members alike can invite; the target must be online and not already in
     * any civilization. The limit is checked now and again at join, since others may join in
     * between.
     */
    private boolean handleInviteCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if sender is in a civilization
        String senderCivName = playerCivilizations.get(player.getUniqueId());
        if (senderCivName == null) {
            sender.sendMessage("§cYou must be in a civilization to invite players!");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /civilizations invite <player>");
            return true;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }
        
        // Check if target is already in a civilization
        if (playerCivilizations.containsKey(target.getUniqueId())) {
            sender.sendMessage("§c" + target.getName() + " is already in a civilization!");
            return true;
        }
        
        // Check if civilization has reached member limit
        Civilization senderCiv = civilizations.get(senderCivName);
        int memberCount = (int) playerCivilizations.entrySet().stream()
            .filter(e -> e.getValue().equalsIgnoreCase(senderCivName))
            .count();
            
        if (senderCiv.getMaxMembers() > 0 && memberCount >= senderCiv.getMaxMembers()) {
            sender.sendMessage("§cYour civilization has reached its maximum member limit (" + senderCiv.getMaxMembers() + ")!");
            return true;
        }
        
        // Add pending invite
        pendingInvites.put(target.getUniqueId(), senderCivName);
        
        sender.sendMessage("§aYou have invited " + target.getName() + " to join " + senderCiv.getName());
        
        // Send invitation message to target
        target.sendMessage("§6§lYou have been invited to join " + senderCiv.getName() + "§6!");
        target.sendMessage("§eUse §a/civilizations join §eto accept this invitation");
        target.sendMessage("§7This invitation will expire when you log out");
        
        return true;
    }
    
    private boolean handleJoinCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is already in a civilization
        if (playerCivilizations.containsKey(player.getUniqueId())) {
            // A player already in a civilization can't join another; their invite is left in
            // place.
            sender.sendMessage("§cYou are already in a civilization!");
            return true;
        }
        
        // Check if player has a pending invite
        String invitedToCiv = pendingInvites.get(player.getUniqueId());
        if (invitedToCiv == null) {
            sender.sendMessage("§cYou don't have any pending civilization invitations!");
            return true;
        }
        
        // Check if civilization still exists
        Civilization civ = civilizations.get(invitedToCiv);
        // The invited civilization may have been disbanded since; the invite is then discarded.
        if (civ == null) {
            sender.sendMessage("§cThe civilization you were invited to couldn't be found!");
            pendingInvites.remove(player.getUniqueId());
            return true;
        }
        
        // Check if civilization has reached member limit
        int memberCount = (int) playerCivilizations.entrySet().stream()
            .filter(e -> e.getValue().equalsIgnoreCase(invitedToCiv))
            .count();
            
        // The invite is also discarded when the civilization has filled up, so the player would
        // need a new invite.
        if (civ.getMaxMembers() > 0 && memberCount >= civ.getMaxMembers()) {
            sender.sendMessage("§cThe civilization you were invited to has reached its maximum member limit!");
            pendingInvites.remove(player.getUniqueId());
            return true;
        }
        
        // Join the player
        playerCivilizations.put(player.getUniqueId(), invitedToCiv);
        // Both membership records are updated, the mapping first, and the invite is removed only
        // after joining succeeds.
        civ.addMember(player.getUniqueId(), "Member");
        sender.sendMessage("§aYou have joined civilization " + civ.getName());
        
        // Remove the pending invite
        pendingInvites.remove(player.getUniqueId());
        
        // Notify other members
        for (UUID memberId : civ.getMemberIds()) {
            // getMemberIds returns a copy, and the new member is skipped so they don't receive
            // their own join notice.
            if (!memberId.equals(player.getUniqueId())) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) {
                    member.sendMessage("§6" + player.getName() + " has joined your civilization.");
                }
            }
        }
        
        saveConfiguration();
        return true;
    }
    
    /**
     * Removes a non-leader member from their civilization. A leader is refused; removing them
     * would clear leaderId and leave the civilization leaderless, so disband is the leader's way
     * out.
     */
    private boolean handleLeaveCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is in a civilization
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        
        // Check if player is leader
        if (civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cYou can't leave your civilization as the leader! Use /civilizations disband instead.");
            return true;
        }
        
        // Remove the player
        playerCivilizations.remove(player.getUniqueId());
        // The player leaves both records before the notice loop, so only the remaining members are
        // told.
        civ.removeMember(player.getUniqueId());
        player.sendMessage("§aYou have left " + civ.getName());
        
        // Notify other members
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                member.sendMessage("§6" + player.getName() + " has left your civilization.");
            }
        }
        
        saveConfiguration();
        return true;
    }
    
    /**
     * Teleports the sender to their civilization's spawn; refuses with a message when none is set.
     */
    private boolean handleSpawnCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is in a civilization
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        
        // Check if civilization has a spawn point set
        Location spawn = civ.getSpawnPoint();
        if (spawn == null) {
            player.sendMessage("§cYour civilization hasn't set a spawn point yet!");
            return true;
        }
        
        // Teleport player to spawn point
        player.teleport(spawn);
        player.sendMessage("§aTeleported to your civilization's spawn point!");
        return true;
    }
    
    /**
     * Opens a 27-slot view of the sender's civilization holding one summary head in the middle.
     * The title built here is what onInventoryClick compares to recognize this view, so the two
     * must stay in step.
     */
    private boolean handleMyCivilizationCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is in a civilization
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        
        // Create GUI
        Inventory gui = Bukkit.createInventory(null, 27, "§6" + civ.getName());

        
        // Civilization Head
        ItemStack leaderHead = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta leaderMeta = leaderHead.getItemMeta();
        UUID leaderId = civ.getLeaderId();

        // The leader is resolved as an offline player so a name can be shown even when they're not
        // online; with no leader the lore reads "Unknown".
        OfflinePlayer leader = leaderId != null ? Bukkit.getOfflinePlayer(leaderId) : null;

        
        leaderMeta.setDisplayName("§6" + civ.getName());
        List<String> lore = new ArrayList<>();
        // This count is the Civilization's own member set, not the playerCivilizations scan used
        // by info.
        lore.add("§7Members: §f" + civ.getMemberCount());
        lore.add("§7Leader: §f" + (leader != null ? leader.getName() : "Unknown"));
        lore.add(" ");
        // These hints describe what onInventoryClick does: any click on this head opens members, a
        // right-click opens alliances.
        lore.add("§eClick to view members");
        lore.add("§eRight-click to view alliances");
        leaderMeta.setLore(lore);
        leaderHead.setItemMeta(leaderMeta);
        // Slot 13 is the center of three rows of nine, counting from 0.
        gui.setItem(13, leaderHead);

        
        player.openInventory(gui);
        return true;
    }
    
    /**
     * Claims the chunk under the player for their civilization. Any member may claim, not just the
     * leader.
     */
    private boolean handleClaimCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to claim chunks!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        // Claim limit is one chunk per member
        Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, new HashSet<>());
        // Example: a civilization with 3 members holding 3 chunks is refused; after a fourth
        // member joins it may claim one more. getOrDefault hands back a new empty set that is only
        // stored once a claim succeeds.
        int maxClaims = civ.getMemberCount();
        if (civClaims.size() >= maxClaims) {
            player.sendMessage("§cYour civilization has reached the maximum number of claimed chunks (" + maxClaims + ")!");
            return true;
        }
        Chunk chunk = player.getLocation().getChunk();
        // Check if chunk is already claimed by any civilization
        for (Set<Chunk> chunks : claimedChunks.values()) {
            // Every civilization's set is searched, including the claimer's own, so re-claiming a
            // chunk already held also stops here.
            if (chunks.contains(chunk)) {
                player.sendMessage("§cThis chunk is already claimed by another civilization!");
                return true;
            }
        }
        // Claim the chunk
        civClaims.add(chunk);
        // put is needed for a first claim, when civClaims was the fresh default set.
        claimedChunks.put(civName, civClaims);
        player.sendMessage("§aChunk claimed for your civilization!");
        saveConfiguration();
        return true;
    }
    
    /**
     * Releases the chunk under the player if their own civilization holds it. Any member may
     * unclaim.
     */
    private boolean handleUnclaimCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to unclaim chunks!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        Chunk chunk = player.getLocation().getChunk();
        Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, new HashSet<>());
        if (!civClaims.contains(chunk)) {
            player.sendMessage("§cThis chunk is not claimed by your civilization!");
            return true;
        }
        // Unclaim the chunk
        civClaims.remove(chunk);
        // Dropping the key when the last chunk goes keeps claimedChunks free of empty sets after
        // unclaiming.
        if (civClaims.isEmpty()) {
            claimedChunks.remove(civName);
        } else {
            claimedChunks.put(civName, civClaims);
        }
        player.sendMessage("§aChunk unclaimed for your civilization!");
        saveConfiguration();
        return true;
    }
    
    /**
     * Leader-only. When the target has already invited the sender's civilization, this accepts:
     * both become allied on both sides and that invite is dropped. Otherwise it records the
     * sender's civilization in the target's invite set. Either way the target's leader is told if
     * they are online. The same invite cannot be sent twice.
     */
    private boolean handleAllyCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to manage alliances!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can manage alliances!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations ally <civilization>");
            return true;
        }
        String targetCivName = args[1].toLowerCase();
        if (!civilizations.containsKey(targetCivName)) {
            player.sendMessage("§cCivilization not found!");
            return true;
        }
        if (targetCivName.equalsIgnoreCase(civName)) {
            player.sendMessage("§cYou cannot ally with your own civilization!");
            return true;
        }
        // Check if already allied
        Set<String> civAllies = alliances.getOrDefault(civName, new HashSet<>());
        // The getOrDefault above may return a new set not yet in the map; it is stored only if the
        // alliance forms.
        if (civAllies.contains(targetCivName)) {
            player.sendMessage("§cYou are already allied with " + targetCivName);
            return true;
        }
        Civilization targetCiv = civilizations.get(targetCivName);
        // Accept the target's pending invite, stored under the sender's key
        if (allianceInvites.getOrDefault(civName, new HashSet<>()).remove(targetCivName)) {
            civAllies.add(targetCivName);
            alliances.put(civName, civAllies);
            // The reverse direction is added explicitly so the alliance is symmetric.
            alliances.computeIfAbsent(targetCivName, k -> new HashSet<>()).add(civName);
            player.sendMessage("§aYou are now allied with " + targetCiv.getName());
            Player targetLeader = targetCiv.getLeaderId() != null ? Bukkit.getPlayer(targetCiv.getLeaderId()) : null;
            if (targetLeader != null) {
                targetLeader.sendMessage("§aYour civilization is now allied with " + civ.getName());
            }
            saveConfiguration();
            return true;
        }
        // Add to allianceInvites of target civ
        Set<String> invites = allianceInvites.getOrDefault(targetCivName, new HashSet<>());
        // Repeating an invite while it is pending is refused; the invite persists in config until
        // accepted or either side is disbanded.
        if (invites.contains(civName)) {
            player.sendMessage("§cYou have already sent an alliance invite to " + targetCivName);
            return true;
        }
        invites.add(civName);
        allianceInvites.put(targetCivName, invites);
        player.sendMessage("§aAlliance invite sent to " + targetCivName);
        // Notify the other civ's leader if online
        UUID targetLeaderId = targetCiv.getLeaderId();
        if (targetLeaderId != null) {
            Player targetLeader = Bukkit.getPlayer(targetLeaderId);
            if (targetLeader != null) {
                targetLeader.sendMessage("§6§lYou have received an alliance invite from " + civ.getName());
                // The hint uses the display name; ally lowercases its argument, so either form
                // works.
                targetLeader.sendMessage("§eUse §a/civilizations ally " + civ.getName() + " §eto accept the alliance");
            }
        }
        saveConfiguration();
        return true;
    }
    
    /**
     * Ends an alliance from either side, leader only. No confirmation from the other civilization
     * is needed.
     */
    private boolean handleUnallyCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou must be in a civilization to manage alliances!");
            return true;
        }
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can manage alliances!");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations unally <civilization>");
            return true;
        }
        String targetCivName = args[1].toLowerCase();
        if (!civilizations.containsKey(targetCivName)) {
            player.sendMessage("§cCivilization not found!");
            return true;
        }
        if (targetCivName.equalsIgnoreCase(civName)) {
            player.sendMessage("§cYou cannot unally your own civilization!");
            return true;
        }
        // Remove from both sides
        Set<String> civAllies = alliances.getOrDefault(civName, new HashSet<>());
        if (!civAllies.contains(targetCivName)) {
            player.sendMessage("§cYou are not allied with " + targetCivName);
            return true;
        }
        civAllies.remove(targetCivName);
        alliances.put(civName, civAllies);
        
        // The target's set is put back even when it becomes empty, leaving an empty entry that
        // saves as an empty list.
        Set<String> targetAllies = alliances.getOrDefault(targetCivName, new HashSet<>());
        targetAllies.remove(civName);
        alliances.put(targetCivName, targetAllies);
        player.sendMessage("§aAlliance with " + targetCivName + " has been removed.");
        // Notify the other civ's leader if online
        Civilization targetCiv = civilizations.get(targetCivName);
        UUID targetLeaderId = targetCiv.getLeaderId();
        if (targetLeaderId != null) {
            Player targetLeader = Bukkit.getPlayer(targetLeaderId);
            if (targetLeader != null) {
                targetLeader.sendMessage("§cYour alliance with " + civ.getName() + " has been removed.");
            }
        }
        saveConfiguration();
        return true;
    }
    
    /**
     * Renames the leader's civilization and moves its key in each map that refers to it:
     * civilizations, playerCivilizations, pendingInvites, claimedChunks, alliances on both sides,
     * and allianceInvites as key and as value. chatVisibility is per player and needs no change.
     */
    private boolean handleRenameCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is in a civilization
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations rename <newname>");
            return true;
        }
        
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        
        // Check if player is leader
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can rename the civilization!");
            return true;
        }
        
        // Only args[1] is used, so the new name is a single word.
        String newName = args[1];
        // The check runs against lowercased keys, including the civilization's own. Example:
        // renaming "Rome" to "ROME" is refused because "rome" is already taken by itself.
        if (civilizations.containsKey(newName.toLowerCase())) {
            player.sendMessage("§cA civilization with that name already exists!");
            return true;
        }
        
        // Rename the civilization
        String oldName = civ.getName();
        civ.setName(newName);
        
        // Update the civilizations map
        civilizations.remove(civName);
        // civName still holds the old key through the rest of the method; each step below finds it
        // and replaces it with the new lowercased name.
        civilizations.put(newName.toLowerCase(), civ);
        
        // Update player mappings
        for (Map.Entry<UUID, String> entry : new HashMap<>(playerCivilizations).entrySet()) {
            // Iterating over a copy lets the loop write to playerCivilizations without touching
            // the collection it walks. The pending-invites line after it rewrites invites to the
            // old key, which are stored lowercased, so equals matches.
            if (entry.getValue().equalsIgnoreCase(civName)) {
                playerCivilizations.put(entry.getKey(), newName.toLowerCase());
            }
        }
        // Update pending player invites
        pendingInvites.replaceAll((id, invitedTo) -> invitedTo.equals(civName) ? newName.toLowerCase() : invitedTo);
        // Update claimedChunks map
        if (claimedChunks.containsKey(civName)) {
            // remove returns the set, which is reinserted under the new key unchanged.
            Set<Chunk> chunks = claimedChunks.remove(civName);
            claimedChunks.put(newName.toLowerCase(), chunks);
        }
        // Update alliances map
        if (alliances.containsKey(civName)) {
            Set<String> civAllies = alliances.remove(civName);
            alliances.put(newName.toLowerCase(), civAllies);
            // Also update the allies' side of the alliance
            for (String ally : civAllies) {
                // Each ally's own set is updated too. Example: renaming rome to Roma turns gaul's
                // set {rome} into {roma}, while rome's own entry moves to key roma.
                Set<String> allySet = alliances.getOrDefault(ally, new HashSet<>());
                if (allySet.remove(civName)) {
                    allySet.add(newName.toLowerCase());
                    alliances.put(ally, allySet);
                }
            }
        }
        // Update allianceInvites map
        if (allianceInvites.containsKey(civName)) {
            // Invites received by this civilization move to the new key.
            Set<String> invites = allianceInvites.remove(civName);
            allianceInvites.put(newName.toLowerCase(), invites);
        }
        // Update alliance invites sent by this civilization
        for (Map.Entry<String, Set<String>> entry : allianceInvites.entrySet()) {
            // Invites this civilization sent sit as values in other civilizations' sets; each is
            // swapped for the new name.
            if (entry.getValue().remove(civName)) {
                entry.getValue().add(newName.toLowerCase());
            }
        }
        
        player.sendMessage("§aCivilization renamed from " + oldName + " to " + newName);
        saveConfiguration();
        return true;
    }
    
    /**
     * Removes an online member from the leader's civilization.
     */
    private boolean handleKickCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is in a civilization
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        
        if (args.length < 2) {
            player.sendMessage("§cUsage: /civilizations kick <player>");
            return true;
        }
        
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        
        // Check if player is leader
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can kick members!");
            return true;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(args[1]);
        // The target must be online; an offline member can't be kicked here.
        if (target == null) {
            player.sendMessage("§cPlayer not found!");
            return true;
        }
        
        // Check if target is in the civilization
        if (!playerCivilizations.containsKey(target.getUniqueId()) || 
            !playerCivilizations.get(target.getUniqueId()).equalsIgnoreCase(civName)) {
            // Membership is tested through playerCivilizations, comparing keys case-insensitively.
            player.sendMessage("§cThis player is not in your civilization!");
            return true;
        }
        
        // Prevent kicking self
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§cUse /civilizations disband if you want to remove yourself!");
            return true;
        }
        
        // Prevent leader from kicking other potential leaders
        if (civ.isLeader(target.getUniqueId())) {
            player.sendMessage("§cYou can't kick another leader!");
            return true;
        }
        
        // Remove the player from the civilization
        playerCivilizations.remove(target.getUniqueId());
        // The target leaves both records before the notice loop; the kicker and the target get
        // their own messages and the loop skips both.
        civ.removeMember(target.getUniqueId());
        
        player.sendMessage("§aYou have kicked " + target.getName() + " from your civilization");
        target.sendMessage("§cYou have been kicked from " + civ.getName());
        
        // Notify other members
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                member.sendMessage("§6" + target.getName() + " has been kicked from your civilization.");
            }
        }
        
        saveConfiguration();
        return true;
    }
    
    /**
     * Toggles the sender's civilization-only chat flag.
     */
    private boolean handleChatCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is in a civilization
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        
        // Toggle chat visibility
        boolean currentVisibility = chatVisibility.getOrDefault(player.getUniqueId(), false);
        // Flips the flag onPlayerChat reads; it starts as false and is lost on restart.
        chatVisibility.put(player.getUniqueId(), !currentVisibility);
        
        // currentVisibility is the value before the toggle, so false here means chat was just
        // switched on.
        if (!currentVisibility) {
            player.sendMessage("§aCivilization chat enabled. Only your civilization members will see your messages.");
        } else {
            player.sendMessage("§aCivilization chat disabled. Everyone can see your messages again.");
        }
        
        return true;
    }
    
    /**
     * Deletes the leader's civilization and every reference to its key in the civilization maps.
     */
    private boolean handleDisbandCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if player is in a civilization
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage("§cYou're not currently in any civilization!");
            return true;
        }
        
        Civilization civ = civilizations.get(civName);
        if (civ == null) {
            player.sendMessage("§cYour civilization couldn't be found!");
            return true;
        }
        
        // Check if player is leader
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage("§cOnly the leader can disband the civilization!");
            return true;
        }
        
        // Remove all members from the civilization
        for (UUID memberId : new HashSet<>(playerCivilizations.keySet())) {
            // Loops over a copy of the key set so entries can be removed mid-loop; this also
            // removes the leader's own mapping. Each affected online member other than the leader
            // is told.
            if (playerCivilizations.get(memberId).equalsIgnoreCase(civName)) {
                playerCivilizations.remove(memberId);
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && !member.equals(player)) {
                    member.sendMessage("§cYour civilization " + civ.getName() + " has been disbanded!");
                }
            }
        }
        // Remove claimed chunks
        claimedChunks.remove(civName);
        // Remove alliances (both directions)
        alliances.remove(civName);
        // The civilization's own alliance and invite entries go, then it is removed from every
        // other civilization's ally and invite sets. Player invites pointing at it stay until
        // used, when join reports the civilization missing.
        allianceInvites.remove(civName);
        for (Set<String> allies : alliances.values()) {
            allies.remove(civName);
        }
        for (Set<String> invites : allianceInvites.values()) {
            invites.remove(civName);
        }
        // Remove the civilization
        civilizations.remove(civName);
        
        player.sendMessage("§aYour civilization " + civ.getName() + " has been disbanded.");
        saveConfiguration();
        return true;
    }
    
    /**
     * Reloads config.yml from disk and reapplies it to the maps.
     */
    private boolean handleConfigCommand(CommandSender sender, String[] args) {
        // The usage check comes before the permission check, so a sender without permission but
        // with wrong arguments sees the usage line.
        if (args.length < 2 || !args[1].equalsIgnoreCase("reload")) {
            sender.sendMessage("§cUsage: /civilizations config reload");
            return true;
        }
        
        if (!sender.hasPermission("civilizations.config") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        // reloadConfig re-reads config.yml from disk, then loadConfiguration applies it to the
        // maps.
        reloadConfig();
        loadConfiguration();
        sender.sendMessage("§aConfiguration reloaded successfully!");
        return true;
    }
    
    /**
     * Expects two arguments, the group's name and an origin name. The origin is matched
     * after lowercasing and removing underscores and spaces, so "snow golem", "Snow_Golem" and
     * "snowgolem" all match.
     */
    private boolean handleGroupCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("civilizations.group") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /group <name> <origin_name>");
            return true;
        }

        // /group has no subcommand, so args[0] is the group name and args[1] the origin.
        String groupName = args[0];
        String requestedOriginName = args[1];
        // Match origin names ignoring case, underscores and spaces
        String normalizedRequestedOriginName = requestedOriginName.toLowerCase().replace("_", "").replace(" ", "");

        String foundOrigin = null;
        // The first list entry whose normalized form matches is taken, and the reply names it in
        // its listed spelling.
        for (String origin : ORIGIN_NAMES) {
            String normalizedOrigin = origin.toLowerCase().replace("_", "").replace(" ", "");
            if (normalizedOrigin.equals(normalizedRequestedOriginName)) {
                foundOrigin = origin;
                break;
            }
        }

        if (foundOrigin == null) {
            sender.sendMessage("§cOrigin '" + requestedOriginName + "' not found or supported.");
            return true;
        }

        sender.sendMessage("§cGetting players with origin '" + foundOrigin + "' is not yet fully implemented.");
        return true;
    }
    
    /**
     * Respawns a civilization member at their civilization's spawn when one is set, otherwise at
     * defaultSpawn; when both are missing the event is left as the server chose.
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        String civName = playerCivilizations.get(event.getPlayer().getUniqueId());
        if (civName != null) {
            Civilization civ = civilizations.get(civName);
            if (civ != null && civ.getSpawnPoint() != null) {
                event.setRespawnLocation(civ.getSpawnPoint());
                return;
            }
        }
        if (defaultSpawn != null) {
            event.setRespawnLocation(defaultSpawn);
        }
    }
    
    /**
     * An invitation expires when the invited player logs out, as the invite message tells them.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        pendingInvites.remove(event.getPlayer().getUniqueId());
    }
    
    /**
     * While the speaker has civilization chat on, the message reaches only the members of the
     * speaker's civilization. With it off, or without a civilization, chat is left untouched.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        String civName = playerCivilizations.get(event.getPlayer().getUniqueId());
        // Absent entries count as off, so a player who never toggled chats normally.
        if (civName == null || !chatVisibility.getOrDefault(event.getPlayer().getUniqueId(), false)) return;
        // Keeps only recipients mapped to the same civilization key, which includes the speaker;
        // players without a civilization drop out because their lookup returns null.
        event.getRecipients().removeIf(recipient -> !civName.equals(playerCivilizations.get(recipient.getUniqueId())));
    }
    
    /**
     * Cancels clicks in the sender's own civilization GUI so items can't be taken out. A click on
     * the summary head opens the member list, a right-click the alliances. Clicks in those lists,
     * whose titles end in " Members" and " Alliances", are cancelled too and do nothing else.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-players and views without a title are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getView().getTitle() == null) return;
        Player player = (Player) event.getWhoClicked();
        String civName = playerCivilizations.get(player.getUniqueId());
        if (civName == null) return;
        Civilization civ = civilizations.get(civName);
        if (civ == null) return;
        // The three titles are rebuilt from the clicker's own civilization, so views of another
        // civilization, or unrelated inventories, return before anything is cancelled.
        String guiTitle = "§6" + civ.getName();
        String title = event.getView().getTitle();
        if (!title.equals(guiTitle) && !title.equals(guiTitle + " Members") && !title.equals(guiTitle + " Alliances")) return;
        event.setCancelled(true);
        // After cancelling, only the summary view reacts further; the members and alliances views
        // are read-only.
        if (!title.equals(guiTitle)) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        String name = clicked.getItemMeta().getDisplayName();
        if (name == null) return;
        // The summary head's display name contains the civilization name, which identifies it; any
        // click type other than right opens members.
        if (name.contains(civ.getName())) {
            if (event.isRightClick()) {
                // Show alliances GUI, by display name
                Inventory alliancesGui = Bukkit.createInventory(null, 27, "§6" + civ.getName() + " Alliances");
                List<String> allyNames = new ArrayList<>();
                // Alliances hold lowercased keys, so each becomes the ally's display name when it
                // still exists and is shown raw otherwise; "None" fills the view when there are no
                // allies.
                for (String ally : alliances.getOrDefault(civName, Collections.emptySet())) {
                    allyNames.add(civilizations.containsKey(ally) ? civilizations.get(ally).getName() : ally);
                }
                if (allyNames.isEmpty()) allyNames.add("None");
                for (String allyName : allyNames) {
                    ItemStack allyItem = new ItemStack(Material.PLAYER_HEAD);
                    ItemMeta meta = allyItem.getItemMeta();
                    meta.setDisplayName("§f" + allyName);
                    allyItem.setItemMeta(meta);
                    alliancesGui.addItem(allyItem);
                }
                player.openInventory(alliancesGui);
                return;
            }
            // Show members GUI
            Inventory membersGui = Bukkit.createInventory(null, 27, "§6" + civ.getName() + " Members");
            UUID leaderId = civ.getLeaderId();
            if (leaderId != null) {
                ItemStack leaderItem = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = leaderItem.getItemMeta();
                // The leader's head goes first with a Leader lore line; the loop then skips the
                // leader so they don't appear twice.
                meta.setDisplayName("§6" + Bukkit.getOfflinePlayer(leaderId).getName());
                meta.setLore(Collections.singletonList("§6Rank: Leader"));
                leaderItem.setItemMeta(meta);
                membersGui.addItem(leaderItem);
            }
            for (UUID memberId : civ.getMemberIds()) {
                if (memberId.equals(leaderId)) continue;
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = head.getItemMeta();
                meta.setDisplayName("§f" + Bukkit.getOfflinePlayer(memberId).getName());
                meta.setLore(Collections.singletonList("§6Rank: Member"));
                head.setItemMeta(meta);
                // addItem fills the first free slot; a view of 27 slots holds at most 27 heads,
                // and further ones don't fit.
                membersGui.addItem(head);
            }
            player.openInventory(membersGui);
            
        }
       
    
    }
    
    /**
     * Cancels direct player-on-player damage between members of one civilization, between allied
     * civilizations, and between members of a shared group unless groups.friendly-fire is true.
     */
    @EventHandler
    public void onFriendlyFire(EntityDamageByEntityEvent event) {
        // Only hits where both the damager and the victim are players are handled; damage dealt
        // through another entity, such as a projectile, reports that entity as damager and passes.
        if (!(event.getDamager() instanceof Player) || !(event.getEntity() instanceof Player)) return;
        Player attacker = (Player) event.getDamager();
        Player victim = (Player) event.getEntity();
        String attackerCiv = playerCivilizations.get(attacker.getUniqueId());
        String victimCiv = playerCivilizations.get(victim.getUniqueId());

        if (attackerCiv != null && victimCiv != null) {
            if (attackerCiv.equalsIgnoreCase(victimCiv)) {
                attacker.sendMessage("§cYou can't hurt members of your civilization!");
                event.setCancelled(true);
                return;
            }
            // Only the attacker's ally set is read, which suffices because alliances are stored
            // both ways.
            Set<String> attackerAllies = alliances.getOrDefault(attackerCiv.toLowerCase(), Collections.emptySet());
            if (attackerAllies.contains(victimCiv.toLowerCase())) {
                attacker.sendMessage("§cYou can't hurt members of allied civilizations!");
                event.setCancelled(true);
                return;
            }
        }

        // The config default of false means group protection is on unless enabled. Example: two
        // players sharing any one group have their hits blocked even when they belong to rival
        // civilizations.
        if (!getConfig().getBoolean("groups.friendly-fire", false)) {
            for (Set<UUID> groupMembers : groups.values()) {
                if (groupMembers.contains(attacker.getUniqueId()) && groupMembers.contains(victim.getUniqueId())) {
                    attacker.sendMessage("§cYou can't hurt members of your group!");
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }
    
    
    /**
     * Holds one civilization's details: display name, description, spawn, member limit, members
     * with roles, a single leader and its bank balance. The member set is exposed only as a copy,
     * and the leader is a member or null, since promoteToLeader checks membership and removeMember
     * clears a removed leader.
     */
    class Civilization {
        private String name;
        private String description;
        private Location spawnPoint;
        private int maxMembers;
        /**
         * Null when there is no leader; isLeader then returns false for everyone.
         */
        private UUID leaderId;
        private final Set<UUID> memberIds;
        /**
         * Role strings per member, set by addMember and promoteToLeader and removed with the
         * member.
         */
        private final Map<UUID, String> memberRoles;
        /**
         * Balance in the economy's units; deposit and withdraw only accept positive amounts.
         */
        private double bankBalance;
        
        public Civilization(String name, String description, Location spawnPoint, int maxMembers, double startingBalance) {
            this.memberIds = new HashSet<>();
            this.memberRoles = new HashMap<>();
            this.name = name;
            this.description = description;
            this.spawnPoint = spawnPoint;
            this.maxMembers = maxMembers;
            this.bankBalance = startingBalance;
        }
        
        public double getBankBalance() {
            return bankBalance;
        }

        /**
         * Non-positive amounts are ignored without error.
         */
        public void deposit(double amount) {
            if (amount > 0) {
                this.bankBalance += amount;
            }
        }

        /**
         * Succeeds only for a positive amount the balance covers. Example: balance 100 allows
         * withdraw(100), leaving 0, but withdraw(150) returns false and leaves 100.
         */
        public boolean withdraw(double amount) {
            if (amount > 0 && this.bankBalance >= amount) {
                this.bankBalance -= amount;
                return true;
            }
            return false;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String newName) {
            this.name = newName;
        }
        
        public String getDescription() {
            return description;
        }
        
        public Location getSpawnPoint() {
            return spawnPoint;
        }
        
        public void setSpawnPoint(Location spawnPoint) {
            this.spawnPoint = spawnPoint;
        }
        
        public int getMaxMembers() {
            return maxMembers;
        }
        
        /**
         * Returns a copy, so callers can iterate while members are added or removed.
         */
        public Set<UUID> getMemberIds() {
            return new HashSet<>(memberIds);
        }
        
        public int getMemberCount() {
            return memberIds.size();
        }
        
        public UUID getLeaderId() {
            return leaderId;
        }
        
        public boolean isLeader(UUID uuid) {
            return leaderId != null && leaderId.equals(uuid);
        }
        
        /**
         * Adding an existing member keeps one entry in the set but overwrites their role.
         */
        public void addMember(UUID uuid, String role) {
            memberIds.add(uuid);
            memberRoles.put(uuid, role);
        }
        
        public void removeMember(UUID uuid) {
            memberIds.remove(uuid);
            memberRoles.remove(uuid);
            // Removing the leader clears leaderId, leaving the civilization leaderless.
            if (leaderId != null && leaderId.equals(uuid)) {
                leaderId = null;
            }
        }
        
        /**
         * A UUID that isn't a member is ignored, so callers add the member first.
         */
        public void promoteToLeader(UUID uuid) {
            if (memberIds.contains(uuid)) {
                leaderId = uuid;
                memberRoles.put(uuid, "Leader");
            }
        }
    }
    
    /**
     * Periodic land upkeep, scheduled on the main thread. Each civilization with claims pays
     * chunk count times cost. If it can't pay in full, it loses every claim and its balance is
     * left unchanged. Example: 3 chunks at 100 costs 300, so a balance of 250 loses all 3 chunks
     * and stays at 250. Player messages and the save are handed to the main thread.
     */
    class UpkeepTask extends BukkitRunnable {
        @Override
        public void run() {
            // Settings are re-read each run, so turning upkeep off in the config and reloading
            // stops the charges without rescheduling.
            if (!vaultEnabled || !getConfig().getBoolean("economy.upkeep.enabled", true)) {
                return; // Do nothing if economy is disabled
            }

            // Default cost is 100 per chunk; zero or negative cost skips the run entirely.
            double costPerChunk = getConfig().getDouble("economy.upkeep.cost-per-chunk", 100.0);
            if (costPerChunk <= 0) {
                return; // No cost, no need to run
            }

            getLogger().info("Running civilization upkeep task...");

            // Iterating a copy keeps the loop independent of any change to civilizations.
            for (Map.Entry<String, Civilization> entry : new HashMap<>(civilizations).entrySet()) {
                String civName = entry.getKey();
                Civilization civ = entry.getValue();

                // Civilizations with no claims pay nothing and are skipped.
                Set<Chunk> civClaims = claimedChunks.getOrDefault(civName, Collections.emptySet());
                if (civClaims.isEmpty()) {
                    continue; // No chunks to pay for
                }

                double totalUpkeep = civClaims.size() * costPerChunk;

                // The test is strict, so an exactly matching balance pays. Example: 3 chunks at
                // 100 with a balance of 300 pays and leaves 0.
                if (civ.getBankBalance() < totalUpkeep) {
                    // Cannot afford upkeep, unclaim all land
                    claimedChunks.remove(civName);
                    getLogger().warning("Civilization " + civ.getName() + " could not pay upkeep of " + totalUpkeep + ". All land has been unclaimed.");

                    // The leader is told only if online; an offline leader gets no notice.
                    UUID leaderId = civ.getLeaderId();
                    if (leaderId != null) {
                        // Run this part on the main thread
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                Player leader = Bukkit.getPlayer(leaderId);
                                if (leader != null) {
                                    leader.sendMessage("§c§lYour civilization could not afford its weekly upkeep of " + String.format("%.2f", totalUpkeep) + "!");
                                    leader.sendMessage("§c§lAll of your civilization's land has been lost!");
                                }
                            }
                        }.runTask(CivilizationsPlugin.this);
                    }
                } else {
                    // Can afford upkeep
                    civ.withdraw(totalUpkeep);
                    // A paid civilization keeps all its claims; only its balance drops.
                    getLogger().info("Civilization " + civ.getName() + " paid " + totalUpkeep + " in upkeep for " + civClaims.size() + " chunks.");
                }
            }

            // Save configuration on the main thread when done
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Saves once after the whole loop, on a later tick, persisting both new
                    // balances and lost claims.
                    saveConfiguration();
                }
            }.runTask(CivilizationsPlugin.this);

            getLogger().info("Civilization upkeep task finished.");
        }
    }
    
    /**
     * Suggests origin names for the second argument, the origin, by case-insensitive prefix. Other
     * arguments get no suggestions.
     */
    class GroupTabCompleter implements TabCompleter {
        /**
         * Reference to the plugin, read for its origin list.
         */
        private final CivilizationsPlugin plugin;
        public GroupTabCompleter(CivilizationsPlugin plugin) {
            this.plugin = plugin;
        }
        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // args.length is 2 while the second argument is being typed; the prefix filter ignores
            // case.
            if (args.length == 2) {
                return plugin.ORIGIN_NAMES.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }
    }
}
