// Stand-in for the Bukkit API (not served by Maven Central): anything that can hit or be hit.
package org.bukkit.entity;

public interface Entity {
}
