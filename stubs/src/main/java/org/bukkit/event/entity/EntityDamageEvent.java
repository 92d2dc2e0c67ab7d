// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee); this.cause = cause; this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    /**
     * A single value here; Bukkit's setDamage also rescales the other damage modifiers.
     */
    public void setDamage(double damage) { this.damage = damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum DamageCause { CUSTOM, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, MAGIC }
}
