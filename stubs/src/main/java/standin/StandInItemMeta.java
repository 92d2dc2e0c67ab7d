// Stand-in for the Paper 1.21.4 server (see README.md): the meta an item stack carries.
package standin;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private StandInDataContainer data = new StandInDataContainer();

    /** Armor pieces get an ArmorMeta, everything else a plain ItemMeta. */
    public static ItemMeta forType(Material type) {
        String n = type.name();
        boolean armor = n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS");
        // Only armor gets a special meta here, while Bukkit's item factory also gives dedicated
        // metas to other materials such as potions, books and skulls.
        return armor ? new Armor() : new StandInItemMeta();
    }

    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    /**
     * ignoreLevelRestriction is ignored and any level is stored, whereas Bukkit refuses a level
     * outside the enchantment's range (returning false) when that flag is false.
     */
    @Override public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(ench, level), level);
    }
    @Override public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(Set.of(itemFlags)); }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf((EnumSet<ItemFlag>) flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && unbreakable == m.unbreakable && data.equals(m.data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, enchants, flags, unbreakable, data); }

    @Override public String toString() { return "meta{" + displayName + ", " + enchants + ", " + data + "}"; }

    public static class Armor extends StandInItemMeta implements ArmorMeta {
        private ArmorTrim trim;

        @Override public void setTrim(ArmorTrim trim) { this.trim = trim; }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(trim, ((Armor) o).trim); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(trim); }
    }
}
