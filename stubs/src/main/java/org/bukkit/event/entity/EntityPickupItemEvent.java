// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private boolean cancel;

    /**
     * Unlike Bukkit, item and remaining are ignored here.
     */
    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) { super(entity); }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
