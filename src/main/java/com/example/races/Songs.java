/*
 * Implements item-bound abilities. create stamps each item with a kind and variant string in its
 * persistent data, and onUse reads that back on a main-hand click and sends a right or left click
 * to one of two powers per kind, with tryCd and setCd limiting each power through a per-key,
 * per-player timestamp. Timed powers keep per-player state in maps (storm, flights, catch chain,
 * elytra, walls), and one repeating task started in the constructor advances that state every 2
 * ticks, while one-off visuals run their own short tasks. Event handlers block placing, breaking,
 * jumping, damage, inventory moves or flight toggles while the matching state is present, and
 * quit, kick and death handlers release part of it.
 */
package com.example.races;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Registered as a listener; the maps below are shared by the ability methods, the 2-tick timer and
 * the event handlers, all of which run through the scheduler's synchronous tasks and the event
 * system.
 */
public class Songs implements Listener {

    /**
     * The enum name is written verbatim into the item tag and parsed back with valueOf, so
     * renaming a constant makes existing items read as null from getKind; createRandom draws
     * uniformly over values(), so adding a constant also changes the odds.
     */
    public enum Kind { AGG, AGG3, MOB, PRO, SUP, SUP2, AGG2, PRO2, MOB2 }
    private final RacePlugin plugin;

    /**
     * Outer key is the ability key string such as agg.ground; the inner map holds each player's
     * last activation time in epoch milliseconds. Entries are not removed anywhere in this class,
     * so a cooldown survives the player leaving and rejoining.
     */
    private final Map<String, Map<UUID, Long>> cds = new HashMap<>();

    /**
     * Walls still standing; tickWalls counts each one down and drops it through the iterator once
     * its ticks fall below zero.
     */
    private final Set<ActiveWall> activeWalls = new HashSet<>();

    /**
     * Keyed by the caster's UUID; tickCatch removes an entry when the chain ends, and
     * onToggleFlight reads it to lift the target.
     */
    private final Map<UUID, CatchState> catchControllers = new HashMap<>();

    /**
     * Expiry time in epoch ms of a player's temporary elytra; the inventory and drop handlers only
     * check whether a key is present, so removing the key ends their protection.
     */
    private final Map<UUID, Long> mob2ElytraUntil = new HashMap<>();
    /**
     * Players made invulnerable by the sphere, tracked so onQuit can reset the flag if they leave
     * before the 3 s task runs.
     */
    private final Set<UUID> proSphere = new HashSet<>();
    /**
     * Key under which the temporary elytra carries byte 1; isMob2Elytra tests for it so only that
     * item is protected or taken off.
     */
    private final NamespacedKey MOB2_ELYTRA_TAG;

    // === AGG3: Aggrostorm ===
    private static final double AGG3_PULL_RADIUS = 10.0;
    /**
     * Used as the half-size of a cube for the once-a-second damage query and as a spherical radius
     * in isInsideAnyAgg3StormCore.
     */
    private static final double AGG3_CORE_RADIUS = 3.2;    // вход в "ядро" — анти-фейерболы + периодический урон
    /**
     * Arrows and small fireballs pulled to within this distance of the caster's feet are removed
     * during the same tick.
     */
    private static final double AGG3_ABSORB_RADIUS = 3.2;  // стрелы/файерболы в этом радиусе уничтожаются
    /**
     * Potion amplifiers count from zero, so 2 gives Slowness III.
     */
    private static final int AGG3_SLOW_AMP = 2; // Slowness 3

    // === Вспомогательные краски частиц ===
    private static final Particle.DustOptions RED   = new Particle.DustOptions(Color.fromRGB(255,45,45), 1.5f);
    private static final Particle.DustOptions YEL   = new Particle.DustOptions(Color.fromRGB(255,210,0),  1.5f);
    private static final Particle.DustOptions CYAN  = new Particle.DustOptions(Color.fromRGB(70,200,255), 1.5f);
    private static final Particle.DustOptions GREEN = new Particle.DustOptions(Color.fromRGB(45,255,120), 1.5f);

