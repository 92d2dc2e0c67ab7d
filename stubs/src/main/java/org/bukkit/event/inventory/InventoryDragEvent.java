// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls; the constructor takes
// only what the stand-in server and the tests need to fire it.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A drag in the player's own inventory view. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final HumanEntity who;
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;
    private boolean cancel;

    public InventoryDragEvent(HumanEntity who, ItemStack oldCursor, Set<Integer> rawSlots) {
        this.who = who; this.oldCursor = oldCursor; this.rawSlots = rawSlots;
    }

    public HumanEntity getWhoClicked() { return who; }
    public InventoryView getView() { return () -> InventoryType.CRAFTING; }
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return rawSlots; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
