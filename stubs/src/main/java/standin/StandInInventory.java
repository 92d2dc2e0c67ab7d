// Stand-in for the Paper 1.21.4 server (see README.md): a player's inventory: 36 storage slots (0-8 the hotbar), armor 36-39 (feet to head), off hand 40.
// A chest keeps its items in the storage slots of one, too.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    private final ItemStack[] items = new ItemStack[41];
    private final Supplier<Location> where;

    StandInInventory(Supplier<Location> where) { this.where = where; }

    @Override public ItemStack[] getContents() { return items.clone(); }
    @Override public Location getLocation() { return where.get(); }

    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType() == Material.AIR ? null : item; }

    /** Fills similar stacks in the storage slots first, then empty ones; returns what did not fit. */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack rest = add[i].clone();
            for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
                for (int s = 0; s < 36 && rest.getAmount() > 0; s++) {
                    ItemStack cur = items[s];
                    if (pass == 0 ? cur == null || !cur.isSimilar(rest) : cur != null) continue;
                    if (cur == null) { cur = rest.clone(); cur.setAmount(0); items[s] = cur; }
                    int move = Math.min(rest.getAmount(), rest.getMaxStackSize() - cur.getAmount());
                    cur.setAmount(cur.getAmount() + move);
                    rest.setAmount(rest.getAmount() - move);
                }
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            int want = remove[i].getAmount();
            for (int s = 0; s < items.length && want > 0; s++) {
                if (items[s] == null || !items[s].isSimilar(remove[i])) continue;
                int take = Math.min(want, items[s].getAmount());
                want -= take;
                items[s].setAmount(items[s].getAmount() - take);
                if (items[s].getAmount() == 0) items[s] = null;
            }
            if (want > 0) { ItemStack rest = remove[i].clone(); rest.setAmount(want); left.put(i, rest); }
        }
        return left;
    }

    @Override public boolean containsAtLeast(ItemStack item, int amount) {
        return Arrays.stream(items).filter(it -> it != null && it.isSimilar(item)).mapToInt(ItemStack::getAmount).sum() >= amount;
    }

    @Override public ListIterator<ItemStack> iterator() { return Arrays.asList(items).listIterator(); }
    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, 36, 40); }
    @Override public void setArmorContents(ItemStack[] armor) { for (int i = 0; i < 4; i++) setItem(36 + i, armor[i]); }
    @Override public ItemStack getChestplate() { return items[38]; }
    @Override public void setChestplate(ItemStack chestplate) { setItem(38, chestplate); }
    /**
     * Always reads slot 0, because this stub keeps no selected hotbar slot, whereas Bukkit returns
     * the item in whichever hotbar slot the player has selected.
     */
    @Override public ItemStack getItemInMainHand() { return items[0] == null ? new ItemStack(Material.AIR) : items[0]; }
}
