// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) { super(entity); }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
