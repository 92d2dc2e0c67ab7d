// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    PLAYER, CRAFTING;

    public enum SlotType { ARMOR, CONTAINER, QUICKBAR, CRAFTING, RESULT }
}
