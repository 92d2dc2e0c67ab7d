// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getChestplate();
    void setChestplate(ItemStack chestplate);
    ItemStack getItemInMainHand();
}
