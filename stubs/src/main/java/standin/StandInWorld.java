// Stand-in for the Paper 1.21.4 server (see README.md): a flat world of stone up to y 63 and air above,
// with the blocks that were changed and the entities in it.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Holds changed blocks and chest inventories in maps keyed by x, y, z lists, with unchanged
 * positions falling back to the fixed terrain, and keeps entities in a list that getEntities
 * copies and getNearbyEntities scans.
 */
public class StandInWorld implements World {
    private final String name;
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    private final Map<List<Integer>, StandInInventory> chests = new HashMap<>();
    final List<StandInEntity> entities = new ArrayList<>();

    public StandInWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    Material typeAt(int x, int y, int z) {
        Material m = changed.get(List.of(x, y, z));
        return m != null ? m : y < 64 ? Material.STONE : Material.AIR;
    }

    /** A block that changes type loses its chest contents without dropping them. */
    void setTypeAt(int x, int y, int z, Material type) { changed.put(List.of(x, y, z), type); chests.remove(List.of(x, y, z)); }

    StandInInventory chestAt(int x, int y, int z) {
        return chests.computeIfAbsent(List.of(x, y, z), k -> new StandInInventory(() -> new Location(this, x, y, z)));
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override public int getHighestBlockYAt(Location location) {
        for (int y = 319; y > -64; y--) if (typeAt(location.getBlockX(), y, location.getBlockZ()) != Material.AIR) return y;
        return -64;
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override public Collection<Entity> getNearbyEntities(Location c, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= x && Math.abs(l.getY() - c.getY()) <= y && Math.abs(l.getZ() - c.getZ()) <= z) found.add(e);
        }
        return found;
    }

    @Override public Entity spawnEntity(Location location, EntityType type) {
        StandInEntity e = StandInEntity.create(type);
        if (e == null) throw new IllegalArgumentException("Cannot spawn an entity of " + type);
        e.spawnAt(location);
        return e;
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        for (EntityType type : EntityType.values()) {
            StandInEntity e = StandInEntity.create(type);
            if (clazz.isInstance(e)) { e.spawnAt(location); return clazz.cast(e); }
        }
        throw new IllegalArgumentException("Cannot spawn an entity of " + clazz);
    }

    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        StandInEntity.Drop drop = new StandInEntity.Drop(item.clone());
        drop.spawnAt(location);
        return drop;
    }

    /**
     * These particle methods do nothing in this stub, unlike Paper, which sends the particles to
     * nearby players.
     */
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {}
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {}
    /**
     * These sound methods do nothing in this stub, unlike Paper, which plays the sound to players
     * in range.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}
    @Override public void playSound(Entity entity, Sound sound, float volume, float pitch) {}
}
