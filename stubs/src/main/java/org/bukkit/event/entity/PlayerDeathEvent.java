// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls; the constructor takes
// only what the stand-in server and the tests need to fire it.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player, List<ItemStack> drops) { super(player, drops); }

    @Override public Player getEntity() { return (Player) entity; }
}
