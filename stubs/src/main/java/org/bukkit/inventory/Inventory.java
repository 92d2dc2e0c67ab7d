// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Location;

public interface Inventory extends Iterable<ItemStack> {
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    HashMap<Integer, ItemStack> removeItem(ItemStack... items) throws IllegalArgumentException;
    boolean containsAtLeast(ItemStack item, int amount);
    ItemStack[] getContents();
    Location getLocation();
    @Override ListIterator<ItemStack> iterator();
}
