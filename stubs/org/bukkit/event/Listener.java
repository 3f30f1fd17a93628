// Stand-in for the Bukkit API (not served by Maven Central): a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
