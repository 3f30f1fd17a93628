// Stand-in for the Bukkit API (not served by Maven Central): only the item type the plugin uses.
package org.bukkit;

public enum Material {
    PLAYER_HEAD
}
