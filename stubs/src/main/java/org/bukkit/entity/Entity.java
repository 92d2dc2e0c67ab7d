// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    void setFallDistance(float distance);
    void setInvulnerable(boolean flag);
    boolean isInvulnerable();
    void setGravity(boolean gravity);
    void setPersistent(boolean persistent);
    boolean isValid();
    boolean isDead();
    void remove();
    boolean isInWaterOrBubbleColumn();
    EntityDamageEvent getLastDamageCause();
    void setLastDamageCause(EntityDamageEvent event);
    PersistentDataContainer getPersistentDataContainer();
}
