// Stand-in for the Bukkit API (not served by Maven Central): a command known by its main name.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
