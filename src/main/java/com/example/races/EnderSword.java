/*
 * Builds a tagged netherite sword and, when a player flagged as an ender knight right-clicks with
 * it in the main hand, spawns two endermen beside them with a brief portal-particle effect.
 * create() stores integer 1 under the injected key, and isEnderSword() recognises the item only by
 * that value. onUse() checks, in order, the hand, the item, the knight flag, the click type and a
 * per-player cooldown, then spawns the mobs and starts a repeating effect task. Cooldowns are kept
 * only in an in-memory map keyed by player UUID.
 */
package com.example.races;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class EnderSword implements Listener {
    private final RacePlugin plugin;
    private final NamespacedKey key;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes between uses.
     */
    private static final long COOLDOWN_MS = 10 * 60 * 1000;
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public EnderSword(RacePlugin plugin, NamespacedKey key) {
        this.plugin = plugin;
        this.key = key;
    }

    public ItemStack create() {
        ItemStack it = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta im = it.getItemMeta();

        im.setDisplayName(ChatColor.DARK_PURPLE + "Эндер-меч");
        im.addEnchant(Enchantment.UNBREAKING, 1, true);
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);

        // isEnderSword() requires exactly this 1, so an item with the key and any other integer is
        // not this sword.
        im.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, 1);

        it.setItemMeta(im);
        return it;
    }

    public boolean isEnderSword(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return false;
        Integer v = it.getItemMeta().getPersistentDataContainer()
                .get(key, PersistentDataType.INTEGER);
        return v != null && v == 1;
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.HAND) return;

        Player p = e.getPlayer();
        ItemStack it = e.getItem();

        if (!isEnderSword(it)) return;

        // This check runs before the click type is read, so a non-knight also gets the refusal on
        // left clicks.
        if (!plugin.data().isEnderKnight(p.getUniqueId())) {
            p.sendMessage(ChatColor.RED + "Эту силу может использовать только Эндер-рыцарь.");
            return;
        }

        String act = e.getAction().name();
        if (!act.contains("RIGHT_CLICK")) return;

        long now = System.currentTimeMillis();
        long last = cooldowns.getOrDefault(p.getUniqueId(), 0L);
        // With no entry, last is 0 and left is hugely negative, so a first use passes. After 90 s,
        // left = 600000 - 90000 = 510000 ms.
        long left = COOLDOWN_MS - (now - last);
        if (left > 0) {
            // Adding 999 before integer division rounds up, so 1500 ms shows as 2 s and 1 ms as 1
            // s.
            p.sendMessage(ChatColor.GRAY + "Перезарядка: " + ((left + 999) / 1000) + "с");
            return;
        }

        // Спавним двух эндерменов по сторонам игрока
        World w = p.getWorld();
        Location base = p.getLocation();
        // Flattening the look direction keeps the spawn points level, and the cross product with
        // up gives a horizontal perpendicular. Facing +Z gives (-1, 0, 0), placing one mob a block
        // on each side.
        Vector dir = base.getDirection().setY(0).normalize();
        Vector right = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        Location lLoc = base.clone().add(right.clone().multiply(-1.0));
        Location rLoc = base.clone().add(right.clone().multiply(+1.0));

        final Entity e1 = w.spawnEntity(lLoc, EntityType.ENDERMAN);
        final Entity e2 = w.spawnEntity(rLoc, EntityType.ENDERMAN);

        w.playSound(base, Sound.ENTITY_ENDERMAN_AMBIENT, 1.0f, 1.0f);

        // The timer fires every 2 ticks from tick 0 and the counter rises by 2, so particles
        // appear 20 times and the run at 40 cancels the task.
        new BukkitRunnable() {
            int ticks = 0;
            public void run() {
                if (ticks >= 40) { cancel(); return; }
                spawnAround(e1, Particle.PORTAL);
                spawnAround(e2, Particle.PORTAL);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);

        // Refused attempts return earlier, so only a successful spawn restarts the cooldown.
        cooldowns.put(p.getUniqueId(), now);
    }

    private void spawnAround(Entity ent, Particle particle) {
        // Skips a mob that died or was removed mid-effect while the other keeps its particles.
        if (ent == null || !ent.isValid()) return;
        Location c = ent.getLocation().add(0, 1.0, 0);
        ent.getWorld().spawnParticle(particle, c, 20, 0.4, 0.6, 0.4, 0.02);
    }
}
