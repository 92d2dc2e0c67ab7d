// Stand-in for the Paper 1.21.4 server (see README.md): one block position of a world.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    @Override public boolean isEmpty() { return getType() == Material.AIR; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    /** The block itself; ice and glass only with a silk-touch tool; nothing from air and fluids. */
    @Override public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        Material type = getType();
        boolean silk = tool != null && tool.hasItemMeta() && tool.getItemMeta().hasEnchant(Enchantment.SILK_TOUCH);
        boolean needsSilk = type == Material.ICE || type == Material.BLUE_ICE || type == Material.LIGHT_GRAY_STAINED_GLASS_PANE;
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA || needsSilk && !silk) return List.of();
        return List.of(new ItemStack(type));
    }

    /** A chest is a container with its items; any other block is a plain state. */
    @Override public BlockState getState() {
        if (getType() != Material.CHEST) return new BlockState() {};
        StandInInventory items = world.chestAt(x, y, z);
        return (Container) () -> items;
    }

    @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
}