    /**
     * Starts the shared timer as soon as the object is built: a 2-tick delay and 2-tick period
     * means each tick method runs 10 times a second, and every duration below is checked against
     * wall-clock milliseconds rather than counted ticks.
     */
    public Songs(RacePlugin plugin) {
        this.plugin = plugin;
        this.MOB2_ELYTRA_TAG = new NamespacedKey(plugin, "mob2_temp_elytra");
        // Тик активных эффектов
        new BukkitRunnable() {
            @Override public void run() {
                // Each tick method works on its own maps; only endSup2Flight, called from
                // tickSup2Flight, also reads the catch and Mobilibounce maps to decide whether to
                // touch flight flags.
                tickWalls();
                tickCatch();
                tickMob2ElytraParticles();
                tickSup2Flight();
                tickAgg3Storm();
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    private final Map<UUID, Long> aggBurstUntil = new HashMap<>(); // окно «серии» Aggrospit (2 сек)
    private static final long AGG_BURST_WINDOW_MS = 2000;          // 2 секунды
    private static final double AGG_BURST_SPEED_MULT = 1.5;        // ускорение для фаерболов серии
    /**
     * Expiry in epoch ms of Supporospike flight; a key here makes onToggleFlight hold the player
     * in flight and tickSup2Flight keep allow-flight on.
     */
    private final Map<UUID, Long> sup2FlightUntil = new HashMap<>();

    /**
     * Flight flags recorded at Supporospike activation and removed by endSup2Flight, which
     * restores the allow-flight value from the first map.
     */
    private final Map<UUID, Boolean> sup2PrevAllowFlight = new HashMap<>();
    private final Map<UUID, Boolean> sup2PrevFlying   = new HashMap<>();
    // --- MOB: Mobilibounce (ограниченный полёт) ---
    private final Map<UUID, Location> mobilibounceCenter = new HashMap<>();
    /**
     * Mobilibounce expiry per player; a key here routes flight toggles through
     * onMobilibounceFlight and makes endSup2Flight leave flight flags alone.
     */
    private final Map<UUID, Long> mobilibounceUntil = new HashMap<>();
    /**
     * Players who went past 24 blocks from the centre; onMobilibounceFlight refuses to start
     * flight for them.
     */
    private final Set<UUID> mobilibounceLocked = new HashSet<>();

    /**
     * Active Aggrostorm per caster. useAgg3Storm checks only for a key to refuse a second storm,
     * while isAgg3StormActive also requires the expiry to be in the future.
     */
    private final java.util.Map<java.util.UUID, Agg3StormState> agg3Storm = new java.util.HashMap<>();
    /**
     * Victims of the storm's own damage pulse, present only while that le.damage call runs. The
     * call fires EntityDamageByEntityEvent with the caster as damager, and the caster stands
     * inside the zone, so without this set onAgg3Damage would cancel the storm's own hits.
     */
    private final java.util.Set<java.util.UUID> agg3InternalDamageVictims = new java.util.HashSet<>();

// === СОЗДАНИЕ ПРЕДМЕТОВ ===

    public ItemStack create(Kind kind, int variant) {
        // AGG3 and AGG2 share AGG's block. The switch covers every Kind, so a new constant does
        // not compile until it is added here and in the title switch.
        Material core = switch (kind) {
            case AGG -> Material.REDSTONE_BLOCK;
            case AGG3, AGG2 -> Material.REDSTONE_BLOCK;
            case MOB -> Material.HONEY_BLOCK;
            case PRO -> Material.ICE;
            case SUP -> Material.SLIME_BLOCK;
            case SUP2 -> Material.EMERALD_BLOCK;
            case PRO2 -> Material.BLUE_ICE;
            case MOB2 -> Material.HONEYCOMB_BLOCK;
        };
        ItemStack it = new ItemStack(core);
        ItemMeta im = it.getItemMeta();
        String title = switch (kind) {
            case AGG -> ChatColor.RED + "Aggressium v" + variant;
            case AGG3 -> ChatColor.RED + "Aggressium III";
            case MOB -> ChatColor.YELLOW + "Mobilium v" + variant;
            case PRO -> ChatColor.AQUA + "Protisium";
            case SUP -> ChatColor.GREEN + "Supporium";
            case SUP2 -> ChatColor.DARK_GREEN + "Supporium II";
            case AGG2 -> ChatColor.DARK_RED + "Aggressium II";
            case PRO2 -> ChatColor.AQUA + "Protisium II";
            case MOB2 -> ChatColor.YELLOW + "Mobilium II";
        };
        im.setDisplayName(title);
        // An enchantment plus HIDE_ENCHANTS gives the glint without showing any text; the true
        // argument lets the level ignore normal limits.
        im.addEnchant(Enchantment.UNBREAKING, 1, true);
        im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        // Tag format is KIND:variant, e.g. AGG:2; getKind and getVariant split on the colon to
        // recover both parts.
        im.getPersistentDataContainer().set(plugin.songKey(), PersistentDataType.STRING, kind.name()+":"+variant);
        it.setItemMeta(im);
        return it;
    }

    /**
     * Each of the nine kinds has an equal one-in-nine chance, then randomVariantFor picks its
     * variant.
     */
    public ItemStack createRandom() {
        Kind k = Kind.values()[new Random().nextInt(Kind.values().length)];
        return create(k, randomVariantFor(k));
    }

    public int randomVariantFor(Kind kind) {
        // nextInt(3) returns 0 to 2, so AGG and MOB get variant 1, 2 or 3; every other kind is
        // fixed at 1.
        if (kind==Kind.AGG || kind==Kind.MOB) return 1 + new Random().nextInt(3); // 1..3
        return 1;
    }

    /**
     * An item counts as a song purely by having a string under the song key, whatever its material
     * or name.
     */
    public boolean isSong(ItemStack it) {
        if (it==null || !it.hasItemMeta()) return false;
        return it.getItemMeta().getPersistentDataContainer().has(plugin.songKey(), PersistentDataType.STRING);
    }
    /**
     * Returns null for non-songs and for tags whose first segment is not an enum constant name; a
     * tag like FOO:1 gives null.
     */
    public Kind getKind(ItemStack it) {
        if (!isSong(it)) return null;
        String v = it.getItemMeta().getPersistentDataContainer().get(plugin.songKey(), PersistentDataType.STRING);
        if (v==null) return null;
        String[] sp = v.split(":");
        try { return Kind.valueOf(sp[0]); } catch (Exception ignored) { return null; }
    }
    /**
     * Returns 0 for non-songs, and 1 when the tag has no part after the colon or that part is not
     * an integer, so both AGG and AGG:x read as variant 1.
     */
    public int getVariant(ItemStack it) {
        if (!isSong(it)) return 0;
        String v = it.getItemMeta().getPersistentDataContainer().get(plugin.songKey(), PersistentDataType.STRING);
        if (v==null) return 0;
        String[] sp = v.split(":");
        if (sp.length<2) return 1;
        try { return Integer.parseInt(sp[1]); } catch (Exception e) { return 1; }
    }

    /**
     * Runs on every block placement. An active storm blocks any placement first; otherwise only
     * placing a song is cancelled, since every song item is a placeable block material (see
     * create).
     */
    @EventHandler
    public void onPlace(BlockPlaceEvent e) {
        if (isAgg3StormActive(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.RED + "Во время Aggrostorm нельзя ставить блоки.");
            return;
        }
        if (isSong(e.getItemInHand())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.RED + "Песни нельзя устанавливать как блок.");
        }
    }

    @EventHandler
    public void onAgg3BlockBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        if (!isAgg3StormActive(p.getUniqueId())) return;

        e.setCancelled(true);
        p.sendMessage(ChatColor.RED + "Во время Aggrostorm нельзя ломать блоки.");
    }

    @org.bukkit.event.EventHandler
    public void onAgg3Jump(PlayerJumpEvent e) {
        org.bukkit.entity.Player p = e.getPlayer();
        if (!isAgg3StormActive(p.getUniqueId())) return;

        e.setCancelled(true);
        org.bukkit.util.Vector v = p.getVelocity();
        if (v.getY() > 0.0) p.setVelocity(v.setY(0));
    }

    @org.bukkit.event.EventHandler
    public void onAgg3Damage(org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        // Lets the storm's damage pulse through; tickAgg3Storm adds the victim just before its
        // damage call and removes it right after.
        if (agg3InternalDamageVictims.contains(e.getEntity().getUniqueId())) return;
        org.bukkit.entity.Entity damager = e.getDamager();

        // прямая атака (не снаряд) — отменяется, если атакующий внутри зоны бури
        if (!(damager instanceof org.bukkit.entity.Projectile pr)) {
            if (isInsideAnyAgg3StormArea(damager.getLocation())) {
                e.setCancelled(true);
            }
            return;
        }

        // снаряды внутри зоны бури гасятся, стрелы/малые фаерболы удаляются
        if (isInsideAnyAgg3StormArea(pr.getLocation()) || isInsideAnyAgg3StormCore(pr.getLocation())) {
            e.setCancelled(true);
            if (pr instanceof Arrow || pr instanceof SmallFireball) {
                pr.remove();
            }
            return;
        }

        // стрелок внутри зоны бури — урон отменяется, снаряд остаётся
        if (pr.getShooter() instanceof org.bukkit.entity.Entity shooterEnt && isInsideAnyAgg3StormArea(shooterEnt.getLocation())) {
            e.setCancelled(true);
        }
    }

    // === Команды ===
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // Lowercasing means /SONG GIVE AGG3 also matches; startsWith lets any command beginning
        // with /song through, and the split pieces decide the rest, e.g. /song give pro2 becomes
        // [/song, give, pro2].
        String msg = e.getMessage().trim().toLowerCase(Locale.ROOT);
        if (!msg.startsWith("/song")) return;
        String[] sp = msg.split("\\s+");
        // Fewer than three words leaves the command uncancelled for other handlers.
        if (sp.length<3) return;
        if (!(sp[1].equals("give") || sp[1].equals("get"))) return;
        Player p = e.getPlayer();
        // The permission check comes only after the give/get shape matches, so other /song
        // commands are not affected by it.
        if (!p.hasPermission("races.admin")) { p.sendMessage(ChatColor.RED + "Нет прав"); e.setCancelled(true); return; }
        // Only these four kinds can be handed out, each as variant 1; any other name is neither
        // cancelled nor answered and passes on to normal command handling.
        switch (sp[2]) {
            case "pro2" -> {
                p.getInventory().addItem(create(Kind.PRO2, 1));
                p.sendMessage(ChatColor.AQUA + "Выдано: Protisium II");
                e.setCancelled(true);
            }
            case "mob2" -> {
                p.getInventory().addItem(create(Kind.MOB2, 1));
                p.sendMessage(ChatColor.YELLOW + "Выдано: Mobilium II");
                e.setCancelled(true);
            }
            case "sup2" -> {
                p.getInventory().addItem(create(Kind.SUP2, 1));
                p.sendMessage(ChatColor.DARK_GREEN + "Выдано: Supporium II");
                e.setCancelled(true);
            }
            case "agg3" -> {
                p.getInventory().addItem(create(Kind.AGG3, 1));
                p.sendMessage(ChatColor.RED + "Выдано: Aggressium III");
                e.setCancelled(true);
            }
        }
    }

    // === ИСПОЛЬЗОВАНИЕ СИЛЫ ===
    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        // PlayerInteractEvent can fire once for each hand; limiting it to the main hand keeps a
        // single click from triggering twice.
        if (e.getHand() != EquipmentSlot.HAND) return;
        ItemStack it = e.getItem();
        if (!isSong(it)) return;

        Player p = e.getPlayer();
        // Race lookup goes through the plugin's static accessor rather than the plugin field of
        // this class.
        if (RacePlugin.get().data().getRace(p.getUniqueId()) != Race.ARDONI) {
            p.sendMessage(ChatColor.RED + "Использовать песни могут только Ardoni.");
            return;
        }

        Kind kind = getKind(it);
        int var = getVariant(it);
        // Right-click actions on air or a block contain RIGHT in their names; every other action
        // reaching here selects the left-click power.
        boolean right = e.getAction().toString().contains("RIGHT");

