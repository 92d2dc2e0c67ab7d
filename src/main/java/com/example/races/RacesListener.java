/*
 * Applies each player race's rules on a Bukkit server: max health, potion effects, armor bans,
 * lava and water needs, a locked inventory row, and the JAGHOTANS timed kill trial. The
 * constructor starts two repeating tasks. A one-second loop drives the movement-based timers, the
 * race-choice reminders, the lava deadlines, the trial results and the enderman spawns. A
 * ten-second loop renews race potion effects, and the event handlers enforce the remaining rules
 * as things happen. Race, online time, kill counts and trial start are read from and written to
 * PlayerDataManager, while movement samples, lava progress, reminder flags and spawn schedules
 * live only in this object's UUID-keyed maps. applyPersistentEffects rebuilds max health and
 * effects from scratch, and it is what onJoin and the auto-assign path call once a race is known.
 */
package com.example.races;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Several handlers here listen to the same event type: two for InventoryClickEvent and three for
 * EntityDamageByEntityEvent, and onDamageFire also receives entity hits because
 * EntityDamageByEntityEvent extends EntityDamageEvent.
 */
public class RacesListener implements Listener {
    private final RacePlugin plugin;
    private final PlayerDataManager data;
    private final ObsidianArmor obsidianArmor;
    private final Songs songs;
    private final long NEED_MINUTES; // минут онлайна (в движении), нужных для испытания джаготанцев
    /**
     * Minutes left at or below which the one-time trial reminder is sent; read once at
     * construction, default 60.
     */
    private final long REMINDER_MINUTES;
    /**
     * Monster kills a JAGHOTANS player needs by the time the moving-time target is reached;
     * default 85, read once, so later config edits do not reach this final field.
     */
    private final int REQUIRED_KILLS;

    /**
     * FILINIAL players who were in water at the previous one-second check; it makes blindness and
     * darkness hit once per entry instead of every second.
     */
    private final java.util.Set<java.util.UUID> nowInWater = new java.util.HashSet<>();

    /**
     * Time of the last movement sample counted toward a JAGHOTANS online timer; tickOnline
     * refreshes it even while the player stands still, so idle time is never added.
     */
    private final java.util.Map<java.util.UUID, Long> lastOnlineTick = new java.util.HashMap<>();
    /**
     * Players already given the one-hour trial reminder for the current trial; cleared when a
     * trial ends or a new one starts.
     */
    private final java.util.Set<java.util.UUID> remindedHour = new java.util.HashSet<>();

    /**
     * Wall-clock ms of the next watcher spawn for each Ender Knight; a missing entry reads as 0,
     * so the first check spawns at once.
     */
    private final java.util.Map<java.util.UUID, Long> nextWatcherTime = new java.util.HashMap<>();
    /**
     * Next aggressive-enderman time for dragon-egg carriers; missing or 0 means nothing is
     * scheduled yet, and the entry is removed whenever the player stops qualifying.
     */
    private final java.util.Map<java.util.UUID, Long> nextEggAttackTime = new java.util.HashMap<>();
    private final java.util.Random rnd = new java.util.Random();

    private static final long NO_RACE_LIMIT_MS = 5 * 60 * 60 * 1000L; // 5 часов
    private static final long NO_RACE_REMIND_INTERVAL_MS = 10 * 60 * 1000L; // каждые 10 минут
    /**
     * When this object first saw each player without a race; elapsed time is wall-clock from here,
     * and nothing in this class removes the entry on quit, so time offline during the same server
     * run counts too.
     */
    private final java.util.Map<java.util.UUID, Long> noRaceStartTime = new java.util.HashMap<>();
    /**
     * Highest ten-minute reminder step already sent per player, so each step's messages go out
     * once; -1 stands for none sent yet.
     */
    private final java.util.Map<java.util.UUID, Integer> noRaceReminderStep = new java.util.HashMap<>();

    /**
     * HUMANs made Ender Knights by the 25 percent roll on auto-assignment; kept only in this set
     * and never written to data, and isEnderKnightCombined accepts either source.
     */
    private final java.util.Set<java.util.UUID> autoEnderKnights = new java.util.HashSet<>();

    // Заблокированный слот
    private final org.bukkit.inventory.ItemStack LOCKED_PANE;
    /**
     * Races whose row of inventory slots 9 to 17 is held full of locked panes; enforced on join,
     * every second, after pickups, on clicks, and after watcher spawns.
     */
    private final java.util.Set<Race> topRowLocked = java.util.EnumSet.of(Race.NETHERLANDER, Race.ARDONI);

    // Трекинг позиции (для движения) и контакта с лавой
    private final java.util.Map<java.util.UUID, org.bukkit.Location> lastPosition = new java.util.HashMap<>();
    /**
     * Last wall-clock time a MAGNORITE or NETHERLANDER stood in lava; the ten-second task slows a
     * MAGNORITE when this is missing or 80 s old or more.
     */
    private final java.util.Map<java.util.UUID, Long> lastLavaTime = new java.util.HashMap<>();

    // Нидерландцы и Магнориты: онлайн-накопитель для обязательного времени в лаве
    private final java.util.Map<java.util.UUID, Long> lavaNeedProgress = new java.util.HashMap<>(); // ms moving since last lava contact
    private final java.util.Map<java.util.UUID, Long> lastLavaTick = new java.util.HashMap<>(); // last time sample for lava progress
    private final java.util.Set<java.util.UUID> lavaWarned = new java.util.HashSet<>(); // reminded about needing lava soon

    // Константы таймингов для лавы
    private static final long MAGNORITE_SLOW_AFTER_MS = 80_000L; // если нет контакта > 80 сек — накладываем замедление
    private static final long LAVA_REQUIRE_INTERVAL_MS = 4L * 60L * 60L * 1000L; // 4 часа
    private static final long LAVA_REQUIRE_WARN_MS = 60L * 60L * 1000L; // за час предупреждение
    private static final long LAVA_GRACE_AFTER_MISS_MS = 5L * 60L * 1000L; // 5 минут сверх

