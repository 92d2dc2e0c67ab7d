/*
 * Builds a tagged netherite sword and, when a NETHERLANDER right-clicks with it in the main hand,
 * summons two wither skeletons beside them with a brief smoke effect. The race is read from the
 * injected PlayerDataManager. Detection needs the sword material plus the key in the item's
 * persistent data. onUse() checks the hand, the item, the race, the click type and a per-player
 * cooldown, then spawns the mobs, plays a sound and runs a short particle task. Cooldowns sit in
 * an in-memory map keyed by UUID and are written only after a successful summon.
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

public class NetherSword implements Listener {
    private final RacePlugin plugin;
    private final NamespacedKey key;
    private final PlayerDataManager data;

    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes between uses.
     */
    private static final long COOLDOWN_MS = 15 * 60 * 1000;
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public NetherSword(RacePlugin plugin, NamespacedKey key, PlayerDataManager data) {
        this.plugin = plugin;
        this.key = key;
        this.data = data;
    }

    public ItemStack create() {
        ItemStack it = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_RED + "Nether Sword");

        // Any integer under the key qualifies, since isNetherSword() tests only presence, not this
        // 1.
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, 1);

        meta.addEnchant(Enchantment.FIRE_ASPECT, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);

        it.setItemMeta(meta);
        return it;
    }

    public boolean isNetherSword(ItemStack it) {
        // The material check comes first, so a tagged item that is not a netherite sword is
        // rejected.
        if (it == null || it.getType() != Material.NETHERITE_SWORD) return false;
        if (!it.hasItemMeta()) return false;
        return it.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.INTEGER);
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.HAND) return;

        Player p = e.getPlayer();
        ItemStack it = e.getItem();
        if (!isNetherSword(it)) return;

        Race race = data.getRace(p.getUniqueId());
        // A null race, meaning none is stored, also fails this test. Because it precedes the click
        // check, non-NETHERLANDER players see the refusal on left clicks too.
        if (race != Race.NETHERLANDER) {
            p.sendMessage(ChatColor.RED + "Эту силу может использовать только раса NETHERLANDER.");
            return;
        }

        String act = e.getAction().name();
        if (!act.contains("RIGHT_CLICK")) return;

        long now = System.currentTimeMillis();
        long last = cooldowns.getOrDefault(p.getUniqueId(), 0L);
        // A missing entry gives last = 0 and lets the first use through. After 5 minutes, left =
        // 900000 - 300000 = 600000 ms, shown as 600 s after rounding up.
        long left = COOLDOWN_MS - (now - last);
        if (left > 0) {
            p.sendMessage(ChatColor.GRAY + "Перезарядка: " + ((left + 999) / 1000) + "с");
            return;
        }

        World w = p.getWorld();
        Location base = p.getLocation();

        // The horizontal look direction crossed with up gives a sideways unit vector, placing each
        // skeleton one block to either side at the player's height.
        Vector dir = base.getDirection().setY(0).normalize();
        Vector right = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        Location lLoc = base.clone().add(right.clone().multiply(-1.0));
        Location rLoc = base.clone().add(right.clone().multiply(+1.0));

        final Entity s1 = w.spawnEntity(lLoc, EntityType.WITHER_SKELETON);
        final Entity s2 = w.spawnEntity(rLoc, EntityType.WITHER_SKELETON);

        w.playSound(base, Sound.ENTITY_WITHER_SPAWN, 0.6f, 0.8f);

        // Runs every 2 ticks starting immediately, emitting smoke 20 times before the counter hits
        // 40 and the task cancels.
        new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                if (ticks >= 40) { cancel(); return; }
                spawnAround(s1, Particle.LARGE_SMOKE);
                spawnAround(s2, Particle.LARGE_SMOKE);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);

        cooldowns.put(p.getUniqueId(), now);
    }

    private void spawnAround(Entity ent, Particle particle) {
        // Mobs killed or removed during the effect are skipped.
        if (ent == null || !ent.isValid()) return;
        // Smoke is centred 1.2 blocks above the feet, slightly higher than for the endermen.
        Location c = ent.getLocation().add(0, 1.2, 0);
        ent.getWorld().spawnParticle(particle, c, 20, 0.5, 0.6, 0.5, 0.02);
    }
}
