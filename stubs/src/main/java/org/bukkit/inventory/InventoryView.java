// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    InventoryType getType();
}