        // Each kind maps right click to its first power and left click to its second; the interact
        // event is not cancelled, so normal block interaction still happens alongside.
        switch (kind) {
            case AGG -> { if (right) useAggGround(p); else handleAggBurstClick(p, var); }
            case AGG3 -> { if (right) useAgg3Storm(p); else useAgg3Blast(p); }
            case MOB -> { if (right) useMobTeleport(p); else useMobLift(p, var); }
            case PRO -> { if (right) useProSphere(p); else useProWall(p); }
            case SUP -> { if (right) useSupShield(p); else useSupCatch(p); }
            case SUP2 -> { if (right) useSup2Spike(p);else useSup2Break(p); }
            case AGG2 -> { if (right) useAgg2BigFireball(p);else useAgg2ChainShock(p); }
            case PRO2 -> { if (right) usePro2Shield(p); else usePro2RegenPulse(p); }
            case MOB2 -> { if (right) useMob2Elytra(p); else useMob2Jump(p); }
        }
    }

    // === УТИЛИТЫ КД / ПРИМЕНЕНИЯ ===
    private boolean tryCd(String key, Player p, long ms) {
        var m = cds.computeIfAbsent(key, k-> new HashMap<>());
        long now = System.currentTimeMillis();
        long last = m.getOrDefault(p.getUniqueId(),0L);
        if (now-last < ms) {
            long left = (ms-(now-last)+999)/1000;
            p.sendMessage(ChatColor.GRAY + "Перезарядка: " + left + "с");
            return false;
        }
        return true;
    }

    /**
     * Stores now under the key; the next tryCd with the same key measures from this moment.
     */
    private void setCd(String key, Player p) {
        cds.computeIfAbsent(key, k-> new HashMap<>()).put(p.getUniqueId(), System.currentTimeMillis());
    }

    // === AGG ===
    private void useAggGround(Player p) {
        // The entity query below is a 6 by 3 by 6 box around the player, so the reach is a box
        // rather than a circle.
        if (!tryCd("agg.ground", p, 60_000)) return;
        World w = p.getWorld();
        Location c = p.getLocation();
        w.spawnParticle(Particle.DUST, c, 80, 2.5, 0.4, 2.5, 0.0, RED);
        for (Entity e : p.getNearbyEntities(6,3,6)) {
            if (e instanceof LivingEntity le && !e.getUniqueId().equals(p.getUniqueId())) {
                le.damage(12.0, p);
                // Direction from the caster to the entity, scaled to length 1.6, with the vertical
                // part replaced by a fixed 0.7 lift.
                Vector kb = le.getLocation().toVector().subtract(c.toVector()).normalize().multiply(1.6).setY(0.7);
                le.setVelocity(kb);
            }
        }
        w.playSound(c, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.2f);
        setCd("agg.ground", p);
    }

    /**
     * The first click of a series must pass the 20 s cooldown and opens a 2 s window; each later
     * left click inside the window fires one more fireball without a cooldown check, so the number
     * of shots depends on click speed. Example: clicks at 0, 0.3 and 1.9 s fire three; a click at
     * 2.1 s checks the cooldown set at 0 and is refused.
     */
    private void handleAggBurstClick(Player p, int var) {
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        Long until = aggBurstUntil.get(id);

        // Пока действует окно серии — просто выпускаем ещё один фаербол
        if (until != null && until > now) {
            shootBlazeFireballs(p, 1, var);
            return;
        }

        // Иначе это первый клик серии — бьём КД и открываем окно на 2 секунды
        if (!tryCd("agg.burst", p, 20_000)) return;
        aggBurstUntil.put(id, now + AGG_BURST_WINDOW_MS);
        shootBlazeFireballs(p, 1, var);
        setCd("agg.burst", p);
    }

    /**
     * Variant scales both spread and speed: each axis of the aim gets a random offset of up to
     * ±0.05·var, and speed is (0.9 + 0.2·var)·1.5, so variant 1 flies at 1.65 and variant 3 at
     * 2.25.
     */
    private void shootBlazeFireballs(Player p, int count, int var) {
        World w = p.getWorld();
        Vector dir = p.getLocation().getDirection().normalize();
        for (int i=0;i<count;i++) {
            // Spawned 0.4 blocks ahead of the eye so the fireball does not start inside the
            // shooter.
            SmallFireball fb = w.spawn(p.getEyeLocation().add(dir.clone().multiply(0.4)), SmallFireball.class);
            fb.setIsIncendiary(true);
            fb.setYield(0f); // не ломаем блоки
            Vector spread = dir.clone().add(new Vector(
                    (Math.random()-0.5)*0.1*var,
                    (Math.random()-0.5)*0.1*var,
                    (Math.random()-0.5)*0.1*var));

            // скорость с множителем серии
            double baseSpeed = 0.9 + 0.2*var;
            fb.setVelocity(spread.multiply(baseSpeed * AGG_BURST_SPEED_MULT));
            // The shooter is what onAgg3Damage reads to decide whether a hit came from inside a
            // storm zone.
            fb.setShooter(p);
        }
        w.spawnParticle(Particle.DUST, p.getEyeLocation(), 8, 0.2,0.2,0.2, 0.0, RED);
        w.playSound(p, Sound.ENTITY_BLAZE_SHOOT, 1f, 1f);
    }

    // === AGG2 ===
    private void useAgg2BigFireball(Player p) {
        // Yield 2.0 gives this fireball an explosion, unlike the zero yield of the burst
        // fireballs.
        if (!tryCd("agg2.big", p, 80_000)) return;
        World w = p.getWorld();
        Vector dir = p.getEyeLocation().getDirection().normalize();
        LargeFireball fb = w.spawn(p.getEyeLocation().add(dir.clone().multiply(0.8)), LargeFireball.class);
        fb.setIsIncendiary(true);
        fb.setYield(2.0f); // чуть мощнее взрыв
        fb.setVelocity(dir.multiply(1.1));
        fb.setShooter(p);
        w.playSound(p, Sound.ENTITY_GHAST_SHOOT, 1f, 1f);
        setCd("agg2.big", p);
    }

    /**
     * The cooldown starts only if a target is found within 12 blocks ahead. Up to three more
     * victims come from a 6-block box around the first, in the order getNearbyEntities returns
     * them, so which three is not fixed.
     */
    private void useAgg2ChainShock(Player p) {
        if (!tryCd("agg2.shock", p, 60_000)) return;
        LivingEntity first = findTargetAhead(p, 12);
        if (first == null) { p.sendMessage(ChatColor.GRAY + "Нет цели."); return; }
        World w = p.getWorld();

        // цепной разряд ещё на 3 цели рядом с первой
        List<LivingEntity> hit = new ArrayList<>();
        hit.add(first);
        // getNearbyEntities leaves out the entity it is called on, so first is not added twice;
        // the caster is filtered out explicitly.
        for (Entity e : first.getNearbyEntities(6,6,6)) {
            if (hit.size()>=4) break;
            if (e instanceof LivingEntity le && !le.getUniqueId().equals(p.getUniqueId())) {
                hit.add(le);
            }
        }
        for (LivingEntity le : hit) {
            // Deals 8 damage with no attacker passed, then records a magic hit from the caster as
            // the last damage cause.
            le.damage(8.0);
            le.setLastDamageCause(new EntityDamageByEntityEvent(p, le, EntityDamageEvent.DamageCause.MAGIC, 6.0));
            w.spawnParticle(Particle.DUST, le.getLocation().add(0,0.5,0), 20, 0.4,0.4,0.4, 0.0, RED, true);
            w.playSound(le.getLocation(), Sound.BLOCK_REDSTONE_TORCH_BURNOUT, 1f, 0.7f);
        }
        setCd("agg2.shock", p);
    }

    // === AGG3: Aggrostorm ===
    private void useAgg3Storm(Player p) {
        // The cooldown check runs before the already-active check, but setCd runs only after a new
        // storm starts, so a refused second cast does not restart the 160 s cooldown.
        if (!tryCd("agg3.storm", p, 160_000)) return;

        java.util.UUID id = p.getUniqueId();
        if (agg3Storm.containsKey(id)) {
            p.sendMessage(org.bukkit.ChatColor.GRAY + "Aggrostorm уже активен.");
            return;
        }

        Agg3StormState st = new Agg3StormState();
        // The storm lasts 15 s by wall clock; lastDmgMs of 0 makes the first tick deal its damage
        // pulse at once.
        st.untilMs = System.currentTimeMillis() + 15_000;
        st.lastDmgMs = 0;
        st.particleTick = 0;

        // аналог slowness: бережём текущий эффект и ставим на 15с
        st.prevSlowness = p.getPotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
        // 300 ticks equals the 15 s duration; the flags make it ambient, without particles, with
        // an icon.
        p.addPotionEffect(new org.bukkit.potion.PotionEffect(
                org.bukkit.potion.PotionEffectType.SLOWNESS, 300, AGG3_SLOW_AMP, true, false, true));

        p.setFallDistance(0f);
        agg3Storm.put(id, st);

        p.getWorld().playSound(p.getLocation(), org.bukkit.Sound.ENTITY_WITHER_SPAWN, 0.35f, 1.7f);
        p.sendMessage(org.bukkit.ChatColor.RED + "Aggrostorm активирован! (SHIFT — отмена)");

        setCd("agg3.storm", p); // КД 160с ставим сразу при старте
    }

    /**
     * For each storm on every 2-tick run: end it on logout, sneaking or expiry; draw three
     * rotating rings; swirl living entities and arrows or small fireballs within 10 blocks toward
     * the caster; once a second deal 2 damage in the core; and keep the caster free of fall damage
     * and slowed.
     */
    private void tickAgg3Storm() {
        if (agg3Storm.isEmpty()) return;

        long now = System.currentTimeMillis();

        // Iterates over a copy of the keys because endAgg3Storm removes entries during the loop.
        for (java.util.UUID id : new java.util.ArrayList<>(agg3Storm.keySet())) {
            Agg3StormState st = agg3Storm.get(id);
            if (st == null) { agg3Storm.remove(id); continue; }

            org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(id);
            // For an offline player endAgg3Storm receives null; it removes the state but cannot
            // restore slowness.
            if (p == null || !p.isOnline()) { endAgg3Storm(p, id); continue; }

            // shift = отмена
            if (p.isSneaking()) {
                p.sendMessage(org.bukkit.ChatColor.GRAY + "Aggrostorm остановлен.");
                endAgg3Storm(p, id);
                continue;
            }

            if (st.untilMs <= now) {
                endAgg3Storm(p, id);
                continue;
            }

            org.bukkit.Location center = p.getLocation().clone();

            // красные кольца
            org.bukkit.Location c = center.clone().add(0, 1.0, 0);
            st.particleTick++;

            // Rotation advances 0.35 rad per run, about one full turn every 18 runs, or 36 game
            // ticks at the 2-tick period.
            double baseA = st.particleTick * 0.35;
            int rings = 3;
            for (int ring = 0; ring < rings; ring++) {
                // Radii 3.0, 3.5 and 4.0 with 34 points each; y steps through ten heights from
                // -0.35 up to 0.37.
                double ringR = 3.0 + ring * 0.5;
                int pts = 34;
                for (int i = 0; i < pts; i++) {
                    double a = baseA + (2 * Math.PI / pts) * i;
                    double y = ((i % 10) * 0.08) - 0.35;
                    org.bukkit.Location pt = c.clone().add(Math.cos(a) * ringR, y, Math.sin(a) * ringR);
                    p.getWorld().spawnParticle(org.bukkit.Particle.DUST, pt, 1, 0, 0, 0, 0, RED, true);
                }
            }

            // The query is a 20-block cube, and distance is taken from the caster's feet without a
            // cutoff, so entities in the cube's corners have dist above 10 and strength 0.
            for (org.bukkit.entity.Entity e : p.getWorld().getNearbyEntities(center, AGG3_PULL_RADIUS, AGG3_PULL_RADIUS, AGG3_PULL_RADIUS)) {
                if (e.getUniqueId().equals(id)) continue;

                if (e instanceof org.bukkit.entity.LivingEntity le) {
                    if (le instanceof org.bukkit.entity.Player pl) {
                        if (pl.getGameMode() == org.bukkit.GameMode.CREATIVE || pl.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
                            continue;
                        }
                    }

                    org.bukkit.util.Vector rel = le.getLocation().toVector().subtract(center.toVector());
                    double dist = rel.length();
                    // Clamping avoids dividing by zero for an entity at the centre.
                    if (dist < 0.001) dist = 0.001;

                    org.bukkit.util.Vector radialOut = rel.clone().multiply(1.0 / dist); // наружу
                    // Turning the outward direction 90° in the horizontal plane gives the swirl
                    // direction; straight above or below the caster that part vanishes and a fixed
                    // X axis is used.
                    org.bukkit.util.Vector tang = new org.bukkit.util.Vector(-radialOut.getZ(), 0, radialOut.getX()); // по касательной
                    if (tang.lengthSquared() < 1e-6) tang = new org.bukkit.util.Vector(1, 0, 0);
                    tang.normalize();

                    // Linear falloff: at 2 blocks strength is 0.8, which adds 0.28 tangentially,
                    // 0.096 inward and a vertical 0.024 per run.
                    double strength = 1.0 - Math.min(1.0, dist / AGG3_PULL_RADIUS);

                    org.bukkit.util.Vector add = new org.bukkit.util.Vector(0, 0, 0);
                    add.add(tang.multiply(0.35 * strength));           // вращение вокруг
                    add.add(radialOut.multiply(-0.12 * strength));     // подтягивание к ядру
                    add.setY(0.03 * strength);

                    // The push is added to the current velocity, so repeated runs build up speed
                    // rather than set it.
                    le.setVelocity(le.getVelocity().add(add));
                    if (dist <= AGG3_CORE_RADIUS) le.setFallDistance(0f);
                }

                // A projectile is not a LivingEntity, so this branch is separate; only arrows and
                // small fireballs are swirled and absorbed.
                if (e instanceof org.bukkit.entity.Projectile pr) {
                    boolean ok = (pr instanceof org.bukkit.entity.Arrow) || (pr instanceof org.bukkit.entity.SmallFireball);
                    if (!ok) continue;

                    org.bukkit.util.Vector rel = pr.getLocation().toVector().subtract(center.toVector());
                    double dist = rel.length();
                    if (dist < 0.001) dist = 0.001;

                    org.bukkit.util.Vector radialOut = rel.clone().multiply(1.0 / dist);
                    org.bukkit.util.Vector tang = new org.bukkit.util.Vector(-radialOut.getZ(), 0, radialOut.getX()).normalize();

                    double strength = 1.0 - Math.min(1.0, dist / AGG3_PULL_RADIUS);

                    org.bukkit.util.Vector add = new org.bukkit.util.Vector(0, 0, 0);
                    add.add(tang.multiply(0.45 * strength));
                    add.add(radialOut.multiply(-0.18 * strength));
                    pr.setVelocity(pr.getVelocity().add(add));

                    // Removal follows the velocity change, so a projectile within 3.2 blocks is
                    // deleted on the same run it is found.
                    if (dist <= AGG3_ABSORB_RADIUS) pr.remove();
                }
            }

            // Damage is limited to once per 1000 ms even though this runs every 100 ms.
            if (now - st.lastDmgMs >= 1000) {
                st.lastDmgMs = now;

                // Core damage uses a cube of half-size 3.2, so a target up to about 5.5 blocks
                // away diagonally can still be hit.
                for (org.bukkit.entity.Entity e : p.getWorld().getNearbyEntities(center, AGG3_CORE_RADIUS, AGG3_CORE_RADIUS, AGG3_CORE_RADIUS)) {
                    if (!(e instanceof org.bukkit.entity.LivingEntity le)) continue;
                    if (le.getUniqueId().equals(id)) continue;

                    // The flag is set only around the synchronous damage call so onAgg3Damage lets
                    // this hit through, and is removed at once so other hits on the victim still
                    // follow the zone rules.
                    agg3InternalDamageVictims.add(le.getUniqueId());
                    le.damage(2.0, p); // всем 1 сердце, включая игроков
                    agg3InternalDamageVictims.remove(le.getUniqueId());
                }
            }

            p.setFallDistance(0f);

            // Reapplies slowness if something cleared it, for the remaining time: 4.5 s left gives
            // 90 ticks.
            if (!p.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS)) {
                int ticksLeft = (int) Math.max(1, (st.untilMs - now) / 50L);
                p.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.SLOWNESS, ticksLeft, AGG3_SLOW_AMP, true, false, true));
            }
        }
    }

    /**
     * The state is removed first, so later ticks and handlers see no storm even when the player is
     * null or in creative or spectator, in which case effects are left as they are.
     */
    private void endAgg3Storm(org.bukkit.entity.Player p, java.util.UUID id) {
        Agg3StormState st = agg3Storm.remove(id);
        if (st == null) return;
        if (p == null) return;

        // как с полётами: в C/S не трогаем
        if (p.getGameMode() == org.bukkit.GameMode.CREATIVE || p.getGameMode() == org.bukkit.GameMode.SPECTATOR) return;

        // Clears any slowness present, then adds back the effect saved at activation, if there was
        // one.
        p.removePotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
        if (st.prevSlowness != null) p.addPotionEffect(st.prevSlowness);

        p.setFallDistance(0f);
        p.getWorld().playSound(p.getLocation(), org.bukkit.Sound.BLOCK_BEACON_DEACTIVATE, 0.4f, 1.4f);
    }

    /**
     * Uses the expiry time rather than mere presence, so between expiry and the next tick's
     * cleanup the handlers already treat the storm as over.
     */
    private boolean isAgg3StormActive(java.util.UUID id) {
        Agg3StormState st = agg3Storm.get(id);
        return st != null && st.untilMs > System.currentTimeMillis();
    }

    /**
     * Checks every active storm, skipping casters who are offline or in another world. Distance
     * here is spherical, within 10 blocks of the caster's feet, unlike the cubic entity query in
     * the tick.
     */
    private boolean isInsideAnyAgg3StormArea(org.bukkit.Location loc) {
        double r2 = AGG3_PULL_RADIUS * AGG3_PULL_RADIUS;

        for (java.util.UUID id : agg3Storm.keySet()) {
            if (!isAgg3StormActive(id)) continue;

            org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(id);
            if (p == null) continue;
            if (!p.getWorld().equals(loc.getWorld())) continue;

            if (p.getLocation().distanceSquared(loc) <= r2) return true;
        }
        return false;
    }

    /**
     * Same test with the 3.2 radius.
     */
    private boolean isInsideAnyAgg3StormCore(org.bukkit.Location loc) {
        double r2 = AGG3_CORE_RADIUS * AGG3_CORE_RADIUS;

        for (java.util.UUID id : agg3Storm.keySet()) {
            if (!isAgg3StormActive(id)) continue;

            org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(id);
            if (p == null) continue;
            if (!p.getWorld().equals(loc.getWorld())) continue;

            if (p.getLocation().distanceSquared(loc) <= r2) return true;
        }
        return false;
    }

    // === AGG3 ===
    private static class Agg3StormState {
        long untilMs;
        long lastDmgMs;
        int particleTick;
        org.bukkit.potion.PotionEffect prevSlowness;
    }

    /**
     * Refused while the caster's own storm runs, before the cooldown check. Hits every living
     * entity whose chest point (feet plus 0.9) is within 8 blocks of the eye and within 40° of the
     * aim: cos 40° ≈ 0.766 is the smallest dot product let through.
     */
    private void useAgg3Blast(Player p) {
        if (isAgg3StormActive(p.getUniqueId())) {
            p.sendMessage(ChatColor.GRAY + "Нельзя использовать Aggroblast во время Aggrostorm.");
            return;
        }
        if (!tryCd("agg3.blast", p, 40_000)) return;

        World w = p.getWorld();
        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection().normalize();

        // --- Геометрия конуса ---
        final double range = 8.0;       // дальность
        final double halfAngleDeg = 40; // половина угла при вершине
        final double cos = Math.cos(Math.toRadians(halfAngleDeg));

        // --- Наносим урон всем в конусе ---
        int hitCount = 0;
        // The 8-block box only preselects candidates; the spherical cut is the dist test below.
        for (Entity e : p.getNearbyEntities(range, range, range)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.getUniqueId().equals(p.getUniqueId())) continue;

            Vector to = le.getLocation().add(0, 0.9, 0).toVector().subtract(eye.toVector());
            double dist = to.length();
            if (dist <= 0.001 || dist > range) continue;
            Vector toN = to.multiply(1.0 / dist);

            double d = dir.dot(toN);
            if (d < cos) continue; // вне конуса

            // нормализованное расстояние (ближе — сильнее)
            double t = 1.0 - Math.min(1.0, dist / range); // 1 рядом, 0 на дальней границе
            double damage = 3.0 + (5.0 * t);              // 8 ближе, 3 на границе
            double kb = 0.6 + (0.9 * t);

            // отбрасывание «от взрыва»
            Vector push = dir.clone().multiply(kb);
            push.setY(0.18 + 0.10 * t);
            le.setVelocity(le.getVelocity().add(push));

            le.damage(damage, p);
            hitCount++;
        }

        // --- Анимация взрыва (волна) ---
        final int steps = 6;

        // базис для конуса: right/up
        Vector rightTmp = dir.clone().crossProduct(new Vector(0, 1, 0));
        if (rightTmp.lengthSquared() < 1e-8) rightTmp = new Vector(1, 0, 0);
        final Vector right = rightTmp.normalize();
        final Vector up = right.clone().crossProduct(dir).normalize();

        // Six runs one tick apart grow a hemisphere of dots from 8/6 ≈ 1.33 out to 8 blocks, a
        // visual wave after the damage has already been dealt.
        new BukkitRunnable() {
            int s = 0;

            @Override
            public void run() {
                s++;
                double r = range * (s / (double) steps);

                // передняя полусфера через углы
                int uPts = 10;
                int vPts = 18;

                for (int ui = 0; ui <= uPts; ui++) {
                    // Pitch and yaw each sweep from -90° to 90°, 11 by 19 points, covering the
                    // half of a sphere in front of dir.
                    double pitch = (-Math.PI / 2) + (Math.PI * ui / uPts);
                    double cp = Math.cos(pitch), sp = Math.sin(pitch);

                    for (int vi = 0; vi <= vPts; vi++) {
                        double yaw = (-Math.PI / 2) + (Math.PI * vi / vPts);
                        double cy = Math.cos(yaw), sy = Math.sin(yaw);

                        Vector unit = dir.clone().multiply(cp * cy)
                                .add(right.clone().multiply(cp * sy))
                                .add(up.clone().multiply(sp));

                        Location l = eye.clone().add(unit.multiply(r));
                        w.spawnParticle(Particle.DUST, l, 1, 0, 0, 0, 0, RED, true);
                    }
                }

                if (s >= steps) cancel();
            }
        }.runTaskTimer(plugin, 0, 1);

        w.playSound(p.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.8f, 1.4f);
        setCd("agg3.blast", p);
        if (hitCount == 0) {
            p.sendMessage(ChatColor.GRAY + "Aggroblast не попал ни по кому.");
        }
    }

    // === MOB ===
    private void useMobTeleport(Player p) {
        // Scans 15 points one block apart along the look direction and keeps the farthest that
        // passes isSafeStand. The teleport comes after a 20-tick charge, and the cooldown starts
        // only on landing, so logging out or dying during the charge leaves no cooldown.
        if (!tryCd("mob.tp", p, 30_000)) return;
        World w = p.getWorld();
        Location from = p.getLocation().clone();
        Vector dir = from.getDirection().normalize();

        Location best = from.clone();
        for (int i=1;i<=15;i++) {
            Location test = from.clone().add(dir.clone().multiply(i));
            if (isSafeStand(test)) best = test.clone();
        }
        // Location equality includes yaw and pitch, and best equals from only when no point
        // qualified.
        if (best.equals(from)) { p.sendMessage(ChatColor.GRAY+"Нет безопасной точки впереди."); return; }

        Location target = best.clone();
        final int dur = 20;
        new BukkitRunnable() {
            int t=0;
            @Override public void run() {
                if (!p.isOnline() || p.isDead()) { cancel(); return; }
                w.spawnParticle(Particle.DUST, p.getLocation(), 20, 0.6,0.8,0.6, 0.0, YEL);
                if (++t>=dur) {
                    // target keeps the yaw and pitch of the cast moment, since it is from plus an
                    // offset.
                    p.teleport(target);
                    w.spawnParticle(Particle.DUST, target, 24, 0.5,0.5,0.5, 0.0, YEL);
                    w.playSound(target, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.4f);
                    setCd("mob.tp", p);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Feet block and the one above must be empty and the one below not empty; isEmpty is true only
     * for air, so water or grass count as blocking at the feet and as ground below.
     */
    private boolean isSafeStand(Location loc) {
        Location feet = loc.clone();
        feet.set(loc.getX(), Math.floor(loc.getY()), loc.getZ());
        Location head = feet.clone().add(0, 1, 0);
        Location ground = feet.clone().add(0, -1, 0);
        return feet.getBlock().isEmpty() && head.getBlock().isEmpty() && !ground.getBlock().isEmpty();
    }

    /**
     * Gives 10 s of limited flight around the cast position; the task below runs every 2 ticks to
     * push the player back past 20 blocks and end everything past 24.
     */
    private void useMobLift(Player p, int var) {
        if (!tryCd("mob.lift", p, 120_000)) return;
        final UUID id = p.getUniqueId();
        final Location center = p.getLocation().clone();

        // Сохраняем данные ограниченного полёта
        mobilibounceCenter.put(id, center);
        mobilibounceUntil.put(id, System.currentTimeMillis() + 10_000);
        // Clears a lock left by an earlier cast, since disable does not remove it.
        mobilibounceLocked.remove(id);

        // Включаем полёт
        p.setAllowFlight(true);
        p.setFlying(false);
        p.setFallDistance(0f);
        p.sendMessage(ChatColor.YELLOW + "Mobilibounce активирован!");

        setCd("mob.lift", p);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!p.isOnline()) {
                    disable();
                    return;
                }

                // Reads the map each run, so removing the entry elsewhere ends the flight on the
                // next run.
                long until = mobilibounceUntil.getOrDefault(id, 0L);
                if (System.currentTimeMillis() > until) {
                    disable();
                    return;
                }

                Location cur = p.getLocation();
                // Three bands from the centre: beyond 24 sets the lock and ends the ability,
                // beyond 20 while flying pushes back at speed 0.8 with a message on each run, and
                // within 10 clears the lock.
                double dist = cur.distance(center);

                // Блокировка при переборе 24 блоков
                if (dist > 24) {
                    p.sendMessage(ChatColor.RED + "Ты слишком далеко улетел!");
                    mobilibounceLocked.add(id);
                    disable();
                    return;
                }

                // Мягкое возвращение если близко к границе
                if (dist > 20 && p.isFlying()) {
                    Vector push = center.toVector().subtract(cur.toVector()).normalize().multiply(0.8);
                    p.setVelocity(push);
                    p.sendMessage(ChatColor.GRAY + "Нельзя улетать дальше 20 блоков.");
                }

                // Разблокировка если вернулся
                if (mobilibounceLocked.contains(id) && dist <= 10) {
                    mobilibounceLocked.remove(id);
                    p.sendMessage(ChatColor.GREEN + "Ты снова можешь летать.");
                }

                // Эффект внизу
                Location under = cur.clone().subtract(0, 1.2, 0);
                cur.getWorld().spawnParticle(Particle.DUST, under, 12, 0.4, 0.05, 0.4, 0, YEL);
            }

            // Turns flight off whatever allow-flight was before the cast, and leaves
            // mobilibounceLocked as it is.
            private void disable() {
                p.setFlying(false);
                p.setAllowFlight(false);
                mobilibounceUntil.remove(id);
                mobilibounceCenter.remove(id);
                cancel();
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    // === PRO ===
    private void useProSphere(Player p) {
        // Invulnerability lasts 60 ticks (3 s); the delayed task clears both the set entry and the
        // flag, and onQuit does the same earlier if the player leaves.
        if (!tryCd("pro.sphere", p, 40_000)) return;
        p.setInvulnerable(true);
        proSphere.add(p.getUniqueId());
        Location c = p.getLocation();
        drawRing(c.getWorld(), c, CYAN, 3.0, 48);
        c.getWorld().playSound(c, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.3f);
        setCd("pro.sphere", p);
        new BukkitRunnable() { @Override public void run() { proSphere.remove(p.getUniqueId()); if (p.isOnline()) p.setInvulnerable(false); } }.runTaskLater(plugin, 60L);
    }

    private void useProWall(Player p) {
        if (!tryCd("pro.wall", p, 12_000)) return;
        Location c = p.getLocation();
        Vector dir = c.getDirection().normalize();
        // The centre is 2 blocks along the full look direction, pitch included, so looking down
        // lowers the wall; it is 4 wide and 2.5 tall and lasts 200 ticks as counted by tickWalls.
        ActiveWall wall = ActiveWall.createFacing(p, c.clone().add(dir.clone().multiply(2.0)), dir, 4.0, 2.5, 200);
        activeWalls.add(wall);
        // Визуал
        wall.pulseParticles(CYAN);
        c.getWorld().playSound(c, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.5f);
        setCd("pro.wall", p);
    }

    private void usePro2Shield(Player p) {
        if (!tryCd("pro2.shield", p, 120_000)) return;
        // Amplifier 11 is Resistance XII; at 20% per level, any level of V or more cancels all
        // damage that Resistance applies to.
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 300, 11, true, false, true)); // 15c
        // визуал ауры вокруг игрока
        Location c = p.getLocation();
        // 280 one-tick runs give 14 s of particles against the 15 s effect.
        new BukkitRunnable() {
            int t=0;
            @Override public void run() {
                if (!p.isOnline() || t>=280) { cancel(); return; }
                Location now = p.getLocation();
                now.getWorld().spawnParticle(Particle.DUST, now, 40, 0.5, 0.4, 0.5, 0.0, CYAN);
                t++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        p.getWorld().playSound(c, Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.2f);
        setCd("pro2.shield", p);
    }

    private void usePro2RegenPulse(Player p) {
        if (!tryCd("pro2.heal", p, 80_000)) return;
        World w = p.getWorld();
        Location c = p.getLocation();
        for (Entity e : w.getNearbyEntities(c, 3, 3, 3)) {
            if (e instanceof LivingEntity le) {
                le.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 0, true, false, true)); // regen I, 5c
            }
        }
        new BukkitRunnable() {
            int t=0; @Override public void run() {
                if (t>=80) { cancel(); return; }
                w.spawnParticle(Particle.DUST, c, 60, 3.0, 0.4, 3.0, 0.0, CYAN);
                t++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        w.playSound(c, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 1.4f);
        setCd("pro2.heal", p);
    }

    private void tickWalls() {
        // Walls are removed during iteration, so removal goes through the iterator.
        Iterator<ActiveWall> it = activeWalls.iterator();
        while (it.hasNext()) {
            ActiveWall w = it.next();
            // Runs every 2 ticks, so a wall of 200 ticks stands 10 seconds.
            if ((w.ticks -= 2) < 0) { it.remove(); continue; }
            w.pulseParticles(CYAN);
            // уничтожаем снаряды
            for (Entity e : w.center.getWorld().getNearbyEntities(w.center, w.halfWidth+1, w.halfHeight+1, w.halfWidth+1)) {
                if (e instanceof Projectile proj) {
                    Vector pv = proj.getLocation().toVector();
                    if (w.contains(pv)) {
                        proj.remove();
                    }
                }
            }
            // отталкиваем существ
            for (Entity e : w.center.getWorld().getNearbyEntities(w.center, w.halfWidth+0.8, w.halfHeight+1, w.halfWidth+0.8)) {
                if (e instanceof LivingEntity le) {
                    Vector pos = le.getLocation().toVector();
                    if (w.contains(pos)) {
                        // выталкиваем по нормали стены
                        Vector rel = pos.clone().subtract(w.center.toVector());
                        double side = rel.dot(w.normal);
                        Vector pushDir = w.normal.clone().multiply(side >= 0 ? 1 : -1);
                        // The normal has Y 0, so after setting Y to 0.2 and scaling, the push is
                        // 0.7 horizontally and 0.14 upward.
                        le.setVelocity(pushDir.setY(0.2).multiply(0.7));
                    }
                }
            }
        }
    }

    /**
     * pts evenly spaced dots on a horizontal circle of radius r, half a block above c.
     */
    private void drawRing(World w, Location c, Particle.DustOptions color, double r, int pts) {
        for (int i=0;i<pts;i++) {
            double a = 2*Math.PI/pts*i;
            Location l = c.clone().add(Math.cos(a)*r, 0.5, Math.sin(a)*r);
            w.spawnParticle(Particle.DUST, l, 1, 0,0,0, 0.0, color, true);
        }
    }

    // === SUP ===
    private void useSupShield(Player p) {
        // For 10 s, every 5 ticks, removes every projectile within a 5-block box of the player
        // except ones the player shot; the cooldown key is sup.lift.
        if (!tryCd("sup.lift", p, 30_000)) return;
        long until = System.currentTimeMillis()+10_000;
        new BukkitRunnable() {
            @Override public void run() {
                if (!p.isOnline() || System.currentTimeMillis()>until) { cancel(); return; }
                World w = p.getWorld();
                Location c = p.getLocation();
                w.spawnParticle(Particle.DUST, c, 18, 1.0, 0.4, 1.0, 0.0, GREEN);
                // сбиваем снаряды вокруг
                for (Entity e : w.getNearbyEntities(c, 5, 5, 5)) {
                    if (e instanceof Projectile pr) {
                        ProjectileSource src = pr.getShooter();
                        // Projectiles shot by the caster are exempt, so the caster can still shoot
                        // outward.
                        if (src instanceof Player sp && sp.getUniqueId().equals(p.getUniqueId())) continue;
                        pr.remove();
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 5L);
        setCd("sup.lift", p);
    }

    // данные «цепи»
    private static class CatchState {
        /**
         * Per-cast chain state; lastLoc is updated by tickCatch and prevAllowFlight is filled in
         * by useSupCatch after construction.
         */
        final Player player;
        final LivingEntity target;
        final long until;
        final Location anchor;    // где был игрок при активации
        Location lastLoc;         // последнее местоположение игрока (для дельты)
        boolean prevAllowFlight;  // чтобы вернуть состояние

        /**
         * Both anchor and the first lastLoc are the caster's position at creation, so the first
         * tick sees no movement.
         */
        CatchState(Player player, LivingEntity target, long until) {
            this.player = player; this.target = target; this.until = until;
            this.anchor = player.getLocation().clone();
            this.lastLoc = this.anchor.clone();
            target.setGravity(true);
        }
        boolean isExpired(){ return System.currentTimeMillis() > until; }
    }

    /**
     * Binds the living entity nearest the aim within 10 blocks. While the chain lasts, tickCatch
     * steers it horizontally by the caster's movement relative to their view, and double-tapping
     * jump, a flight toggle, lifts it up to 10 blocks above the activation point.
     */
    private void useSupCatch(Player p) {
        if (!tryCd("sup.catch", p, 100_000)) return;
        LivingEntity target = findTargetAhead(p, 10.0);
        if (target == null) { p.sendMessage(ChatColor.GRAY + "Нет цели."); return; }

        CatchState st = new CatchState(p, target, System.currentTimeMillis() + 10_000); // 10 сек
        catchControllers.put(p.getUniqueId(), st);

        // замедляем игрока на время цепи
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20*10, 10, true, false, false));
        // Allow-flight is turned on so a jump double-tap fires PlayerToggleFlightEvent, which
        // onToggleFlight cancels and turns into a lift.
        st.prevAllowFlight = p.getAllowFlight();
        p.setAllowFlight(true);

        p.getWorld().playSound(p, Sound.BLOCK_NOTE_BLOCK_CHIME, 1f, 1.6f);
        setCd("sup.catch", p);
    }

    /**
     * Breaks one targeted block within 5 blocks after a 1 s delay, dropping silk-touch drops.
     * Checks run in order: no block, forbidden type, spawn protection, then a BlockBreakEvent of
     * its own so protection plugins and onAgg3BlockBreak can refuse.
     */
    private void useSup2Break(Player p) {
        if (!tryCd("sup2.break", p, 160_000)) return;
        Block b = p.getTargetBlockExact(5);
        if (b == null) {
            p.sendMessage(ChatColor.GRAY + "Нет блока.");
            return;
        }

        // Запрет: нельзя ломать определённые блоки вообще
        Material m = b.getType();
        if (m == Material.BEDROCK || m == Material.END_PORTAL || m == Material.END_PORTAL_FRAME
                || m == Material.END_GATEWAY || m == Material.NETHER_PORTAL || m == Material.BARRIER
                || m == Material.COMMAND_BLOCK || m == Material.CHAIN_COMMAND_BLOCK || m == Material.REPEATING_COMMAND_BLOCK) {
            p.sendMessage(ChatColor.RED + "Этот блок нельзя сломать.");
            return;
        }

        // SPAWN-PROTECT проверяем вручную
        if (isInSpawnProtection(p, b.getLocation())) {
            p.sendMessage(ChatColor.RED + "Здесь нельзя ломать блоки (spawn-protect).");
            return;
        }

        // Если другой плагин отменил BlockBreakEvent — тоже нельзя
        BlockBreakEvent ev = new BlockBreakEvent(b, p);
        // callEvent runs every listener synchronously, so isCancelled is settled once it returns.
        org.bukkit.Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            p.sendMessage(ChatColor.RED + "Здесь нельзя ломать блоки.");
            return;
        }

        // The cooldown is set before the delay, so a block that changes in the next second still
        // uses it up.
        setCd("sup2.break", p); // CD ставим сразу

        // Подготовка дропа как у Silk Touch pickaxe
        Location loc = b.getLocation().clone();
        Material typeAtCast = b.getType();

        ItemStack silkTool = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta sm = silkTool.getItemMeta();
        if (sm != null) {
            sm.addEnchant(Enchantment.SILK_TOUCH, 1, true);
            sm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            silkTool.setItemMeta(sm);
        }

        // Сохраняем дроп заранее, но ломаем блок через 1 секунду
        Collection<ItemStack> drops = b.getDrops(silkTool, p);

        new BukkitRunnable() {
            @Override public void run() {
                // If the player logs off during the delay the block stays and the cooldown is
                // already spent.
                if (!p.isOnline()) return;

                // если блок уже изменился (сломан/заменён) — ничего не делаем
                if (b.getType() != typeAtCast) return;

                // Содержимое контейнера выпадает рядом (шалкер уносит его в своём дропе)
                if (b.getState() instanceof Container c && !(c instanceof ShulkerBox)) {
                    for (ItemStack it : c.getInventory().getContents()) if (it != null) loc.getWorld().dropItemNaturally(loc, it);
                }
                b.setType(Material.AIR);

                for (ItemStack it : drops) {
                    loc.getWorld().dropItemNaturally(loc, it);
                }

                loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0.5, 0.5, 0.5),
                        30, 0.4, 0.4, 0.4, 0.0, GREEN);
                loc.getWorld().playSound(loc, Sound.BLOCK_STONE_BREAK, 1f, 1f);
            }
        }.runTaskLater(plugin, 20L); // 1 секунда
    }

    private void useSup2Spike(Player p) {
        // Grants 30 s of flight that cannot be switched off: onToggleFlight cancels every toggle
        // and forces flying, tickSup2Flight keeps allow-flight on and clears fall distance, and
        // endSup2Flight restores allow-flight when time runs out.
        if (!tryCd("sup2.spike", p, 180_000)) return;

        // блок под ногами
        Block below = p.getLocation().clone().subtract(0,1,0).getBlock();
        // Air and non-solid blocks such as water or flowers fail, so the player must stand on
        // something solid.
        if (below == null || below.isEmpty() || !below.getType().isSolid())
        {
            p.sendMessage(ChatColor.RED + "Нужно стоять на твёрдом блоке для активации.");
            return;
        }
        // запрет на особые типы
        Material bm = below.getType();
        if (bm == Material.BARRIER || bm == Material.BEDROCK || bm == Material.END_PORTAL_FRAME) {
            p.sendMessage(ChatColor.RED + "Нельзя активировать на этом блоке.");
            return;
        }

        UUID id = p.getUniqueId();

        // если уже активно — запрет повторной активации
        long until = System.currentTimeMillis() + 30_000;
        // Checked after the cooldown test, so with a 180 s cooldown and a 30 s effect this refusal
        // is seldom reached.
        if (sup2FlightUntil.getOrDefault(id, 0L) > System.currentTimeMillis()) {
            p.sendMessage(ChatColor.GRAY + "Эта способность уже активна.");
            return;
        }

        // запоминаем прежнее состояние
        sup2PrevAllowFlight.put(id, p.getAllowFlight());
        sup2PrevFlying.put(id, p.isFlying());

        sup2FlightUntil.put(id, until);

        // включаем полёт
        p.setAllowFlight(true);
        p.setFlying(false); // на момент активации не “прыжок”, просто включаем возможность

        p.setFallDistance(0f);
        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.35f);
        p.sendMessage(ChatColor.DARK_GREEN + "Supporospike активирован! (30 секунд)");

        setCd("sup2.spike", p);
    }

    /**
     * Copies the keys because endSup2Flight removes them. An expired entry is ended with the
     * player looked up, which may be null; an offline player's entry is dropped without touching
     * flight.
     */
    private void tickSup2Flight() {
        if (sup2FlightUntil.isEmpty()) return;
        long now = System.currentTimeMillis();

        for (UUID id : new ArrayList<>(sup2FlightUntil.keySet())) {
            long until = sup2FlightUntil.getOrDefault(id, 0L);
            if (until <= now) {
                Player p = Bukkit.getPlayer(id);
                endSup2Flight(p, id);
                continue;
            }

            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) {
                endSup2Flight(null, id);
                continue;
            }

            // частицы вокруг игрока
            Location c = p.getLocation().clone().add(0, 1.0, 0);
            p.getWorld().spawnParticle(Particle.DUST, c, 40, 1.1, 1.1, 1.1, 0.0, GREEN);

            // сбрасываем fall distance
            p.setFallDistance(0f);

            // держим разрешение полёта включённым постоянно
            if (!p.getAllowFlight()) p.setAllowFlight(true);
        }
    }

    /**
     * Map entries are removed before any early return, so calling this twice does no harm. Flight
     * flags stay as they are for creative or spectator players and for anyone in a catch chain or
     * Mobilibounce.
     */
    private void endSup2Flight(Player p, UUID id) {
        sup2FlightUntil.remove(id);

        Boolean prevAllow = sup2PrevAllowFlight.remove(id);
        Boolean prevFly   = sup2PrevFlying.remove(id);

        if (p == null) return;

        // креативу/наблюдателю полёт не трогаем
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        // если игрок в цепи SUP или в Mobilibounce — не вмешиваемся
        if (catchControllers.containsKey(id) || mobilibounceUntil.containsKey(id)) return;

        p.setFlying(false);
        // prevAllow is null when no activation recorded one; then allow-flight is simply turned
        // off.
        if (prevAllow != null) p.setAllowFlight(prevAllow);
        else p.setAllowFlight(false);

        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.6f, 1.2f);
    }

    /**
     * Returns false when the server spawn radius is 0 or less and for operators. Example: radius
     * 16 with spawn at X 0 protects a block at X -16 (dx 16) but not one at X 17.
     */
    private boolean isInSpawnProtection(Player p, Location loc) {
        int radius = Bukkit.getServer().getSpawnRadius();
        if (radius <= 0) return false;
        if (p.isOp()) return false;

        // Uses the spawn of the block's own world.
        Location spawn = loc.getWorld().getSpawnLocation();

        // Vanilla-like: protected area is a square [-r..r] x [-r..r] around spawn (X/Z)
        int dx = Math.abs(loc.getBlockX() - spawn.getBlockX());
        int dz = Math.abs(loc.getBlockZ() - spawn.getBlockZ());
        return dx <= radius && dz <= radius;
    }

    @org.bukkit.event.EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Quit and kick both end storm and Supporospike state; only quit also clears the sphere
        // flag and the temporary elytra.
        java.util.UUID id = e.getPlayer().getUniqueId();
        if (sup2FlightUntil.containsKey(id)) endSup2Flight(e.getPlayer(), id);
        if (agg3Storm.containsKey(id)) endAgg3Storm(e.getPlayer(), id);
        // Сфера и временные элитры снимаются до сохранения игрока, иначе останутся навсегда
        if (proSphere.remove(id)) e.getPlayer().setInvulnerable(false);
        // The elytra is cleared only if the map still had an entry and the chest slot holds the
        // tagged elytra, so any other chestplate is left alone.
        if (mob2ElytraUntil.remove(id) != null && isMob2Elytra(e.getPlayer().getInventory().getChestplate())) e.getPlayer().getInventory().setChestplate(null);
    }

    @org.bukkit.event.EventHandler
    public void onKick(PlayerKickEvent e) {
        java.util.UUID id = e.getPlayer().getUniqueId();
        if (sup2FlightUntil.containsKey(id)) endSup2Flight(e.getPlayer(), id);
        if (agg3Storm.containsKey(id)) endAgg3Storm(e.getPlayer(), id);
    }

    @org.bukkit.event.EventHandler
    public void onDeath(PlayerDeathEvent e) {
        org.bukkit.entity.Player p = e.getEntity();
        java.util.UUID id = p.getUniqueId();
        if (sup2FlightUntil.containsKey(id)) endSup2Flight(p, id);
        if (agg3Storm.containsKey(id)) endAgg3Storm(p, id);
    }

    @EventHandler
    public void onToggleFlight(PlayerToggleFlightEvent e) {
        Player p = e.getPlayer();

        // ===== SUP2 flight lock =====
        UUID id = p.getUniqueId();
        if (sup2FlightUntil.containsKey(id)) {
            e.setCancelled(true);
            p.setFlying(true); // удерживаем полёт
            return;
        }

        CatchState st = catchControllers.get(p.getUniqueId());
        if (st == null) return;

        // Cancelled so the caster does not start flying from the allow-flight turned on by
        // useSupCatch.
        e.setCancelled(true);

        if (st.isExpired()) {
            // endCatch here leaves the map entry; tickCatch removes it on its next run because
            // isExpired is still true.
            endCatch(st);
            return;
        }

        // подъём цели до 10 блоков над точкой активации
        Location tl = st.target.getLocation();
        double cap = st.anchor.getY() + 10.0;
        // Lift at 0.7 until within 0.3 of the cap, then a near-hover 0.1; with anchor Y 64 the cap
        // is 74, so a target at 73.8 gets 0.1.
        if (tl.getY() < cap - 0.3) {
            st.target.setVelocity(st.target.getVelocity().setY(0.7));
        } else {
            st.target.setVelocity(st.target.getVelocity().setY(0.1));
        }

        tl.getWorld().spawnParticle(Particle.DUST, tl, 6, 0.2,0.2,0.2, 0.0, GREEN);
        tl.getWorld().playSound(tl, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.8f);
    }

    /**
     * Steers the target by the caster's last movement in their view frame: the sign of forward and
     * of sideways movement each add a unit axis, and the sum is scaled to 0.6, so moving
     * diagonally moves the target diagonally at the same speed as straight. The target keeps its
     * own vertical speed.
     */
    private void tickCatch() {
        Iterator<Map.Entry<UUID, CatchState>> it = catchControllers.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            CatchState st = en.getValue();
            Player p = st.player;
            LivingEntity t = st.target;

            // shift завершает цепь
            if (!p.isOnline() || t == null || !t.isValid() || st.isExpired() || p.isSneaking()) {
                endCatch(st);
                it.remove();
                continue;
            }

            // горизонтальная "синхроняшка" к направлению взгляда игрока
            Vector forward = p.getLocation().getDirection().setY(0).normalize();
            Vector right = forward.clone().crossProduct(new Vector(0,1,0)).normalize();

            Location cur = p.getLocation();
            Vector mv = cur.toVector().subtract(st.lastLoc.toVector());
            st.lastLoc = cur;

            // Any movement above 0.0001 along an axis counts; how far the caster moved does not
            // change the push.
            double thresh = 0.0001;
            double f = mv.dot(forward);
            double r = mv.dot(right);

            Vector push = new Vector(0,0,0);
            if (Math.abs(f) > thresh) push.add(forward.clone().multiply(Math.signum(f)));
            if (Math.abs(r) > thresh) push.add(right.clone().multiply(Math.signum(r)));

            if (push.lengthSquared() > 0) {
                push.normalize().multiply(0.6);
                t.setVelocity(new Vector(push.getX(), t.getVelocity().getY(), push.getZ()));
            }

            t.setFallDistance(0f);

            // игрок стоит на месте, пока ведёт цель
            p.setVelocity(new Vector(0,0,0));

            // Визуал вокруг цели
            t.getWorld().spawnParticle(Particle.DUST, t.getLocation(), 4, 0.2, 0.2, 0.2, 0.0, GREEN);
        }
    }

    /**
     * Removes all slowness and restores the caster's allow-flight saved at cast; catchControllers
     * is left to the caller.
     */
    private void endCatch(CatchState st) {
        if (st == null) return;
        Player p = st.player;
        LivingEntity t = st.target;
        if (p != null && p.isOnline()) {
            p.removePotionEffect(PotionEffectType.SLOWNESS);
            p.setAllowFlight(st.prevAllowFlight);
        }
        if (t != null && t.isValid()) {
            t.setGravity(true);
        }
    }

    /**
     * Picks the living entity with the largest aim dot product above 0.8, within about 36.9° of
     * the look direction, whose eyes are within range of the caster's eyes; null if none.
     * Direction is measured to the entity's feet, distance to its eyes.
     */
    private LivingEntity findTargetAhead(Player p, double range) {
        Vector dir = p.getLocation().getDirection().normalize();
        Location eye = p.getEyeLocation();
        LivingEntity best = null;
        double bestDot = 0.8;
        for (Entity e : p.getNearbyEntities(range, range, range)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.getUniqueId().equals(p.getUniqueId())) continue;
            Vector to = le.getLocation().toVector().subtract(eye.toVector()).normalize();
            double d = dir.dot(to);
            if (d > bestDot && eye.distance(le.getEyeLocation())<=range) {
                bestDot = d;
                best = le;
            }
        }
        return best;
    }


    private void useMob2Jump(Player p) {
        if (!tryCd("mob2.jump", p, 140_000)) return;
        // Amplifier 5 is Jump Boost VI for 120 ticks (6 s); the particles follow the player for
        // 100 ticks.
        p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 120, 5, true, false, true)); // Jump VI, 6c
        // визуал прыжка
        World w = p.getWorld();
        new BukkitRunnable() {
            int t=0; @Override public void run() {
                if (!p.isOnline() || t>=100) { cancel(); return; }
                Location c = p.getLocation();
                w.spawnParticle(Particle.DUST, c, 24, 1.0, 0.3, 1.0, 0.0, YEL);
                t++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        w.playSound(p, Sound.ENTITY_SLIME_JUMP, 1f, 1.6f);
        setCd("mob2.jump", p);
    }

    // === MOB2: врем. элитры ===
    private void useMob2Elytra(Player p) {
        // Equips a tagged elytra for 30 s: any worn chestplate moves to the inventory, a warning
        // fires at 20 s, and the task at 30 s takes the elytra off only if the tagged one is still
        // worn.
        if (!tryCd("mob2.elytra", p, 300_000)) return;

        long now = System.currentTimeMillis();
        if (mob2ElytraUntil.getOrDefault(p.getUniqueId(), 0L) > now) {
            p.sendMessage(ChatColor.GRAY + "Эта способность уже активна.");
            return;
        }

        // выдаём особые элитры
        ItemStack el = new ItemStack(Material.ELYTRA);
        ItemMeta im = el.getItemMeta();
        im.addEnchant(Enchantment.UNBREAKING, 3, true);
        // Curse of Vanishing makes the elytra disappear on death instead of dropping.
        im.addEnchant(Enchantment.VANISHING_CURSE, 1, true);
        im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        im.getPersistentDataContainer().set(MOB2_ELYTRA_TAG, PersistentDataType.BYTE, (byte)1);
        el.setItemMeta(im);
        // Надетый нагрудник уходит в инвентарь (не поместившийся — под ноги), а не пропадает
        ItemStack oldChest = p.getInventory().getChestplate();
        // addItem returns whatever did not fit, which is dropped at the player's feet.
        if (oldChest != null && oldChest.getType() != Material.AIR) p.getInventory().addItem(oldChest).values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest));
        p.getInventory().setChestplate(el);
        p.updateInventory();

        long until = now + 30_000;
        mob2ElytraUntil.put(p.getUniqueId(), until);

        // предупреждение на 20 сек
        new BukkitRunnable() {
            @Override public void run() {
                if (!p.isOnline()) return;
                // The warning is skipped if the entry is already gone.
                long left = mob2ElytraUntil.getOrDefault(p.getUniqueId(), 0L) - System.currentTimeMillis();
                if (left > 0) p.sendMessage(ChatColor.YELLOW + "MOB2: Элитры исчезнут через 10 секунд.");
            }
        }.runTaskLater(plugin, 20L*20);

        // снятие через 30 сек
        new BukkitRunnable() {
            @Override public void run() {
                // An offline player only loses the map entry; onQuit has already taken the elytra
                // off.
                if (!p.isOnline()) { mob2ElytraUntil.remove(p.getUniqueId()); return; }
                ItemStack chest = p.getInventory().getChestplate();
                if (isMob2Elytra(chest)) {
                    p.getInventory().setChestplate(null);
                    p.updateInventory();
                    p.getWorld().playSound(p, Sound.ITEM_ARMOR_EQUIP_LEATHER, 1f, 0.7f);
                }
                mob2ElytraUntil.remove(p.getUniqueId());
            }
        }.runTaskLater(plugin, 20L*30);

        p.getWorld().playSound(p, Sound.ITEM_ARMOR_EQUIP_ELYTRA, 1f, 1.2f);
        setCd("mob2.elytra", p);
    }
    private boolean isMob2Elytra(ItemStack it) {
        if (it == null || it.getType() != Material.ELYTRA || !it.hasItemMeta()) return false;
        Byte tag = it.getItemMeta().getPersistentDataContainer().get(MOB2_ELYTRA_TAG, PersistentDataType.BYTE);
        return tag != null && tag == 1;
    }

    /**
     * Expired entries are dropped here too, which ends the inventory protection on this tick.
     */
    private void tickMob2ElytraParticles() {
        if (mob2ElytraUntil.isEmpty()) return;
        long now = System.currentTimeMillis();

        for (UUID id : new ArrayList<>(mob2ElytraUntil.keySet())) {
            if (mob2ElytraUntil.get(id) <= now) { mob2ElytraUntil.remove(id); continue; }
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;

            // точка за спиной: от локации по направлению взгляда назад
            Location loc = p.getLocation();
            Vector back = p.getLocation().getDirection().normalize().multiply(-0.4);
            // A point 1.2 blocks up and 0.4 back along the view direction, its vertical part
            // included.
            Location spine = loc.clone().add(0, 1.2, 0).add(back);

            // небольшой столб YEL-частиц за спиной
            spine.getWorld().spawnParticle(Particle.DUST, spine,
                    6, 0.15, 0.15, 0.15, 0.0, YEL);
        }
    }

    @EventHandler
    public void onMob2ElytraClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!mob2ElytraUntil.containsKey(p.getUniqueId())) return;

        // запрещаем к любым действиям со слотом брони (6 = chest slot)
        if (e.getSlotType() == InventoryType.SlotType.ARMOR || e.getRawSlot() == 6 || e.getRawSlot() == 38) {
            ItemStack cur = e.getCurrentItem();
            ItemStack cursor = e.getCursor();
            if (isMob2Elytra(cur) || isMob2Elytra(cursor)) {
                e.setCancelled(true);
                p.updateInventory();
            }
        }
    }

    @EventHandler
    public void onMob2ElytraDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!mob2ElytraUntil.containsKey(p.getUniqueId())) return;
        for (int raw : e.getRawSlots()) {
            if (raw == 6 || raw == 38) { // chest slot
                ItemStack cursor = e.getOldCursor();
                if (isMob2Elytra(cursor)) {
                    e.setCancelled(true);
                    p.updateInventory();
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onMob2ElytraDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (!mob2ElytraUntil.containsKey(p.getUniqueId())) return;
        if (isMob2Elytra(e.getItemDrop().getItemStack())) {
            e.setCancelled(true);
            p.updateInventory();
        }
    }

    @EventHandler
    public void onMobilibounceFlight(PlayerToggleFlightEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        if (!mobilibounceUntil.containsKey(id)) return;

        // Проверка: есть ли блокировка
        if (mobilibounceLocked.contains(id)) {
            e.setCancelled(true);
            p.sendMessage(ChatColor.RED + "Ты вне зоны полёта!");
            return;
        }

        // Разрешаем полёт
        e.setCancelled(true);
        p.setFlying(true);
    }

    /**
     * A vertical slab 1.2 blocks thick with a horizontal normal; ticks counts game ticks down in
     * steps of 2 in tickWalls.
     */
    private static class ActiveWall {
        final Location center; // центр стены (на линии прямо перед игроком)
        final Vector normal;   // нормаль стены (лицо стены)
        final double halfWidth, halfHeight; // полуразмеры
        int ticks;
        /**
         * Создаёт активную стену так, чтобы её плоскость была перпендикулярна направлению взгляда (dir).
         * width/height — полные размеры в блоках.
         */
        static ActiveWall createFacing(Player owner, Location center, Vector dir, double width, double height, int ticks) {
            // A null direction, or one straight up or down, falls back to +Z.
            Vector n = dir == null ? new Vector(0, 0, 1) : dir.clone();
            n.setY(0); // стена вертикальная — убираем вертикальную составляющую взгляда
            if (n.lengthSquared() < 1e-9) n = new Vector(0,0,1);
            n.normalize();
            return new ActiveWall(center, n, width / 2.0, height / 2.0, ticks);
        }
        ActiveWall(Location c, Vector n, double hw, double hh, int t) {
            this.center=c; this.normal=n; this.halfWidth=hw; this.halfHeight=hh; this.ticks=t;
        }
        /**
         * Projects the offset onto the wall's right axis, world Y and the normal; a 4 by 2.5 wall
         * contains a point 1.9 to the side, 1.0 up and 0.5 in front, but not one 0.7 in front.
         */
        boolean contains(Vector point) {
            Vector rel = point.clone().subtract(center.toVector());
            // локальные оси
            Vector right = normal.clone().crossProduct(new Vector(0,1,0)).normalize();
            double x = rel.dot(right);
            double z = rel.dot(normal);
            double y = rel.getY();
            return Math.abs(x)<=halfWidth && Math.abs(y)<=halfHeight && Math.abs(z)<=0.6;
        }
        /**
         * Draws a grid spaced 0.4 sideways and 0.6 vertically on the wall plane only, roughly 11
         * columns by 5 rows for a 4 by 2.5 wall.
         */
        void pulseParticles(Particle.DustOptions col) {
            World w = center.getWorld();
            Vector right = normal.clone().crossProduct(new Vector(0,1,0)).normalize();
            for (double x=-halfWidth; x<=halfWidth; x+=0.4) {
                for (double y=-halfHeight; y<=halfHeight; y+=0.6) {
                    Vector off = right.clone().multiply(x).add(new Vector(0,y,0));
                    Location l = center.clone().add(off);
                    w.spawnParticle(Particle.DUST, l, 1, 0,0,0, 0.0, col, true);
                }
            }
        }
    }
}
