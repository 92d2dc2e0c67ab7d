// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls; the constructor takes
// only what the stand-in server and the tests need to fire it.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in the player's own inventory view: raw 5-8 armor, 9-35 storage, 36-44 hotbar, 45 off hand. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity who;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarKey;
    private final ItemStack cursor;
    private boolean cancel;

    public InventoryClickEvent(HumanEntity who, InventoryType.SlotType type, int rawSlot, ClickType click, ItemStack cursor, int hotbarKey) {
        this.who = who; this.slotType = type; this.rawSlot = rawSlot; this.click = click; this.cursor = cursor; this.hotbarKey = hotbarKey;
    }

    public HumanEntity getWhoClicked() { return who; }
    public InventoryView getView() { return () -> InventoryType.CRAFTING; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public int getHotbarButton() { return hotbarKey; }
    public ItemStack getCursor() { return cursor; }
    public Inventory getClickedInventory() { return rawSlot < 5 ? null : who.getInventory(); }

    /** The slot in the clicked inventory: armor 39 (head) down to 36 (feet), hotbar 0-8, off hand 40. */
    public int getSlot() {
        if (rawSlot >= 5 && rawSlot <= 8) return 44 - rawSlot;
        if (rawSlot >= 36 && rawSlot <= 44) return rawSlot - 36;
        return rawSlot == 45 ? 40 : rawSlot;
    }

    public ItemStack getCurrentItem() { return rawSlot < 5 ? null : who.getInventory().getItem(getSlot()); }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
