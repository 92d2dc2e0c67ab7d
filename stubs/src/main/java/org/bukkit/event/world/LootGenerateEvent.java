// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls; the constructor takes
// only what the stand-in server and the tests need to fire it.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

public class LootGenerateEvent extends Event implements Cancellable {
    private final LootTable lootTable;
    private final List<ItemStack> loot;
    private boolean cancelled;

    public LootGenerateEvent(LootTable lootTable, List<ItemStack> items) { this.lootTable = lootTable; this.loot = items; }

    public LootTable getLootTable() { return lootTable; }
    public List<ItemStack> getLoot() { return loot; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
