// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    @Deprecated
    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage); this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
