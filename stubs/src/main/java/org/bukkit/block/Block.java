// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Material getType();
    void setType(Material type);
    boolean isEmpty();
    Location getLocation();
    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);
    BlockState getState();
}