    /**
     * Reads the trial settings once, builds the locked pane and starts both repeating tasks; each
     * construction schedules its own pair of tasks.
     */
    public RacesListener(RacePlugin plugin, PlayerDataManager data, Songs songs, ObsidianArmor armor){
        this.plugin = plugin;
        this.data = data;
        this.obsidianArmor = armor;
        this.songs = songs;
        // Config values come from getInt and widen to long; the default 9*60 means 540 minutes of
        // moving time per trial.
        this.NEED_MINUTES = plugin.getConfig().getInt("jaghotans.minecraft_week_minutes", 9*60);
        this.REMINDER_MINUTES = plugin.getConfig().getInt("jaghotans.reminder_minutes_left", 60);
        this.REQUIRED_KILLS = plugin.getConfig().getInt("jaghotans.kills_required", 85);

        LOCKED_PANE = new org.bukkit.inventory.ItemStack(org.bukkit.Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        {
            org.bukkit.inventory.meta.ItemMeta im = LOCKED_PANE.getItemMeta();
            // isLockedPane recognises the pane by exactly this red display name, so the two
            // strings must stay equal.
            im.setDisplayName(ChatColor.RED + "Заблокированный слот");
            // Curse of vanishing makes the pane disappear on death instead of dropping with the
            // player's items.
            im.addEnchant(org.bukkit.enchantments.Enchantment.VANISHING_CURSE, 1, true);
            LOCKED_PANE.setItemMeta(im);
        }

        long remindEvery = plugin.getConfig().getInt("first_choice.remind_seconds", 30);
        // Runs every 20 ticks (one second), first after one second; for each online player it
        // updates the movement timers first, so the lava and trial checks below already see this
        // second's progress.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            for (Player p : Bukkit.getOnlinePlayers()){
                tickOnline(p, now);

                UUID id = p.getUniqueId();
                Race r = data.getRace(id);
                if (r == null){
                    // The first sighting without a race stores now, and later calls return the
                    // stored start; first seen at t, then at t+25 min elapsed is 25 min.
                    long start = noRaceStartTime.computeIfAbsent(id, k -> now);
                    long elapsed = now - start;
                    if (elapsed < NO_RACE_LIMIT_MS){
                        // Step counts whole ten-minute intervals, so 25 minutes gives step 2;
                        // reminders go out at 0, 10, 20 and so on, 30 times within the 5 hours.
                        int step = (int)(elapsed / NO_RACE_REMIND_INTERVAL_MS);
                        int lastStep = noRaceReminderStep.getOrDefault(id, -1);
                        if (step > lastStep){
                            p.sendMessage(ChatColor.YELLOW + "Пожалуйста выберите расу, у вас есть возможность (1 раз) выбрать расу.");
                            p.sendMessage(ChatColor.YELLOW + "Чтобы получить описание всех рас пропишите: " + ChatColor.GOLD + "/race info");
                            p.sendMessage(ChatColor.YELLOW + "Команда выбора расы: " + ChatColor.GOLD + "/race choose <раса>");
                            noRaceReminderStep.put(id, step);
                        }

                        // In the last hour, once elapsed reaches 4 h, an action-bar prompt is
                        // repeated every second.
                        long leftMs = NO_RACE_LIMIT_MS - elapsed;
                        if (leftMs <= 3600_000L){
                            String msg = ChatColor.RED + "Пожалуйста выберите расу: /race choose";
                            p.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR,
                                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText(msg));
                        }
                    } else {
                        // After 5 hours the race becomes HUMAN; the 25 percent Ender Knight roll
                        // is recorded only in autoEnderKnights.
                        data.setRace(id, Race.HUMAN);
                        if (rnd.nextDouble() < 0.25){
                            autoEnderKnights.add(id);
                            p.sendMessage(ChatColor.DARK_PURPLE + "Вы слишком долго не выбирали расу. Вы стали Человеком — Эндер-Рыцарем.");
                        } else {
                            p.sendMessage(ChatColor.GREEN + "Вы слишком долго не выбирали расу. Вам автоматически назначена раса: Человек.");
                        }
                        // Reapplies max health and effects for the new race; the no-race timers
                        // are then cleared, so a later loss of race would start a fresh 5 hours.
                        applyPersistentEffects(p);
                        noRaceStartTime.remove(id);
                        noRaceReminderStep.remove(id);
                        // Sets the local race so the Ender Knight and top-row checks below already
                        // treat the player as HUMAN in this same second.
                        r = Race.HUMAN;
                    }
                } else {
                    // Having a race clears the no-race timers, so a later removal of the race
                    // starts the countdown over.
                    noRaceStartTime.remove(id);
                    noRaceReminderStep.remove(id);
                }

                if (r == Race.MAGNORITE){
                    // Магнорит: вред от воды и регенерация в лаве, отдельная шкала обязательной лавы
                    try {
                        // Water costs 5 health (2.5 hearts) every second and also removes any
                        // regeneration, including the one granted by lava.
                        if (p.isInWaterOrBubbleColumn()){
                            p.removePotionEffect(PotionEffectType.REGENERATION);
                            if (p.isValid() && !p.isDead()) p.damage(5.0);
                        }
                        // Only the block at the player's feet counts as lava; standing in it
                        // grants 60 ticks (3 s) of regeneration, renewed each second, and resets
                        // the four-hour lava allowance and its warning.
                        if (p.getLocation().getBlock().getType() == Material.LAVA){
                            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60, 0, true, false));
                            lastLavaTime.put(id, now); // считается и как "недавно в лаве"
                            lavaNeedProgress.put(id, 0L);
                            lavaWarned.remove(id);
                        }
                    } catch (Throwable ignored){}

