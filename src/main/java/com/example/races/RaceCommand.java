/*
 * Handles the /race command by branching on the first argument into player actions (choosing a
 * race, converting a nether star, spending a song attempt) and admin actions that each check the
 * races.admin permission. Race-change tokens, progress, online time and the EnderKnight flag go
 * through PlayerDataManager, while the song-attempt counter lives in each player's persistent data
 * container under the plugin's songTakesKey. Every race assignment, whether chosen by the player
 * or set by an admin, goes through applyRace. Every branch returns true so Bukkit prints no usage
 * text; the only false result is for a different command name.
 */
package com.example.races;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class RaceCommand implements CommandExecutor {
    private final RacePlugin plugin;
    private final PlayerDataManager data;
    private final ObsidianArmor obsidianArmor;
    private final Songs songs;
    private final EnderSword enderSword;
    private final NetherSword netherSword;
    /**
     * Single random source shared by the HUMAN EnderKnight roll in applyRace and the random song
     * kind picked in /race take song.
     */
    private final Random rnd = new Random();

    public RaceCommand(RacePlugin plugin, PlayerDataManager data, ObsidianArmor armor, Songs songs, EnderSword enderSword, NetherSword netherSword){
        this.plugin = plugin;
        this.data = data;
        this.obsidianArmor = armor;
        this.songs = songs;
        this.enderSword = enderSword;
        this.netherSword = netherSword;
    }

    /**
     * Reads the song-attempt counter from the player's persistent data container; a player whose
     * container has no value under the key counts as 0.
     */
    private int getSongTakes(Player p) {
        Integer val = p.getPersistentDataContainer().get(plugin.songTakesKey(), PersistentDataType.INTEGER);
        return val == null ? 0 : val;
    }

    /**
     * Adds a signed amount and clamps the result at 0, so removing 5 from a counter of 3 stores 0
     * rather than -2.
     */
    private void addSongTakes(Player p, int add) {
        int now = getSongTakes(p);
        p.getPersistentDataContainer().set(plugin.songTakesKey(), PersistentDataType.INTEGER, Math.max(0, now + add));
    }

    /**
     * Spends one attempt only when the counter is positive; at 0 it writes nothing and returns
     * false, so callers must check the result before granting anything.
     */
    private boolean useSongTake(Player p) {
        int now = getSongTakes(p);
        if (now <= 0) return false;
        p.getPersistentDataContainer().set(plugin.songTakesKey(), PersistentDataType.INTEGER, now - 1);
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false only here lets Bukkit treat any other command routed to this executor as
        // unhandled.
        if (!command.getName().equalsIgnoreCase("race")) return false;

        // With no arguments the sender gets the full help list, admin commands included,
        // regardless of permission.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Команды:");
            sender.sendMessage(ChatColor.YELLOW + "/race choose <race> (выбрать расу)");
            sender.sendMessage(ChatColor.YELLOW + "/race info (узнать описание рас)");
            sender.sendMessage(ChatColor.YELLOW + "/race take song (потратить 1 возможность выбрать песню и получить её)");
            sender.sendMessage(ChatColor.YELLOW + "/race get takesong (получить возможнось выбрать песню)");

            sender.sendMessage(ChatColor.YELLOW + "Админ:");
            sender.sendMessage(ChatColor.YELLOW + "/race give <player> <ENDER_SWORD|NETHER_SWORD|OBSIDIAN_SET|SONG:KIND:VAR>  (админ)");
            sender.sendMessage(ChatColor.YELLOW + "/race set <player> <race>");
            sender.sendMessage(ChatColor.YELLOW + "/race set freetake <count>");
            sender.sendMessage(ChatColor.YELLOW + "/race addchanges <player> <count>");
            sender.sendMessage(ChatColor.YELLOW + "/race removechange <player> <count>  (алиас: removechanges)");
            sender.sendMessage(ChatColor.YELLOW + "/race addsongtake <player> <count>");
            sender.sendMessage(ChatColor.YELLOW + "/race removesongtake <player> <count>");
            sender.sendMessage(ChatColor.YELLOW + "/race enderknight <player> true|false");
            sender.sendMessage(ChatColor.YELLOW + "/race enderknight change set <0-100>");
            return true;
        }

        if (args[0].equalsIgnoreCase("info")) {
            sender.sendMessage(ChatColor.AQUA + "Доступные расы:");
            sender.sendMessage(ChatColor.GOLD + "  ARDONI" + ChatColor.WHITE + " — 60хп, не носят броню. Инвентарь меньше на 9 слотов. Могут использовать песни.");
            sender.sendMessage(ChatColor.GOLD + "  JAGHOTANS" + ChatColor.WHITE + " — 34хп, быстрее и сильнее; обязаны убивать 85 мобов раз в 9 часов игры. Ослаблены в алмазной и железной броне. Не могут носить незеритовую.");
            sender.sendMessage(ChatColor.GOLD + "  HUMAN" + ChatColor.WHITE + " — 20хп, обычные люди. Универсальные. Шанс 25% стать эндер рыдцарем.");
            sender.sendMessage(ChatColor.GOLD + "  MAGNORITE" + ChatColor.WHITE + " — 10хп, не горят в лаве; вода опасна; не нуждаются в питании; тяжёлые; броню не носят.");
            sender.sendMessage(ChatColor.GOLD + "  NETHERLANDER" + ChatColor.WHITE + " — 30хп, огнестойкость; инвентарь меньше на 9 слотов. Пиглины всегда враждебны; не могут носить золотую броню.");
            sender.sendMessage(ChatColor.GOLD + "  FILINIAL" + ChatColor.WHITE + " — 18хп, нет урона от падения; ночное зрение, прыгучесть; страдают гидрофобией.");
            return true;
        }

        if (args[0].equalsIgnoreCase("choose")) {
            // Only players can choose, since the race is stored under their UUID; console senders
            // are refused.
            if (!(sender instanceof Player p)) { sender.sendMessage("Только игрок."); return true; }
            if (args.length < 2) { p.sendMessage(ChatColor.RED + "Укажите расу: ARDONI,JAGHOTANS,HUMAN,MAGNORITE,NETHERLANDER,FILINIAL"); return true; }
            Race race = Race.fromString(args[1]);
            if (race == null) { p.sendMessage(ChatColor.RED + "Неизвестная раса."); return true; }

            // A null stored race marks a player who never chose, so the first pick costs no change
            // token.
            Race current = data.getRace(p.getUniqueId());
            if (current == null) {
                // Free initial choice
                data.setProgressStart(p.getUniqueId(), 0);
                data.setOnlineMillis(p.getUniqueId(), 0);
                data.save();
                applyRace(p, race);
                p.sendMessage(ChatColor.GREEN + "Раса выбрана бесплатно.");
            } else {
                // When useChangeToken returns false the command ends before anything is reset, so
                // a refused change leaves the player's data untouched.
                if (!data.useChangeToken(p.getUniqueId())) {
                    p.sendMessage(ChatColor.RED + "Нет попыток смены расы.");
                    return true;
                }
                data.setProgressStart(p.getUniqueId(), 0);
                data.setOnlineMillis(p.getUniqueId(), 0);
                data.save();
                applyRace(p, race);
                p.sendMessage(ChatColor.GREEN + "Раса сменена. Осталось попыток: " + data.getChangeTokens(p.getUniqueId()));
            }
            return true;
        }

        // This branch must come before the generic set branch, otherwise "/race set freetake 5"
        // would be read as setting the race of a player named freetake.
        if (args[0].equalsIgnoreCase("set") && args.length >= 2 && args[1].equalsIgnoreCase("freetake")) {
            // /race set freetake <count>
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            if (args.length < 3) { sender.sendMessage("/race set freetake <count>"); return true; }
            int cnt;
            try { cnt = Integer.parseInt(args[2]); } catch (Exception ex) { sender.sendMessage("count должен быть числом"); return true; }
            // Negative counts are stored as 0; the value is written to the freetake config key and
            // saved to disk at once.
            cnt = Math.max(0, cnt);
            plugin.getConfig().set("freetake", cnt);
            plugin.saveConfig();
            sender.sendMessage(ChatColor.GREEN + "Установлено freetake = " + cnt + " (выдаётся игрокам при входе/создании)");
            return true;
        }

        if (args[0].equalsIgnoreCase("set")) {
            // /race set <player> <race>
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            if (args.length < 3) { sender.sendMessage("/race set <player> <race>"); return true; }
            // getPlayerExact needs the exact name of an online player, so offline players cannot
            // be targeted. Unlike choose, this admin path spends no token and does not reset
            // progress.
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { sender.sendMessage("Игрок оффлайн."); return true; }
            Race race = Race.fromString(args[2]);
            if (race == null) { sender.sendMessage("Неизвестная раса."); return true; }
            applyRace(t, race);
            sender.sendMessage(ChatColor.GREEN + "Установлена раса для " + t.getName());
            return true;
        }

        if (args[0].equalsIgnoreCase("addchanges")) {
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            if (args.length < 3) { sender.sendMessage("/race addchanges <player> <count>"); return true; }
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { sender.sendMessage("Игрок оффлайн."); return true; }
            int cnt;
            try { cnt = Integer.parseInt(args[2]); } catch (Exception ex) { sender.sendMessage("count должен быть числом"); return true; }
            // The parsed count is passed on as is, so a negative number here reaches
            // addChangeTokens unchanged.
            data.addChangeTokens(t.getUniqueId(), cnt);
            sender.sendMessage("Выдано попыток: " + cnt + " игроку " + t.getName());
            t.sendMessage(ChatColor.GOLD + "Вам добавлено попыток смены расы: " + cnt);
            return true;
        }

        if (args[0].equalsIgnoreCase("removechange") || args[0].equalsIgnoreCase("removechanges")) {
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            if (args.length < 3) { sender.sendMessage("/race removechange <player> <count>"); return true; }
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { sender.sendMessage("Игрок оффлайн."); return true; }
            int cnt;
            try { cnt = Integer.parseInt(args[2]); } catch (Exception ex) { sender.sendMessage("count должен быть числом"); return true; }
            // Removal reuses addChangeTokens with the negated count, then reads the total back so
            // both messages show the stored value rather than a computed one.
            data.addChangeTokens(t.getUniqueId(), -cnt);
            int now = data.getChangeTokens(t.getUniqueId());
            sender.sendMessage("Снято попыток: " + cnt + " у игрока " + t.getName() + ". Теперь: " + now);
            t.sendMessage(ChatColor.RED + "У тебя забрали попыток смены расы: " + cnt + ". Осталось: " + now);
            return true;
        }

        if (args[0].equalsIgnoreCase("addsongtake")) {
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            if (args.length < 3) { sender.sendMessage("/race addsongtake <player> <count>"); return true; }
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { sender.sendMessage("Игрок оффлайн."); return true; }
            int cnt; try { cnt = Integer.parseInt(args[2]); } catch (Exception ex) { sender.sendMessage("count должен быть числом"); return true; }
            // Goes through addSongTakes, so a negative count here is clamped at 0 like a removal.
            addSongTakes(t, cnt);
            sender.sendMessage("Выдал " + cnt + " попыток получения песни игроку " + t.getName());
            t.sendMessage(ChatColor.AQUA + "Добавлено попыток получить песню: " + cnt + ". Всего: " + getSongTakes(t));
            return true;
        }

        if (args[0].equalsIgnoreCase("removesongtake")) {
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            if (args.length < 3) { sender.sendMessage("/race removesongtake <player> <count>"); return true; }
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { sender.sendMessage("Игрок оффлайн."); return true; }
            int cnt; try { cnt = Integer.parseInt(args[2]); } catch (Exception ex) { sender.sendMessage("count должен быть числом"); return true; }
            // Because addSongTakes clamps at 0, a player with 2 attempts who loses 5 ends at 0;
            // the messages still report 5 taken, but the remaining value comes from getSongTakes.
            addSongTakes(t, -cnt);
            int now = getSongTakes(t);
            sender.sendMessage("Снято попыток получения песни: " + cnt + " у игрока " + t.getName() + ". Теперь: " + now);
            t.sendMessage(ChatColor.RED + "У тебя забрали попыток получения песен: " + cnt + ". Осталось: " + now);
            return true;
        }

        if (args[0].equalsIgnoreCase("get")) {
            if (!(sender instanceof Player p)) { sender.sendMessage("Только игрок."); return true; }
            if (args.length >= 2 && args[1].equalsIgnoreCase("takesong")) {
                // consume nether star from inventory, then grant one song pick attempt
                if (p.getInventory().containsAtLeast(new ItemStack(Material.NETHER_STAR), 1)) {
                    p.getInventory().removeItem(new ItemStack(Material.NETHER_STAR, 1));
                    // Resyncs the client's view of the inventory after the server-side removal.
                    p.updateInventory();
                    addSongTakes(p, 1);
                    p.sendMessage(ChatColor.GREEN + "Звезда преобразована, чтобы получить песню пропишите /race take song");
                    p.sendMessage(ChatColor.GRAY + "Попыток песен теперь: " + getSongTakes(p));
                } else {
                    p.sendMessage(ChatColor.RED + "Не хватает звезды незера.");
                }
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Использование: /race get takesong");
            return true;
        }

        if (args[0].equalsIgnoreCase("take")) {
            if (!(sender instanceof Player p)) { sender.sendMessage("Только игрок."); return true; }
            if (args.length >= 2 && args[1].equalsIgnoreCase("song")) {
                // The attempt is spent before the song is built, so a player with 0 attempts
                // receives nothing.
                if (!useSongTake(p)) {
                    p.sendMessage(ChatColor.RED + "У тебя нет попыток. Попроси админа: /race addsongtake <ник> <кол-во>");
                    return true;
                }
                // grant a song of a random kind and variant
                Songs.Kind kind = Songs.Kind.values()[rnd.nextInt(Songs.Kind.values().length)];
                int variant = songs.randomVariantFor(kind);
                // addItem is given the song but its return value is not checked.
                p.getInventory().addItem(songs.create(kind, variant));
                p.sendMessage(ChatColor.GREEN + "Ты получил песню: " + kind.name() + " v" + variant + ". Осталось попыток: " + getSongTakes(p));
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Использование: /race take song");
            return true;
        }

        if (args[0].equalsIgnoreCase("give")) {
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            if (args.length < 3) { sender.sendMessage("/race give <player> <item>"); return true; }
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { sender.sendMessage("Игрок оффлайн."); return true; }
            // Upper-casing makes item names case-insensitive and matches Kind.valueOf, which needs
            // the exact constant names.
            String what = args[2].toUpperCase();
            // Support generic song selection: SONG:KIND or SONG:KIND:VARIANT
            if (what.startsWith("SONG")) {
                // The limit of 3 splits "SONG:MOB:2" into SONG, MOB and 2. A bare "SONG" gives one
                // part and falls back to AGG with a random variant. Because only the prefix is
                // tested, any argument beginning with SONG lands here.
                String[] sp = what.split(":", 3);
                Songs.Kind kind = Songs.Kind.AGG;
                int var = 1;
                if (sp.length >= 2) {
                    // An unknown kind is ignored and AGG stays, so "SONG:FOO:x" gives AGG variant
                    // 1, since the failed parse of x also leaves var at 1.
                    try { kind = Songs.Kind.valueOf(sp[1]); } catch (IllegalArgumentException ignored) {}
                }
                // The two-part form "SONG:KIND" draws a variant through randomVariantFor instead
                // of using 1.
                if (sp.length == 3) {
                    try { var = Integer.parseInt(sp[2]); } catch (Exception ignored) {}
                } else {
                    var = songs.randomVariantFor(kind);
                }
                t.getInventory().addItem(songs.create(kind, var));
                sender.sendMessage("Выдана песня " + kind + ":" + var + " игроку " + t.getName());
                return true;
            }
            if (what.equals("ENDER_SWORD")) {
                // The sword and armor items come from plugin accessors, not from the fields set in
                // the constructor.
                t.getInventory().addItem(plugin.enderSword().create());
                sender.sendMessage("Выдан Эндер-меч игроку " + t.getName());
                return true;
            }
            if (what.equals("NETHER_SWORD")) {
                t.getInventory().addItem(plugin.netherSword().create());
                sender.sendMessage("Выдан Незер-меч игроку " + t.getName());
                return true;
            }
            if (what.equals("OBSIDIAN_SET")) {
                // The set goes in as four separate pieces, one for each armor slot.
                t.getInventory().addItem(plugin.obsidian().createPiece(EquipmentSlot.HEAD));
                t.getInventory().addItem(plugin.obsidian().createPiece(EquipmentSlot.CHEST));
                t.getInventory().addItem(plugin.obsidian().createPiece(EquipmentSlot.LEGS));
                t.getInventory().addItem(plugin.obsidian().createPiece(EquipmentSlot.FEET));
                sender.sendMessage("Выдан полный сет обсидиановой брони игроку " + t.getName());
                return true;
            }
            // An unrecognised item name prints examples and still returns true.
            sender.sendMessage("Примеры: ENDER_SWORD, NETHER_SWORD, OBSIDIAN_SET, SONG:AGG:1, SONG:MOB:2, SONG:PRO:1, SONG:SUP:1, SONG:AGG3:1, SONG:SUP2:1");
            return true;
        }

        if (args[0].equalsIgnoreCase("enderknight")) {
            if (!sender.hasPermission("races.admin")) { sender.sendMessage(ChatColor.RED + "Нет прав"); return true; }
            // /race enderknight change set <0-100>
            if (args.length >= 4 && args[1].equalsIgnoreCase("change") && args[2].equalsIgnoreCase("set")) {
                int percent;
                try { percent = Integer.parseInt(args[3]); } catch (Exception ex) { sender.sendMessage("Процент должен быть числом 0..100"); return true; }
                // Clamps to 0..100, so 150 is stored as 100 and -5 as 0, under the same key that
                // applyRace reads.
                percent = Math.max(0, Math.min(100, percent));
                plugin.getConfig().set("enderknightChancePercent", percent);
                plugin.saveConfig();
                sender.sendMessage(ChatColor.GREEN + "Шанс стать EnderKnight при выборе HUMAN = " + percent + "%");
                return true;
            }
            // /race enderknight <player> true|false
            if (args.length < 3) { sender.sendMessage("/race enderknight <player> true|false"); return true; }
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null) { sender.sendMessage("Игрок оффлайн."); return true; }
            boolean val;
            // Only the literal words true or false, in any case, are accepted; anything else ends
            // the command with a prompt.
            if (args[2].equalsIgnoreCase("true")) val = true; else if (args[2].equalsIgnoreCase("false")) val = false; else { sender.sendMessage("Укажи true или false"); return true; }
            // This manual flag lasts only until the next race assignment, because applyRace always
            // sets the flag again.
            data.setEnderKnight(t.getUniqueId(), val);
            data.save();
            sender.sendMessage(ChatColor.GREEN + "EnderKnight для " + t.getName() + " = " + val);
            t.sendMessage(ChatColor.LIGHT_PURPLE + "Тебе установили EnderKnight = " + val);
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Неизвестная команда. Напиши /race");
        return true;
    }

    /**
     * Stores the race, then sets the EnderKnight flag: a fresh random roll for HUMAN, false for
     * every other race. It then teleports NETHERLANDER players and reapplies armor and effects.
     * Callers handle tokens and progress.
     */
    private void applyRace(Player p, Race race){
        data.setRace(p.getUniqueId(), race);
        // Manage EnderKnight flag on race change
        if (race == Race.HUMAN) {
            // With configurable chance
            int percent = plugin.getConfig().getInt("enderknightChancePercent", 25);
            percent = Math.max(0, Math.min(100, percent));
            double chance = percent / 100.0;
            // nextDouble returns a value in [0, 1), so 0 percent never grants the flag, 100
            // percent always does, and 25 gives a chance of 0.25.
            data.setEnderKnight(p.getUniqueId(), rnd.nextDouble() < chance);
        } else {
            data.setEnderKnight(p.getUniqueId(), false);
        }
        // Teleport NETHERLANDER to nether spawn (no-op if world missing)
        if (race == Race.NETHERLANDER) {
            // Looks the world up by the fixed name world_nether; if no world has that name the
            // teleport is skipped, but the race is still applied.
            World nether = Bukkit.getWorld("world_nether");
            if (nether != null) {
                p.teleport(nether.getSpawnLocation());
            }
        }
        // Remove obsidian armor if the new race may not wear it
        RacePlugin.get().obsidian().stripIfNotAllowed(p);
        RacePlugin.get().applyEffects(p);
        p.sendMessage(ChatColor.GREEN + "Твоя раса: " + race.name());
    }
}
