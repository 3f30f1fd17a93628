// Stand-in for the Bukkit API (not served by Maven Central): an unchangeable place in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** Block coordinates divided by 16, rounded down. */
    public Chunk getChunk() {
        return world.getChunkAt(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
    }

    @Override
    public String toString() {
        // Prints "world, 10.0, 70.0, -5.0", the form the tests match; Bukkit's own
        // Location.toString uses another format.
        return String.format("%s, %.1f, %.1f, %.1f", world.getName(), x, y, z);
    }
}