                    // Магнорит не голодает
                    if (p.getFoodLevel() < 20) p.setFoodLevel(20);
                    // Food is topped up to 20 and saturation to 10 every second; onFood blocks any
                    // decrease in between.
                    if (p.getSaturation() < 10f) p.setSaturation(10f);
                }

                // Независимо от режима: если Нидерландец в лаве, фиксировать время лавы
                if (r == Race.NETHERLANDER){
                    // Same lava reset as for MAGNORITE, but without regeneration or water damage.
                    if (p.getLocation().getBlock().getType() == Material.LAVA){
                        lastLavaTime.put(id, now);
                        lavaNeedProgress.put(id, 0L);
                        lavaWarned.remove(id);
                    }
                }

                // Филиниалы контроль
                if (r == Race.FILINIAL) {
                    boolean inWaterNow = p.isInWaterOrBubbleColumn();
                    if (inWaterNow) {
                        // Slowness amplifier 2 (level III) for 40 ticks is renewed each second
                        // while in water, so it wears off about two seconds after leaving.
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 2, true, false));
                        // Entering water from dry land gives blindness for 240 ticks (12 s) and
                        // darkness for 440 ticks (22 s) once; staying in the water does not renew
                        // them.
                        if (!nowInWater.contains(p.getUniqueId())) {
                            nowInWater.add(p.getUniqueId());
                            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 240, 0, true, false));
                            p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 440, 0, true, false));
                        }
                    } else {
                        // Leaving water re-arms the one-time effects for the next entry.
                        nowInWater.remove(p.getUniqueId());
                    }
                }

                // JAGHOTANS прогресс
                if (r == Race.JAGHOTANS){
                    // Only moving time counts here, because tickOnline adds to onlineMillis solely
                    // on samples where the player moved.
                    long haveMin = data.getOnlineMillis(p.getUniqueId())/60000L;
                    // Example with the defaults: 500 minutes moved gives leftMin 40, which falls
                    // inside the 60-minute reminder window.
                    long leftMin = Math.max(0, NEED_MINUTES - haveMin);

                    // The reminder fires once per trial, and only while some time is still left.
                    if (leftMin <= REMINDER_MINUTES && leftMin > 0 && !remindedHour.contains(p.getUniqueId())){
                        int kills = data.getWeeklyKills(p.getUniqueId());
                        int leftKills = Math.max(0, REQUIRED_KILLS - kills);
                        p.sendMessage(ChatColor.GOLD + "[Джаготанец] " + ChatColor.YELLOW + "Осталось примерно час! Нужно убить ещё: " + leftKills + " моб(ов). Онлайн-таймер идёт только когда ты в игре и двигаешься.");
                        remindedHour.add(p.getUniqueId());
                    }

                    // The trial ends when moving time reaches NEED_MINUTES, and the weekly kill
                    // count then decides between reward and death.
                    if (leftMin <= 0){
                        int kills = data.getWeeklyKills(p.getUniqueId());
                        if (kills >= REQUIRED_KILLS){
                            // Награда
                            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                                    plugin.getConfig().getInt("jaghotans.reward_regen_seconds", 120)*20, 0, true, false));
                            // Rewards are regeneration for reward_regen_seconds*20 ticks (default
                            // 2400) and health boost amplifier 2 for
                            // reward_health_boost_seconds*20 ticks (default 48000, 40 minutes).
                            p.addPotionEffect(new PotionEffect(PotionEffectType.HEALTH_BOOST,
                                    plugin.getConfig().getInt("jaghotans.reward_health_boost_seconds", 2400)*20, 2, true, false));
                            p.sendMessage(ChatColor.GREEN + "[Джаготанец] Испытание завершено! Награды выданы.");
                        } else {
                            // Не хватило убийств / времени — обнуляем прогресс
                            p.sendMessage(ChatColor.RED + "[Джаготанец] Время вышло. Прогресс обнулён.");
                            // Falling short of the kill count kills the player outright.
                            p.setHealth(0.0);
                        }
                        // сброс прогресса
                        data.setOnlineMillis(p.getUniqueId(), 0);
                        // Both outcomes zero the moving timer, restart the trial clock at now and
                        // save at once, so the next trial begins immediately.
                        data.setProgressStart(p.getUniqueId(), now);
                        data.save();
                        remindedHour.remove(p.getUniqueId());
                    }
                }

                // Нидерландец/Магнорит: предупреждения за необходимость лавы, по прошедшему времени
                if (r == Race.MAGNORITE || r == Race.NETHERLANDER){
                    // Lava progress is the moving time since the last lava contact, built up by
                    // tickOnline.
                    long prog = lavaNeedProgress.getOrDefault(id, 0L);
                    long remaining = LAVA_REQUIRE_INTERVAL_MS - prog;
                    // The warning is sent once, when an hour or less of the 4-hour allowance
                    // remains.
                    if (remaining <= LAVA_REQUIRE_WARN_MS && remaining > 0 && !lavaWarned.contains(id)){
                        p.sendMessage(ChatColor.GOLD + "[Лава] " + ChatColor.YELLOW + "Тебе нужно срочно окунуться в лаву в течение часа, иначе ты начнёшь умирать!");
                        lavaWarned.add(id);
                    }
                    // Past the deadline the player takes 1 damage every second and sees an
                    // action-bar message.
                    if (remaining <= 0){
                        long overdue = -remaining;
                        if (p.isValid() && !p.isDead()){
                            p.damage(1.0);
                            String msg = ChatColor.RED + "Я умираю! Мне нужна лава....";
                            p.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR,
                                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText(msg));
                        }
                        // Example: progress of 4 h 5 min gives remaining of -5 min, so overdue is
                        // 300000 ms, equal to the grace, and the player dies with the lava state
                        // reset; progress grows only with movement, so a player standing still
                        // while overdue keeps taking damage without reaching this point.
                        if (overdue >= LAVA_GRACE_AFTER_MISS_MS){
                            p.sendMessage(ChatColor.DARK_RED + "Ты слишком долго обходился без лавы. Твоя сущность не выдержала.");
                            p.setHealth(0.0);
                            lavaNeedProgress.put(id, 0L);
                            lavaWarned.remove(id);
                            lastLavaTime.remove(id);
                        }
                    }
                }

                // Эндер-Рыцарь: призыв эндерменов-наблюдателей иногда
                if (r == Race.HUMAN && isEnderKnightCombined(p.getUniqueId())){
                    // A missing time reads as 0, so a new Ender Knight gets watchers on the first
                    // check.
                    long next = nextWatcherTime.getOrDefault(p.getUniqueId(), 0L);
                    if (now >= next){
                        // One to five endermen, placed about 20 blocks away.
                        spawnWatchingEndermen(p, 1 + rnd.nextInt(5), 20);
                        // 3600 + nextInt(14400) seconds gives 3600 to 17999 s, one hour up to just
                        // under five.
                        long delayMs = (3600 + rnd.nextInt(14400)) * 1000L; // от 1 до 5 часов
                        nextWatcherTime.put(p.getUniqueId(), now + delayMs);
                    }
                }

                // Эндер-эффект при наличии драконьего яйца в инвентаре + периодическая агрессия эндерменов (10–60 мин)
                if (!isEnderKnightCombined(p.getUniqueId()) && hasDragonEgg(p)){
                    long next = nextEggAttackTime.getOrDefault(p.getUniqueId(), 0L);
                    // The first sighting only schedules, so the first raid comes 600 to 3599 s (10
                    // to about 60 minutes) after the egg is noticed.
                    if (next == 0L){
                        long delaySeconds = 600 + rnd.nextInt(30 * 100);
                        long delay = delaySeconds * 1000L;
                        nextEggAttackTime.put(p.getUniqueId(), now + delay);
                    } else if (now >= next){
                        // One to seven endermen that target the player straight away.
                        spawnAggressiveEndermen(p, 1 + rnd.nextInt(7));
                        long delaySeconds = 600 + rnd.nextInt(30 * 100);
                        long delay = delaySeconds * 1000L;
                        nextEggAttackTime.put(p.getUniqueId(), now + delay);
                    }
                } else {
                    // Losing the egg or becoming an Ender Knight clears the schedule, so a later
                    // egg starts a fresh delay.
                    nextEggAttackTime.remove(p.getUniqueId());
                }

                // Строка инвентаря  — удерживаем заблокировано для расы
                if (r != null && topRowLocked.contains(r)){
                    // Refilled every second, so a lost pane or an item slipped into the row is
                    // corrected within a second.
                    fillTopRowLocked(p.getInventory());
                }
            }
        }, 20L, 1*20L);

        // Период обновления статус-эффектов рас (раз в 10 секунд)
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Every 200 ticks (10 s), starting immediately; each effect lasts 300 ticks (15 s), so
            // renewals overlap by 5 s and the effects do not lapse while the race holds.
            for (Player p : Bukkit.getOnlinePlayers()){
                Race r = data.getRace(p.getUniqueId());
                if (r == null) continue;
                switch (r){
                    case JAGHOTANS -> {
                        // Diamond wins over iron: any diamond piece brings slowness and weakness
                        // even if iron is also worn, iron alone leaves no effect either way, and
                        // wearing neither grants speed and strength.
                        boolean diamond = isWearingDiamondArmor(p);
                        boolean iron = isWearingIronArmor(p);
                        if (diamond){
                            p.removePotionEffect(PotionEffectType.SPEED);
                            p.removePotionEffect(PotionEffectType.STRENGTH);
                            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 300, 0, true, false));
                            p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 300, 0, true, false));
                        } else if (iron){
                            // нейтрально: снимаем штрафы
                            p.removePotionEffect(PotionEffectType.SLOWNESS);
                            p.removePotionEffect(PotionEffectType.WEAKNESS);
                            // и гарантированно снимаем бонусы скорости/силы
                            p.removePotionEffect(PotionEffectType.SPEED);
                            p.removePotionEffect(PotionEffectType.STRENGTH);
                        } else {
                            p.removePotionEffect(PotionEffectType.SLOWNESS);
                            p.removePotionEffect(PotionEffectType.WEAKNESS);
                            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 0, true, false));
                            p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 300, 0, true, false));
                        }
                    }
                    case ARDONI -> {
                    }
                    case MAGNORITE -> {
                        // Fire resistance and resistance amplifier 1 (level II) are renewed on
                        // every run.
                        p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 300, 0, true, false));
                        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 300, 1, true, false));
                        long now = System.currentTimeMillis();
                        Long last = lastLavaTime.get(p.getUniqueId());
                        // Slowness applies when lava was never touched or was last touched 80 s
                        // ago or more, and is removed otherwise; lava 90 s ago gives 15 s of
                        // slowness.
                        if (last == null || now - last >= MAGNORITE_SLOW_AFTER_MS) {
                            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 300, 0, true, false));
                        } else {
                            p.removePotionEffect(PotionEffectType.SLOWNESS);
                        }
                    }
                    case NETHERLANDER -> p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 300, 0, true, false));
                    case FILINIAL -> {
                        // Jump boost amplifier 1 (level II) together with night vision.
                        p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 300, 1, true, false));
                        p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 300, 0, true, false));
                    }
                }
            }
        }, 0L, 10 * 20L);
    }

    /**
     * Player-inventory slots 9 to 17 are the main-storage row directly above the hotbar. Anything
     * else in them is moved to free slots by a pane, or dropped when there is no room.
     */
    private void fillTopRowLocked(org.bukkit.inventory.Inventory inv){
        // Items found in the row are collected first, then every slot that is not a locked pane,
        // empty ones included, gets a fresh clone.
        java.util.List<org.bukkit.inventory.ItemStack> displaced = new java.util.ArrayList<>();
        for (int i=9;i<=17;i++){
            org.bukkit.inventory.ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType() == org.bukkit.Material.AIR || !isLockedPane(cur)){
                if (cur != null && cur.getType() != org.bukkit.Material.AIR) displaced.add(cur);
                inv.setItem(i, LOCKED_PANE.clone());
            }
        }
        // addItem runs after the row is full of panes, so displaced items can only go to other
        // free slots; whatever does not fit is returned in the map and dropped at the inventory's
        // location.
        inv.addItem(displaced.toArray(new org.bukkit.inventory.ItemStack[0])).values()
                .forEach(rest -> inv.getLocation().getWorld().dropItemNaturally(inv.getLocation(), rest));
    }

    private boolean isLockedPane(org.bukkit.inventory.ItemStack it){
        // Matches by material and display name only; amount and enchantments are not checked, so
        // any light-gray pane carrying this name passes.
        return it != null && it.getType() == org.bukkit.Material.LIGHT_GRAY_STAINED_GLASS_PANE
             && it.hasItemMeta()
             && (org.bukkit.ChatColor.RED + "Заблокированный слот").equals(it.getItemMeta().getDisplayName());
    }

    // Онлайн-контроль только для JAGHOTANS (по движению). Ведём также таймер обязательной лавы.
    private void tickOnline(Player p, long now){
        java.util.UUID id = p.getUniqueId();
        Race r = data.getRace(id);
        // Other races keep no samples, so switching to a tracked race starts with a zero delta.
        if (r != Race.JAGHOTANS && r != Race.MAGNORITE && r != Race.NETHERLANDER){
            lastOnlineTick.remove(id);
            lastLavaTick.remove(id);
            lastPosition.remove(id);
            return;
        }
        org.bukkit.Location current = p.getLocation();
        org.bukkit.Location prev = lastPosition.get(id);
        // Stored on every call, so movement is always measured against the previous second's
        // sample.
        lastPosition.put(id, current.clone());
        boolean moving = false;
        // Moving means more than 0.1 blocks since the previous sample (squared distance over
        // 0.01); the first sample and a change of world both count as standing still.
        if (prev != null && prev.getWorld() == current.getWorld()){
            moving = prev.distanceSquared(current) > 0.01;
        }
        // Standing still advances both stamps, so once the player moves again only the last second
        // is added; idle for 5 minutes and then moving gives a delta of about 1000 ms, not 300000.
        if (!moving){
            // всё равно двигаем tick, чтобы не накопить большой delta при возвращении движения
            lastOnlineTick.put(id, now);
            lastLavaTick.put(id, now);
            return;
        }

        // Таймер для джагонутов (онлайн)
        if (r == Race.JAGHOTANS){
            // A missing stamp defaults to now, giving a delta of 0 on the first counted sample.
            long last = lastOnlineTick.getOrDefault(id, now);
            long delta = now - last;
            lastOnlineTick.put(id, now);
            long cur = data.getOnlineMillis(id);
            // Written to PlayerDataManager each second; within this class data.save is called only
            // when a trial ends or starts.
            data.setOnlineMillis(id, cur + delta);
        } else {
            // Не для Джагонутов — не ведём онлайн-таймер
            lastOnlineTick.remove(id);
        }

        // Таймер обязательной лавы для Магнорита/Нидерландца
        if (r == Race.MAGNORITE || r == Race.NETHERLANDER){
            // Same delta scheme for the lava allowance; lavaNeedProgress only grows here and is
            // zeroed on lava contact or by the death at the end of the grace period.
            long last = lastLavaTick.getOrDefault(id, now);
            long delta = now - last;
            lastLavaTick.put(id, now);
            long cur = lavaNeedProgress.getOrDefault(id, 0L);
            lavaNeedProgress.put(id, cur + delta);
        } else {
            lastLavaTick.remove(id);
        }
    }

    private boolean hasRace(Player p){ return data.getRace(p.getUniqueId()) != null; }
    private boolean hasDragonEgg(Player p){
        // Walks every slot the inventory iterator yields and stops at the first dragon egg.
        for (ItemStack it : p.getInventory()) if (it != null && it.getType()== Material.DRAGON_EGG) return true;
        return false;
    }
    private boolean isEnderKnightCombined(java.util.UUID id){
        // An Ender Knight either by the stored flag or by the auto-assignment roll.
        return data.isEnderKnight(id) || autoEnderKnights.contains(id);
    }

    // Спавн наблюдающих эндерменов по окружности вокруг игрока
    private void spawnWatchingEndermen(Player p, int count, double radius){
        org.bukkit.Location base = p.getLocation();
        org.bukkit.World w = base.getWorld();
        for (int i=0;i<count;i++){
            // Random angle with distance radius ±1, so for radius 20 each enderman lands 19 to 21
            // blocks away horizontally.
            double ang = rnd.nextDouble() * Math.PI * 2;
            double dist = radius + (rnd.nextDouble()*2 - 1);
            org.bukkit.Location loc = base.clone().add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
            // Y is one above the highest block in that column, so endermen appear on the surface
            // even when the player is underground.
            loc.setY(w.getHighestBlockYAt(loc) + 1);
            org.bukkit.entity.Entity e = w.spawnEntity(loc, org.bukkit.entity.EntityType.ENDERMAN);
            // Non-persistent, so they can despawn like ordinary mobs.
            e.setPersistent(false);
        }
        // обновляем рамку слотов, если нужно
        if (topRowLocked.contains(data.getRace(p.getUniqueId()))) fillTopRowLocked(p.getInventory());
    }

    // Спавн атакующих эндерменов рядом с игроком (для эффекта при наличии яйца)
    private void spawnAggressiveEndermen(Player target, int count){
        org.bukkit.Location base = target.getLocation();
        org.bukkit.World w = base.getWorld();
        for (int i=0;i<count;i++){
            // 8 + nextInt(8) gives a distance of 8 to 15 blocks.
            double dist = 8 + rnd.nextInt(8);
            double ang = rnd.nextDouble() * Math.PI * 2;
            org.bukkit.Location loc = base.clone().add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
            loc.setY(w.getHighestBlockYAt(loc) + 1);
            // The cast is needed for setTarget; targeting makes the endermen attack at once rather
            // than staying neutral until stared at.
            org.bukkit.entity.Enderman e = (org.bukkit.entity.Enderman) w.spawnEntity(loc, org.bukkit.entity.EntityType.ENDERMAN);
            e.setTarget(target); // сразу провоцируем
        }
    }

    /**
     * Reapplies race max health and effects on every join; clearPersistent removes the managed
     * effects, including trial rewards, and the ten-second task restores the race effects on its
     * next run.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e){
        Player p = e.getPlayer();
        // Runs on every join; a JAGHOTANS trial already under way goes on.
        applyPersistentEffects(p);
        // Players without a race also get repeated reminders from the one-second task.
        if (!hasRace(p)){
            p.sendMessage(ChatColor.AQUA + "Добро пожаловать! У вас есть возможность один раз выбрать расу.");
            p.sendMessage(ChatColor.YELLOW + "Описание всех рас: " + ChatColor.GOLD + "/race info");
            p.sendMessage(ChatColor.YELLOW + "Команда выбора расы: " + ChatColor.GOLD + "/race choose <РАСА>");
        }
        Race r = data.getRace(p.getUniqueId());
        if (r != null && topRowLocked.contains(r)) fillTopRowLocked(p.getInventory());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e){
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e){
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent e){
    }

    // Логика взаимодействия (ПКМ)
    @EventHandler
    public void onInteract(PlayerInteractEvent e){
        Player p = e.getPlayer();
        // запрет экипировки запрещённой брони даже без открытия инвентаря (напр., правый клик по экипировке)
        org.bukkit.inventory.ItemStack it = e.getItem();
        // Right-clicking with a piece in hand would equip it directly, so it goes through the same
        // rule, with null passed because there is no inventory click.
        if (it != null && isArmorPiece(it) && isEquipForbiddenFor(p, it, null, true)){
            e.setCancelled(true);
            tellArmorMsg(p);
            return;
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e){
    }

    // Восстанавливаем заблокированную полосу после подбора предмета
    @EventHandler
    public void onPickup(EntityPickupItemEvent e){
        if (e.getEntity() instanceof Player p){
            Race r = data.getRace(p.getUniqueId());
            if (r != null && topRowLocked.contains(r)){
                // Deferred one tick so the fill runs after the pickup has finished changing the
                // inventory.
                Bukkit.getScheduler().runTask(plugin, () -> fillTopRowLocked(p.getInventory()));
            }
        }
    }

    // Запрет перемещать в инвентаре (включая броню), SHIFT-клики, быстрые смены
    @EventHandler
    public void onAnyInventoryClick(InventoryClickEvent e){
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Race r = data.getRace(p.getUniqueId());

        // Защита слотов брони: любой попытке надеть запрещённую броню препятствуем
        org.bukkit.inventory.ItemStack cursor = e.getCursor();
        org.bukkit.inventory.ItemStack current = e.getCurrentItem();
        // Raw slots 5 to 8 are helmet to boots in the player's own inventory view, whose type is
        // CRAFTING; SlotType.ARMOR covers the slot where Bukkit tags it that way.
        boolean isArmorSlot = (e.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.ARMOR) || (e.getRawSlot() >= 5 && e.getRawSlot() <= 8 && e.getView().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING);
        // The cursor item is the one that would be placed into the slot.
        boolean isForbiddenForRaceEquip = isEquipForbiddenFor(p, cursor, e, true);
        boolean isForbiddenForRaceCurrent = isEquipForbiddenFor(p, current, e, false);
        if (isArmorSlot && (isForbiddenForRaceEquip || isForbiddenForRaceCurrent)){
            e.setCancelled(true);
            tellArmorMsg(p);
            // A cancelled click can leave the client showing the attempted move, so
            // updateInventory one tick later resends the real contents.
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> p.updateInventory());
            return;
        }
        // Obsidian armor goes on Ender Knights only, whatever the race; a shift-click in his own inventory view puts the clicked piece on.
        boolean shiftClick = (e.getClick() == org.bukkit.event.inventory.ClickType.SHIFT_LEFT || e.getClick() == org.bukkit.event.inventory.ClickType.SHIFT_RIGHT) && e.getView().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING;
        if (isArmorSlot || shiftClick) obsidianArmor.handleArmorClick(e, p, isEnderKnightCombined(p.getUniqueId()));

        // Shift-клик в инвентаре (вставка в слоты брони); из слота брони он снимает
        if (shiftClick && !isArmorSlot){
            // A shift-click from storage sends the piece straight to its armor slot, so the
            // clicked item itself is tested as being equipped.
            if (current != null && isArmorPiece(current) && isEquipForbiddenFor(p, current, e, true)){
                e.setCancelled(true);
                tellArmorMsg(p);
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> p.updateInventory());
                return;
            }
        }
        // Кнопочные свапы (hotbar -> armor)
        if (e.getClick() == org.bukkit.event.inventory.ClickType.NUMBER_KEY && isArmorSlot){
            // A number key pressed over an armor slot swaps in the hotbar item at that index, so
            // that item is the one being equipped.
            org.bukkit.inventory.ItemStack hot = p.getInventory().getItem(e.getHotbarButton());
            if (hot != null && isEquipForbiddenFor(p, hot, e, true)){
                e.setCancelled(true);
                tellArmorMsg(p);
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> p.updateInventory());
                return;
            }
        }

        // The armor checks above run for every player, but the row lock needs a race.
        if (r == null) return;

        // Если раса заблокировала первую полосу инвентаря — запрещаем любые действия внутри игрока с этой полосой
        if (topRowLocked.contains(r)){
            org.bukkit.inventory.Inventory clicked = e.getClickedInventory();
            // Only clicks inside the player's own inventory count, and there getSlot indexes 9 to
            // 17 as the locked row.
            if (clicked != null && clicked.equals(p.getInventory())){
                int slot = e.getSlot();
                if (slot >= 9 && slot <= 17){
                    e.setCancelled(true);
                    // Refilled next tick so the row is restored even if the client moved something
                    // on screen.
                    org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> fillTopRowLocked(p.getInventory()));
                    p.sendMessage(ChatColor.RED + "Эта полоса инвентаря заблокирована для твоей расы.");
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent e){
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Проверяем слоты, в которые пытаются положить предмет
        for (int raw : e.getRawSlots()){
            // 5-8 — слоты брони в Bukkit для PlayerInventory
            if (raw >= 5 && raw <= 8 && e.getView().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING){
                // getOldCursor is the stack being spread by the drag; one forbidden armor slot
                // among the targets cancels the whole drag.
                org.bukkit.inventory.ItemStack moving = e.getOldCursor();
                if (isEquipForbiddenFor(p, moving, null, true)){
                    e.setCancelled(true);
                    tellArmorMsg(p);
                    org.bukkit.Bukkit.getScheduler().runTask(plugin, p::updateInventory);
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onDispenserArmor(org.bukkit.event.block.BlockDispenseArmorEvent e){
        // A dispenser can put armor directly onto a player in front of it, so the same rule
        // applies.
        if (!(e.getTargetEntity() instanceof Player p)) return;
        org.bukkit.inventory.ItemStack item = e.getItem();
        if (isEquipForbiddenFor(p, item, null, true)){
            e.setCancelled(true);
            tellArmorMsg(p);
        }
    }

    /**
     * Only the four races that isEquipForbiddenFor can refuse get a message; other races are never
     * refused there.
     */
    private void tellArmorMsg(Player p){
        Race r = data.getRace(p.getUniqueId());
        if (r == Race.ARDONI || r == Race.MAGNORITE){
            p.sendMessage(ChatColor.RED + "Твоя раса не может носить броню.");
        } else if (r == Race.NETHERLANDER){
            p.sendMessage(ChatColor.RED + "Нидерландцы не могут носить золотую броню.");
        } else if (r == Race.JAGHOTANS){
            p.sendMessage(ChatColor.RED + "Джаготанцы могут носить броню не лучше алмазной (без незерита и обсидиана).");
        }
    }

    @EventHandler
    public void onPvP(EntityDamageByEntityEvent e){
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e){
    }

    /**
     * Resets the cap to 20 and removes the twelve managed effects, then sets the race's cap and
     * restores the earlier health up to it; an ARDONI at 50 health drops to 20 on the reset, the
     * cap returns to 60, and health goes back to 50.
     */
    public void applyPersistentEffects(Player p){
        Race r = data.getRace(p.getUniqueId());
        // Read before clearPersistent, which can lower health to 20.
        double health = p.getHealth();
        clearPersistent(p);
        if (r == null) return;
        switch (r){
            // Health is counted in half-hearts, so 60 is 30 hearts.
            case ARDONI -> setMaxHealth(p, 60.0);
            case JAGHOTANS -> {
                setMaxHealth(p, 34.0);
                // Старт прогресса с текущего момента, если испытание ещё не идёт (choose обнуляет
                // старт); вход в игру его не сбрасывает
                if (data.getProgressStart(p.getUniqueId()) == 0) {
                    data.setProgressStart(p.getUniqueId(), System.currentTimeMillis());
                    // Онлайн-таймер обнуляется; дальше его ведёт tickOnline по движению
                    data.setOnlineMillis(p.getUniqueId(), 0);
                    data.save();
                    remindedHour.remove(p.getUniqueId());
                }
            }
            case MAGNORITE -> {
                setMaxHealth(p, 10.0); // 5 сердец
                if (p.getFoodLevel() < 20) p.setFoodLevel(20);
                if (p.getSaturation() < 10) p.setSaturation(10f);
            }
            case NETHERLANDER -> setMaxHealth(p, 30.0);
            case FILINIAL -> setMaxHealth(p, 18.0);
        }
        // Health cut to 20 by clearPersistent comes back, up to the race's maximum.
        if (p.getHealth() < health) p.setHealth(Math.min(health, p.getAttribute(Attribute.MAX_HEALTH).getValue()));
        // Obsidian is stripped by the armor helper when this player may not wear it.
        obsidianArmor.stripIfNotAllowed(p);
        // Первую полосу инвентаря заполняем заблокированными панелями (для NETHERLANDER/ARDONI)
        if (r != null && topRowLocked.contains(r)) fillTopRowLocked(p.getInventory());
    }

    /**
     * After the cap is changed, current health above it is cut down to it, because Bukkit's
     * setHealth rejects values above the maximum; a player with no max-health attribute is left
     * untouched.
     */
    private void setMaxHealth(Player p, double value){
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        if (max != null){
            max.setBaseValue(value);
            if (p.getHealth() > value) p.setHealth(value);
        }
    }

    /**
     * These effects are removed whatever their source, so potions of these types that the player
     * drank go as well.
     */
    private void clearPersistent(Player p){
        setMaxHealth(p, 20.0);
        for (PotionEffectType t : new PotionEffectType[]{
                PotionEffectType.RESISTANCE, PotionEffectType.REGENERATION, PotionEffectType.SPEED,
                PotionEffectType.FIRE_RESISTANCE, PotionEffectType.NIGHT_VISION, PotionEffectType.SLOWNESS,
                PotionEffectType.BLINDNESS, PotionEffectType.DARKNESS, PotionEffectType.HEALTH_BOOST,
                PotionEffectType.JUMP_BOOST, PotionEffectType.STRENGTH, PotionEffectType.WEAKNESS
        }){
            p.removePotionEffect(t);
        }
    }

    /**
     * Counts only kills of Monster entities credited to a JAGHOTANS player; animals and kills with
     * no player credit are ignored.
     */
    @EventHandler
    public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent e){
        org.bukkit.entity.Player killer = e.getEntity().getKiller();
        if (killer == null) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.Monster)) return;
        if (data.getRace(killer.getUniqueId()) != Race.JAGHOTANS) return;
        data.addWeeklyKill(killer.getUniqueId());
        int kills = data.getWeeklyKills(killer.getUniqueId());
        killer.sendMessage(ChatColor.GOLD + "[Джаготанец] Прогресс убийств: " + kills + "/" + REQUIRED_KILLS);
    }

    /**
     * Blocks any drop in food for a MAGNORITE and forces 20 food and 10 saturation on every
     * change, up or down.
     */
    @EventHandler
    public void onFood(org.bukkit.event.entity.FoodLevelChangeEvent e){
        if (!(e.getEntity() instanceof Player p)) return;
        if (data.getRace(p.getUniqueId()) == Race.MAGNORITE){
            if (e.getFoodLevel() < p.getFoodLevel()) e.setCancelled(true);
            p.setFoodLevel(20);
            p.setSaturation(10f);
        }
    }

    /**
     * Three independent rules on the same hit: MAGNORITE bare-hand damage, Ender Knight defence by
     * endermen, and NETHERLANDER defence by wither skeletons.
     */
    @EventHandler
    public void onHit(EntityDamageByEntityEvent e){
        if (e.getDamager() instanceof Player p && data.getRace(p.getUniqueId()) == Race.MAGNORITE){
            ItemStack hand = p.getInventory().getItemInMainHand();
            if (hand == null || hand.getType() == Material.AIR){
                // A bare-hand hit deals a flat 8 damage (4 hearts), replacing whatever the game
                // computed.
                e.setDamage(8.0);
            }
        }

        // Эндер-Рыцарь: при ударе по Эндер-Рыцарю ближайшие эндермены атакуют напавшего
        if (e.getEntity() instanceof Player victimEK && isEnderKnightCombined(victimEK.getUniqueId())){
            // Игнорируем урон от других Эндер-Рыцарей
            org.bukkit.entity.Entity rawDamager = e.getDamager();
            // Hits from another Ender Knight provoke nothing.
            if (rawDamager instanceof org.bukkit.entity.Player dp && isEnderKnightCombined(dp.getUniqueId())){
                // полностью игнорим
            } else {
                // Иначе всех эндерменов рядом провоцируем к нападающему
                org.bukkit.Location c = victimEK.getLocation();
                // Half-sizes of 16 make a 32-block cube around the victim; a projectile damager is
                // not a LivingEntity, so arrows set no target.
                for (org.bukkit.entity.Entity ent : c.getWorld().getNearbyEntities(c, 16, 16, 16)){
                    if (ent.getType() == org.bukkit.entity.EntityType.ENDERMAN && ent instanceof org.bukkit.entity.Monster m){
                        if (rawDamager instanceof org.bukkit.entity.LivingEntity le) m.setTarget(le);
                    }
                }
            }
        }

        // Нидерландец: при ударе по нему ближайшие скелеты-иссушители атакуют напавшего
        if (e.getEntity() instanceof Player victim && data.getRace(victim.getUniqueId()) == Race.NETHERLANDER){
            org.bukkit.entity.Entity damagerRaw = e.getDamager();
            org.bukkit.entity.Player damagerPlayer = (damagerRaw instanceof org.bukkit.entity.Player dp) ? dp : null;
            // Игнорируем удары от любого Нидерландца
            if (damagerPlayer != null && data.getRace(damagerPlayer.getUniqueId()) == Race.NETHERLANDER){
                // полностью игнорируем
            } else {
                // Провоцируем ближайших скелетов-иссушителей на нападающего
                org.bukkit.Location c = victim.getLocation();
                // Half-sizes of 12 make a 24-block cube around the victim.
                for (org.bukkit.entity.Entity ent : c.getWorld().getNearbyEntities(c, 12, 12, 12)){
                    if (ent.getType() == org.bukkit.entity.EntityType.WITHER_SKELETON && ent instanceof org.bukkit.entity.Monster m){
                        if (damagerRaw instanceof org.bukkit.entity.LivingEntity le){
                            // не наводим на других Нидерландцев
                            if (!(le instanceof org.bukkit.entity.Player pl) || data.getRace(pl.getUniqueId()) != Race.NETHERLANDER){
                                m.setTarget(le);
                            }
                        }
                    }
                }
            }
        }
    }

    // Для Магнорита: ослабляем отбрасывание при ударе
    @EventHandler
    public void onDamageKnockback(EntityDamageByEntityEvent e){
        // Waits one tick so the game has applied the knockback, then keeps 60 percent of the
        // velocity; (0.4, 0.36, 0) becomes (0.24, 0.216, 0).
        if (e.getEntity() instanceof Player pm && data.getRace(pm.getUniqueId()) == Race.MAGNORITE){
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                org.bukkit.util.Vector v = pm.getVelocity();
                v.multiply(0.6); // уменьшаем инерцию после удара
                pm.setVelocity(v);
            }, 1L);
        }
    }

    // Нидерландец: пиглины нацеливаются на него, скелеты-иссушители — нет
    @EventHandler
    public void onTarget(org.bukkit.event.entity.EntityTargetEvent e){
        if (!(e.getTarget() instanceof Player p)) return;
        Race r = data.getRace(p.getUniqueId());
        if (r != Race.NETHERLANDER) return;
        org.bukkit.entity.EntityType type = e.getEntityType();
        // The name test matches every entity type containing PIGLIN, zombified piglins included;
        // setCancelled(false) undoes a cancel made by an earlier handler.
        if (type.name().contains("PIGLIN")){
            e.setCancelled(false);
            e.setTarget(p);
        }
        // Wither skeletons never choose a NETHERLANDER on their own, while onHit can still turn
        // them on his attackers.
        if (type == org.bukkit.entity.EntityType.WITHER_SKELETON){
            e.setCancelled(true);
        }
    }

    // Магнорит: запрет садиться в транспорт
    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent e){
        if (!(e.getEntered() instanceof Player p)) return;
        if (data.getRace(p.getUniqueId()) == Race.MAGNORITE){
            e.setCancelled(true);
            p.sendMessage(ChatColor.RED + "Магнориты не могут использовать транспорт.");
        }
    }

    // Магнорит и Нидерландец не получают урона от огня/лавы; Филиниал — от падения
    @EventHandler
    public void onDamageFire(EntityDamageEvent e){
        if (!(e.getEntity() instanceof Player p)) return;
        Race r = data.getRace(p.getUniqueId());
        if (r == null) return;
        // Entity hits also reach this handler, but only these three causes and FALL are acted on.
        if (e.getCause() == EntityDamageEvent.DamageCause.LAVA ||
                e.getCause() == EntityDamageEvent.DamageCause.FIRE ||
                e.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK){
            if (r == Race.MAGNORITE || r == Race.NETHERLANDER){
                e.setCancelled(true);
                if (r == Race.MAGNORITE){
                    // Fire and lava heal a MAGNORITE: each cancelled hit renews 3 s of
                    // regeneration.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60, 0, true, false));
                }
            }
        }
        // Филиниал не получает урона от падения
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL && r == Race.FILINIAL){
            e.setCancelled(true);
        }
    }

    /**
     * Applies the same armor-slot rule as onAnyInventoryClick; both listen to InventoryClickEvent,
     * and this one runs after it and only when it refused nothing.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onArmorEquip(InventoryClickEvent e){
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Race r = data.getRace(p.getUniqueId());
        // Players without a race are not checked here.
        if (r == null) return;
        org.bukkit.inventory.ItemStack cursor = e.getCursor();
        org.bukkit.inventory.ItemStack current = e.getCurrentItem();
        boolean isArmorSlot = (e.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.ARMOR) || (e.getRawSlot() >= 5 && e.getRawSlot() <= 8 && e.getView().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING);
        if (isArmorSlot && (isEquipForbiddenFor(p, cursor, e, true) || isEquipForbiddenFor(p, current, e, false))){
            e.setCancelled(true);
            tellArmorMsg(p);
            org.bukkit.Bukkit.getScheduler().runTask(plugin, p::updateInventory);
        }
    }

    // Проверка запрета брони для расы
    private boolean isEquipForbiddenFor(Player p, org.bukkit.inventory.ItemStack item, InventoryClickEvent e, boolean equipping){
        // Armor is judged by isArmorPiece first, so an obsidian piece is refused only if its
        // material is in that list. ARDONI and MAGNORITE may wear nothing at all. NETHERLANDER may
        // not wear gold, or obsidian unless an Ender Knight. JAGHOTANS may not wear netherite or
        // obsidian.
        // Taking a piece off (equipping false) is never refused.
        if (item == null || !equipping) return false;
        Race r = data.getRace(p.getUniqueId());
        if (r == null) return false;
        // Items outside isArmorPiece, such as carved pumpkins or heads, are never refused.
        if (!isArmorPiece(item)) return false;

        // ARDONI и MAGNORITE не могут носить броню
        if (r == Race.ARDONI || r == Race.MAGNORITE){
            return true; // запрещено надевать/держать в слотах
        }

        // NETHERLANDER: золото запрещено; обсидиан разрешён только для Эндер‑Рыцаря
        if (r == Race.NETHERLANDER){
            if (isGoldenArmor(item)) return true;
            boolean allowedObsidian = isEnderKnightCombined(p.getUniqueId());
            if (!allowedObsidian && (plugin.obsidian().isObsidian(item))) return true;
        }

        // JAGHOTANS: запрет незерит/обсидиан
        if (r == Race.JAGHOTANS){
            if (plugin.obsidian().isObsidian(item)){
                return true;
            }
            // Diamond and below pass, and only the four netherite pieces are refused by material.
            org.bukkit.Material m = item.getType();
            if (m == org.bukkit.Material.NETHERITE_HELMET || m == org.bukkit.Material.NETHERITE_CHESTPLATE
                    || m == org.bukkit.Material.NETHERITE_LEGGINGS || m == org.bukkit.Material.NETHERITE_BOOTS){
                return true;
            }
        }
        return false;
    }

    /**
     * The turtle helmet and elytra count as armor, so ARDONI and MAGNORITE cannot wear an elytra
     * either.
     */
    private boolean isArmorPiece(org.bukkit.inventory.ItemStack it){
        if (it == null) return false;
        org.bukkit.Material m = it.getType();
        return switch (m){
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
                 CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
                 IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
                 GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
                 DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
                 NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS,
                 TURTLE_HELMET, ELYTRA -> true;
            default -> false;
        };
    }

    // Обсидиановая броня считается слишком сильной
    private boolean isTooStrong(org.bukkit.inventory.ItemStack it){
        if (it == null) return false;
        return plugin.obsidian().isObsidian(it);
    }

    private boolean isGoldenArmor(org.bukkit.inventory.ItemStack it){
        if (it == null) return false;
        org.bukkit.Material m = it.getType();
        return m == org.bukkit.Material.GOLDEN_HELMET || m == org.bukkit.Material.GOLDEN_CHESTPLATE
                || m == org.bukkit.Material.GOLDEN_LEGGINGS || m == org.bukkit.Material.GOLDEN_BOOTS;
    }

    /**
     * True as soon as any single worn piece is diamond; empty armor slots come back null and are
     * skipped.
     */
    private boolean isWearingDiamondArmor(Player p){
        org.bukkit.inventory.ItemStack[] armor = p.getInventory().getArmorContents();
        if (armor == null) return false;
        for (org.bukkit.inventory.ItemStack piece: armor){
            if (piece == null) continue;
            org.bukkit.Material mat = piece.getType();
            if (mat == org.bukkit.Material.DIAMOND_HELMET || mat == org.bukkit.Material.DIAMOND_CHESTPLATE ||
                    mat == org.bukkit.Material.DIAMOND_LEGGINGS || mat == org.bukkit.Material.DIAMOND_BOOTS){
                return true;
            }
        }
        return false;
    }

    /**
     * The same scan for iron, consulted by the ten-second task only when no diamond piece is worn.
     */
    private boolean isWearingIronArmor(Player p){
        org.bukkit.inventory.ItemStack[] armor = p.getInventory().getArmorContents();
        if (armor == null) return false;
        for (org.bukkit.inventory.ItemStack piece: armor){
            if (piece == null) continue;
            org.bukkit.Material mat = piece.getType();
            if (mat == org.bukkit.Material.IRON_HELMET || mat == org.bukkit.Material.IRON_CHESTPLATE ||
                    mat == org.bukkit.Material.IRON_LEGGINGS || mat == org.bukkit.Material.IRON_BOOTS){
                return true;
            }
        }
        return false;
    }
}
