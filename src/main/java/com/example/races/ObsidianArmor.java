/*
 * Creates netherite armour pieces tagged as obsidian and restricts who may wear them.
 * createPiece() marks a piece with the injected key, makes it unbreakable, hides its tooltips and
 * gives armour an amethyst trim with a random pattern. isObsidian() recognises a piece only by the
 * key's presence. Permission is decided elsewhere: handleArmorClick() receives it from its caller,
 * while stripIfNotAllowed() reads the ender-knight flag through RacePlugin.get() and moves
 * forbidden pieces out of the armour slots.
 */
package com.example.races;

import java.util.List;
import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataType;

public class ObsidianArmor {
    private final RacePlugin plugin;
    private final NamespacedKey key; // INTEGER =1 для обсидиана
    private final Random rnd = new Random();

    // Узоры отделки для случайного выбора
    private final List<TrimPattern> PATTERNS = List.of(
            TrimPattern.SENTRY, TrimPattern.DUNE, TrimPattern.COAST, TrimPattern.WILD,
            TrimPattern.WARD, TrimPattern.EYE, TrimPattern.VEX, TrimPattern.TIDE,
            TrimPattern.SNOUT, TrimPattern.RIB, TrimPattern.SPIRE, TrimPattern.HOST,
            TrimPattern.RAISER, TrimPattern.SHAPER, TrimPattern.SILENCE, TrimPattern.WAYFINDER,
            TrimPattern.FLOW, TrimPattern.BOLT
    );

    public ObsidianArmor(RacePlugin plugin, NamespacedKey key) {
        this.plugin = plugin;
        this.key = key;
    }

    public boolean isObsidian(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return false;
        return it.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.INTEGER);
    }

    public ItemStack createPiece(EquipmentSlot slot) {
        Material base = switch (slot) {
            case HEAD -> Material.NETHERITE_HELMET;
            case CHEST -> Material.NETHERITE_CHESTPLATE;
            case LEGS -> Material.NETHERITE_LEGGINGS;
            case FEET -> Material.NETHERITE_BOOTS;
            default -> Material.AIR;
        };
        ItemStack it = new ItemStack(base);
        ItemMeta meta = it.getItemMeta();

        // Uses the enum constant as written, so a chest piece is named "Obsidian CHEST".
        meta.setDisplayName(ChatColor.DARK_PURPLE + "Obsidian " + slot.name());
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, 1);

        // Неразрушаемая броня с аметистовой отделкой и случайным узором
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
        meta.setUnbreakable(true);
        // Armour meta takes the trim and is written back directly, while other meta skips the trim
        // and uses the plain path below.
        if (meta instanceof ArmorMeta am) {
            TrimPattern pat = PATTERNS.get(rnd.nextInt(PATTERNS.size()));
            am.setTrim(new ArmorTrim(TrimMaterial.AMETHYST, pat));
            it.setItemMeta(am);
            return it;
        }
        it.setItemMeta(meta);
        return it;
    }

    public void handleArmorClick(InventoryClickEvent e, Player p, boolean allowed) {
        ItemStack cursor = e.getCursor();
        ItemStack current = e.getCurrentItem();
        // Cancels when the held or clicked stack is obsidian, covering both picking a piece up and
        // placing one.
        if ((isObsidian(cursor) || isObsidian(current)) && !allowed) {
            e.setCancelled(true);
            p.sendMessage(ChatColor.RED + "Только Эндер-рыцари могут носить обсидиановую броню.");
        }
    }

    public void stripIfNotAllowed(Player p) {
        boolean allowed = RacePlugin.get().data().isEnderKnight(p.getUniqueId());
        if (allowed) return;

        // Changes to this array take effect only when setArmorContents() runs below.
        ItemStack[] armor = p.getInventory().getArmorContents();
        boolean changed = false;
        for (int i = 0; i < armor.length; i++) {
            ItemStack it = armor[i];
            if (isObsidian(it)) {
                // Не поместившееся в инвентарь выбрасываем рядом с игроком
                p.getInventory().addItem(it).values()
                        .forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest));
                armor[i] = null;
                changed = true;
            }
        }
        // Armour is written back once, and only if at least one piece was removed.
        if (changed) p.getInventory().setArmorContents(armor);
    }
}
