// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setY(double y) { this.y = y; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public Location set(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
    public Location add(double x, double y, double z) { return set(this.x + x, this.y + y, this.z + z); }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location subtract(double x, double y, double z) { return add(-x, -y, -z); }

    /** The unit vector of yaw and pitch, as Minecraft measures them (yaw 0 faces +Z). */
    public Vector getDirection() {
        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch);
        return new Vector(-Math.cos(rp) * Math.sin(ry), -Math.sin(rp), Math.cos(rp) * Math.cos(ry));
    }

    /**
     * Distances ignore the world here, unlike Bukkit, which throws IllegalArgumentException when
     * the two locations are in different worlds or either has none.
     */
    public double distanceSquared(Location o) { return toVector().subtract(o.toVector()).lengthSquared(); }
    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }
    public Vector toVector() { return new Vector(x, y, z); }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof Location l && Objects.equals(world, l.world) && x == l.x && y == l.y && z == l.z
                && yaw == l.yaw && pitch == l.pitch;
    }

    @Override public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }

    @Override public String toString() { return "Location{" + (world == null ? null : world.getName()) + "," + x + "," + y + "," + z + "}"; }
}
