// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper's BlockDispenseEvent subclass, the item here is fixed, with no setItem.
 */
public class BlockDispenseArmorEvent extends BlockEvent implements Cancellable {
    private final ItemStack item;
    private final LivingEntity target;
    private boolean cancel;

    public BlockDispenseArmorEvent(Block block, ItemStack dispensed, LivingEntity target) {
        super(block); this.item = dispensed; this.target = target;
    }

    public ItemStack getItem() { return item; }
    public LivingEntity getTargetEntity() { return target; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
