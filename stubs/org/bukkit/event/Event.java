// Stand-in for the Bukkit API (not served by Maven Central): the base of every event. Here the
// base class keeps cancellation itself, for the events that can be cancelled.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
