/*
 * Adds the plugin's custom items to generated structure chests and drops random songs from elder
 * guardians and broken spawners, each roll using a configurable chance. onLoot() matches the
 * event's loot table against a few vanilla tables and rolls every matching block independently. A
 * single bastion chest can therefore receive armour, an ender sword and a nether sword at once.
 * All rolls share one Random and read probabilities through cfg(), which falls back to the coded
 * default when the config path is absent. The item factories are injected, so this class only
 * decides whether and where an item appears.
 */
package com.example.races;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTables;
import org.bukkit.potion.PotionEffectType;

public class LootListener implements Listener {
    private final RacePlugin plugin;
    private final ObsidianArmor obsidianArmor;
    private final EnderSword enderSword;
    private final NetherSword netherSword;
    private final Songs songs;
    private final Random rnd = new Random();

    public LootListener(RacePlugin plugin, ObsidianArmor armor, EnderSword enderSword, NetherSword netherSword, Songs songs) {
        this.plugin = plugin;
        this.obsidianArmor = armor;
        this.enderSword = enderSword;
        this.netherSword = netherSword;
        this.songs = songs;
    }

    @EventHandler
    public void onLoot(LootGenerateEvent e) {
        // Items are appended to the event's own loot list, so additions end up in the generated
        // chest alongside vanilla loot.
        List<ItemStack> loot = e.getLoot();

        // Обсидиановая броня
        if (is(e, LootTables.ANCIENT_CITY)) {
            if (chance(cfg("obsidianArmor.ancient_city_chance", 0.03))) {
                loot.add(obsidianArmor.createPiece(randomArmorSlot()));
            }
        }
        if (is(e, LootTables.BASTION_TREASURE)) {
            if (chance(cfg("obsidianArmor.bastion_chance", 0.03))) {
                loot.add(obsidianArmor.createPiece(randomArmorSlot()));
            }
        }
        if (is(e, LootTables.END_CITY_TREASURE)) {
            if (chance(cfg("obsidianArmor.end_city_chance", 0.125))) {
                loot.add(obsidianArmor.createPiece(randomArmorSlot()));
            }
        }

        // Песни
        if (is(e, LootTables.ANCIENT_CITY)) {
            if (chance(cfg("songs.chests.ancient_city", 0.02))) {
                loot.add(songs.createRandom());
            }
        }
        if (is(e, LootTables.BASTION_TREASURE)) {
            // With a default of 0.00 this roll never succeeds unless the config sets a positive
            // value, because nextDouble() is never below 0.
            if (chance(cfg("songs.chests.bastion_treasure", 0.00))) {
                loot.add(songs.createRandom());
            }
        }
        if (is(e, LootTables.END_CITY_TREASURE)) {
            if (chance(cfg("songs.chests.end_city_treasure", 0.00))) {
                loot.add(songs.createRandom());
            }
        }

        // Эндер-мечи
        if (is(e, LootTables.BASTION_TREASURE)) {
            if (chance(cfg("endersword.bastion_chance", 0.002))) {
                loot.add(enderSword.create());
            }
        }
        if (is(e, LootTables.ANCIENT_CITY)) {
            if (chance(cfg("endersword.ancient_city_chance", 0.002))) {
                loot.add(enderSword.create());
            }
        }
        if (is(e, LootTables.END_CITY_TREASURE)) {
            // End city chests have the highest default ender sword odds here: 0.03, against 0.002
            // for bastions and ancient cities.
            if (chance(cfg("endersword.end_city_chance", 0.03))) {
                loot.add(enderSword.create());
            }
        }

        // Незер-меч
        if (is(e, LootTables.NETHER_BRIDGE)) {
            if (chance(cfg("nethersword.nether_bridge_chance", 0.02))) {
                loot.add(netherSword.create());
            }
        }
        if (is(e, LootTables.BASTION_TREASURE)) {
            if (chance(cfg("nethersword.bastion_chance", 0.03))) {
                loot.add(netherSword.create());
            }
        }
    }

    // Дроп песен с Elder Guardian
    @EventHandler
    public void onElderGuardianDeath(EntityDeathEvent e) {
        if (e.getEntityType() != EntityType.ELDER_GUARDIAN) return;

        LivingEntity mob = e.getEntity();
        Player killer = mob.getKiller();
        // Only deaths credited to a player can drop a song; environmental or mob kills return
        // here.
        if (killer == null) return;

        // A kill by a splash potion carrying instant damage uses the higher 0.40 default instead
        // of 0.08.
        double dropChance = killedByInstantDamage(mob)
                ? cfg("songs.mobs.elder_guardian.instant_damage_chance", 0.40)
                : cfg("songs.mobs.elder_guardian.normal_chance", 0.08);

        if (chance(dropChance)) {
            mob.getWorld().dropItemNaturally(mob.getLocation(), songs.createRandom());
        }
    }

    // Дроп песен со спавнера
    @EventHandler
    public void onSpawnerBreak(BlockBreakEvent e) {
        // The cancel flag is checked by hand so protected or otherwise cancelled breaks never
        // yield a song.
        if (e.isCancelled()) return;
        if (e.getBlock().getType() != Material.SPAWNER) return;

        double dropChance = cfg("songs.blocks.spawner", 0.05);
        Location at = e.getBlock().getLocation();
        if (chance(dropChance)) {
            at.getWorld().dropItemNaturally(at, songs.createRandom());
        }
    }

    private boolean is(LootGenerateEvent e, LootTables table) {
        // Compares by object identity against the table instance the enum returns.
        return e.getLootTable() == table.getLootTable();
    }

    private boolean chance(double p) {
        // The probability is clamped to [0, 1] first. A config value of 1.5 acts as 1 and always
        // succeeds because nextDouble() < 1, while -0.2 acts as 0 and never succeeds.
        return rnd.nextDouble() < Math.max(0.0, Math.min(1.0, p));
    }

    private double cfg(String path, double def) {
        return plugin.getConfig().getDouble(path, def);
    }

    private EquipmentSlot randomArmorSlot() {
        // nextInt(4) returns 0 to 3 uniformly, giving each armour slot a 25% chance.
        return switch (rnd.nextInt(4)) {
            case 0 -> EquipmentSlot.HEAD;
            case 1 -> EquipmentSlot.CHEST;
            case 2 -> EquipmentSlot.LEGS;
            default -> EquipmentSlot.FEET;
        };
    }

    // Определяем, убит ли моб зельем мгновенного урона
    private boolean killedByInstantDamage(LivingEntity mob) {
        // Only the last recorded damage counts. It must come from an entity, and that entity must
        // be a thrown potion listing an instant-damage effect. Melee, arrows or any other cause
        // return false.
        EntityDamageEvent last = mob.getLastDamageCause();
        if (last instanceof EntityDamageByEntityEvent ev) {
            Entity damager = ev.getDamager();
            if (damager instanceof ThrownPotion potion) {
                return potion.getEffects().stream()
                        .anyMatch(pe -> pe.getType() == PotionEffectType.INSTANT_DAMAGE);
            }
        }
        return false;
    }
}
