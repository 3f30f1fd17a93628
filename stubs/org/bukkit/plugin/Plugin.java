// Stand-in for the Bukkit API (not served by Maven Central): a plugin known by its name.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
