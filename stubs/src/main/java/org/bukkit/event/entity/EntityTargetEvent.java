// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls; the constructor takes
// only what the stand-in server and the tests need to fire it.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    private Entity target;
    private boolean cancel;

    public EntityTargetEvent(Entity entity, Entity target) { super(entity); this.target = target; }

    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
