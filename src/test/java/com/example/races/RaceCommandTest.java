/*
 * Tests the /race command, its admin subcommands, race effects and the saving of player data on a
 * server loaded with the plugin. Players type chat commands and the console dispatches admin ones.
 * Assertions check replies, PlayerDataManager state, max health, potion effects, inventory
 * contents, and the config.yml and players.yml written to the test folder. Some tests stop and
 * restart the server to prove that values survive a reload.
 */
package com.example.races;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RaceCommandTest extends PluginTestBase {
    private UUID id(Player p) { return p.getUniqueId(); }

    private double maxHp(Player p) { return p.getAttribute(Attribute.MAX_HEALTH).getBaseValue(); }

    /**
     * Song takes live in the player's persistent data container under the plugin's key; null means
     * none has ever been stored.
     */
    private Integer takes(Player p) { return p.getPersistentDataContainer().get(plugin.songTakesKey(), PersistentDataType.INTEGER); }

    /**
     * Sums stack amounts rather than slots, so a stack of two counts as 2.
     */
    private long items(Player p, Predicate<ItemStack> what) {
        return StreamSupport.stream(p.getInventory().spliterator(), false).filter(i -> i != null && what.test(i)).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Reads the file from disk each time, so assertions see saved values rather than in-memory
     * config.
     */
    private YamlConfiguration yml(String name) { return YamlConfiguration.loadConfiguration(dataFile(name)); }

    /**
     * Empties both logs so the following checks see only replies to later commands.
     */
    private void clear(StandInPlayer p) { p.messages.clear(); server.console.messages.clear(); }

    /**
     * Defaults are written on first enable. Restarting over a config with a non-numeric freetake
     * still logs the enable line and leaves freetake 0 and the chance 25 on disk. The "Races"
     * logger handler is attached only around start and removed even if it fails.
     */
    @Test void enableWritesFilesAndRegistersEverything() throws Exception { // job 1
        assertEquals(0, yml("config.yml").getInt("freetake", -1));
        assertEquals(25, yml("config.yml").getInt("enderknightChancePercent"));
        assertTrue(dataFile("players.yml").isFile());
        server.stop();
        Files.writeString(dataFile("config.yml").toPath(), "freetake: many\n");
        List<String> log = new ArrayList<>();
        Handler h = new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("Races").addHandler(h);
        try { start(); } finally { Logger.getLogger("Races").removeHandler(h); }
        assertTrue(log.contains("RacePlugin enabled for Paper 1.21.4"));
        assertEquals(0, yml("config.yml").getInt("freetake", -1));
        assertEquals(25, yml("config.yml").getInt("enderknightChancePercent"));
        StandInPlayer p = join("Steve");
        assertTrue(got(p, "Добро пожаловать"));
        type(p, "/race info");
        assertTrue(got(p, "Доступные расы:"));
        assertEquals(List.of("ARDONI", "JAGHOTANS", "HUMAN", "MAGNORITE", "NETHERLANDER", "FILINIAL"),
                server.getPluginCommand("race").tabComplete(p, "race", new String[] {"choose", ""}));
    }

    /**
     * Race, change tokens, the ender knight flag, the weekly kill from the zombie, progress start
     * time and online time must all read back after a stop and start.
     */
    @Test void playerDataSurvivesRestart() throws Exception { // job 2
        StandInPlayer p = join("Steve");
        type(p, "/race choose JAGHOTANS");
        ((LivingEntity) p.getWorld().spawnEntity(p.getLocation(), EntityType.ZOMBIE)).damage(100, p);
        assertTrue(got(p, "Прогресс убийств: 1"));
        console("race addchanges Steve 3");
        console("race enderknight Steve true");
        plugin.data().setOnlineMillis(id(p), 12345);
        long startTime = plugin.data().getProgressStart(id(p));
        assertTrue(startTime > 0);
        server.stop();
        start();
        PlayerDataManager d = plugin.data();
        assertEquals(Race.JAGHOTANS, d.getRace(id(p)));
        assertEquals(3, d.getChangeTokens(id(p)));
        assertTrue(d.isEnderKnight(id(p)));
        assertEquals(1, d.getWeeklyKills(id(p)));
        assertEquals(startTime, d.getProgressStart(id(p)));
        assertEquals(12345, d.getOnlineMillis(id(p)));
    }

    @Test void helpAndUnknownSubcommand() { // job 3
        StandInPlayer p = join("Steve");
        type(p, "/race");
        assertTrue(got(p, "Команды:"));
        assertTrue(got(p, "/race choose <race>"));
        assertTrue(got(p, "/race enderknight change set <0-100>"));
        assertFalse(got(p, "Неизвестная команда"));
        type(p, "/race dance");
        assertTrue(got(p, "Неизвестная команда. Напиши /race"));
    }

    /**
     * Expects one line per race, each naming the race and its health, plus one more line, for
     * seven.
     */
    @Test void infoListsSixRaces() { // job 4
        StandInPlayer p = join("Steve");
        clear(p);
        type(p, "/race info");
        for (Race r : Race.values()) assertTrue(p.messages.stream().anyMatch(m -> m.contains(r.name()) && m.contains("хп")), r.name());
        assertEquals(7, p.messages.size());
    }

    /**
     * With the chance at 100, the free first choice makes Ann an ender knight. Spending one of two
     * tokens on FILINIAL clears the flag, moves the obsidian helmet from slot 39 into the
     * inventory, sets 18 max health and adds night vision after a tick. NETHERLANDER then moves
     * her to world_nether with 30 health, removes night vision and uses the last token.
     */
    @Test void chooseRaceAppliesItsRules() { // job 5
        StandInPlayer p = join("Steve");
        console("race enderknight change set 100");
        type(p, "/race choose human");
        assertTrue(got(p, "Раса выбрана бесплатно."));
        assertEquals(Race.HUMAN, plugin.data().getRace(id(p)));
        assertTrue(plugin.data().isEnderKnight(id(p)));
        p.getInventory().setItem(39, plugin.obsidian().createPiece(EquipmentSlot.HEAD));
        console("race addchanges Steve 2");
        type(p, "/race choose FILINIAL");
        assertTrue(got(p, "Раса сменена. Осталось попыток: 1"));
        assertFalse(plugin.data().isEnderKnight(id(p)));
        assertNull(p.getInventory().getItem(39));
        assertEquals(1, items(p, plugin.obsidian()::isObsidian));
        assertEquals(18, maxHp(p));
        server.tick(1);
        assertTrue(p.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        type(p, "/race choose NETHERLANDER");
        assertEquals(Race.NETHERLANDER, plugin.data().getRace(id(p)));
        assertEquals("world_nether", p.getWorld().getName());
        assertEquals(30, maxHp(p));
        assertFalse(p.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        assertEquals(0, plugin.data().getChangeTokens(id(p)));
    }

    /**
     * Each admin subcommand is refused for a non-op, refused by the console for an offline name,
     * and, when it takes a count, refused for a non-numeric one. Afterwards the player's race,
     * tokens, takes, flag and inventory, and the config values, are all unchanged.
     */
    @Test void adminSubcommandsRefuseBadSenderPlayerAndCount() { // job 6
        StandInPlayer p = join("Alex");
        String[] cmds = {"set Alex HUMAN", "addchanges Alex 1", "removechange Alex 1", "removechanges Alex 1",
                "addsongtake Alex 1", "removesongtake Alex 1", "give Alex ENDER_SWORD", "enderknight Alex true"};
        for (String c : cmds) {
            clear(p);
            type(p, "/race " + c);
            assertTrue(got(p, "Нет прав"), c);
            console("race " + c.replace("Alex", "Nobody"));
            assertTrue(consoleGot("Игрок оффлайн."), c);
            if (c.endsWith(" 1")) {
                console("race " + c.replace(" 1", " x"));
                assertTrue(consoleGot("count должен быть числом"), c);
            }
        }
        clear(p);
        type(p, "/race set freetake 5");
        type(p, "/race enderknight change set 100");
        assertEquals(2, p.messages.stream().filter(m -> m.contains("Нет прав")).count());
        console("race set freetake x");
        assertTrue(consoleGot("count должен быть числом"));
        assertNull(plugin.data().getRace(id(p)));
        assertEquals(0, plugin.data().getChangeTokens(id(p)));
        assertNull(takes(p));
        assertFalse(plugin.data().isEnderKnight(id(p)));
        assertEquals(0, items(p, i -> true));
        assertEquals(0, plugin.getConfig().getInt("freetake"));
        assertEquals(25, plugin.getConfig().getInt("enderknightChancePercent"));
    }

    /**
     * A negative freetake is stored as 0, and setting each race sets its own base max health.
     */
    @Test void setFreetakeAndPlayerRace() { // job 7
        StandInPlayer p = op("Steve");
        type(p, "/race set freetake 3");
        assertTrue(got(p, "Установлено freetake = 3"));
        assertEquals(3, yml("config.yml").getInt("freetake"));
        console("race set freetake -5");
        assertEquals(0, yml("config.yml").getInt("freetake", -1));
        Map.of(Race.ARDONI, 60., Race.JAGHOTANS, 34., Race.HUMAN, 20., Race.MAGNORITE, 10., Race.NETHERLANDER, 30., Race.FILINIAL, 18.)
                .forEach((r, hp) -> {
                    console("race set Steve " + r);
                    assertEquals(r, plugin.data().getRace(id(p)));
                    assertEquals(hp, maxHp(p), r.name());
                });
        assertTrue(consoleGot("Установлена раса для Steve"));
        console("race set Steve ELF");
        assertTrue(consoleGot("Неизвестная раса."));
        assertEquals(0, plugin.data().getChangeTokens(id(p)));
    }

    /**
     * Removing 5 tokens from 2 leaves 0 rather than a negative count, and players.yml holds that
     * 0.
     */
    @Test void addAndRemoveChangeTokens() { // job 8
        StandInPlayer p = join("Steve");
        console("race addchanges Steve 3");
        assertTrue(got(p, "Вам добавлено попыток смены расы: 3"));
        console("race removechange Steve 1");
        assertEquals(2, plugin.data().getChangeTokens(id(p)));
        console("race removechanges Steve 5");
        assertTrue(got(p, "Осталось: 0"));
        assertEquals(0, plugin.data().getChangeTokens(id(p)));
        assertEquals(0, yml("players.yml").getInt(id(p) + ".changeTokens", -1));
    }

    /**
     * Removing 5 takes from 1 likewise stops at 0.
     */
    @Test void addAndRemoveSongTakes() { // job 9
        StandInPlayer p = join("Steve");
        console("race addsongtake Steve 2");
        assertTrue(got(p, "Добавлено попыток получить песню: 2. Всего: 2"));
        console("race removesongtake Steve 1");
        assertEquals(1, takes(p));
        console("race removesongtake Steve 5");
        assertTrue(consoleGot("Теперь: 0"));
        assertEquals(0, takes(p));
    }

    /**
     * Each command turns one nether star into one take, so two stars leave one.
     */
    @Test void netherStarBecomesSongTake() { // job 10
        StandInPlayer p = join("Steve");
        type(p, "/race get takesong");
        assertTrue(got(p, "Не хватает звезды незера."));
        assertNull(takes(p));
        p.getInventory().addItem(new ItemStack(Material.NETHER_STAR, 2));
        type(p, "/race get takesong");
        assertTrue(got(p, "Звезда преобразована"));
        assertEquals(1, takes(p));
        assertEquals(1, items(p, i -> i.getType() == Material.NETHER_STAR));
    }

    @Test void takeSongSpendsTakeForRandomSong() { // job 11
        StandInPlayer p = join("Steve");
        type(p, "/race take song");
        assertTrue(got(p, "У тебя нет попыток."));
        assertEquals(0, items(p, i -> true));
        console("race addsongtake Steve 1");
        type(p, "/race take song");
        assertTrue(got(p, "Ты получил песню: "));
        assertEquals(0, takes(p));
        assertEquals(1, items(p, plugin.songs()::isSong));
    }

    /**
     * Item specs are case-insensitive; the unknown kind XYZ still gives an AGG song, and the
     * obsidian set is four pieces. DIAMOND is refused, leaving 1 + 1 + 4 + 1 + 1 = 8 items.
     */
    @Test void giveItems() { // job 12
        StandInPlayer p = join("Steve");
        console("race give Steve ENDER_SWORD");
        console("race give Steve nether_sword");
        console("race give Steve OBSIDIAN_SET");
        console("race give Steve song:mob:2");
        console("race give Steve SONG:XYZ");
        assertEquals(1, items(p, plugin.enderSword()::isEnderSword));
        assertEquals(1, items(p, plugin.netherSword()::isNetherSword));
        assertEquals(4, items(p, plugin.obsidian()::isObsidian));
        assertEquals(1, items(p, i -> plugin.songs().getKind(i) == Songs.Kind.MOB && plugin.songs().getVariant(i) == 2));
        assertEquals(1, items(p, i -> plugin.songs().getKind(i) == Songs.Kind.AGG));
        console("race give Steve DIAMOND");
        assertTrue(consoleGot("Примеры: ENDER_SWORD"));
        assertEquals(8, items(p, i -> true));
    }

    /**
     * "maybe" is rejected and "FALSE" is accepted regardless of case. A chance of −7 is stored as
     * 0, so setting HUMAN clears the flag. 150 becomes 100, so the next set makes Ann an ender
     * knight. A non-numeric chance leaves 100.
     */
    @Test void enderKnightFlagAndClampedChance() { // job 13
        StandInPlayer p = join("Steve");
        console("race enderknight Steve true");
        assertTrue(plugin.data().isEnderKnight(id(p)));
        assertTrue(got(p, "Тебе установили EnderKnight = true"));
        console("race enderknight Steve maybe");
        assertTrue(consoleGot("Укажи true или false"));
        assertTrue(plugin.data().isEnderKnight(id(p)));
        console("race enderknight Steve FALSE");
        assertFalse(plugin.data().isEnderKnight(id(p)));
        console("race enderknight change set -7");
        assertEquals(0, yml("config.yml").getInt("enderknightChancePercent", -1));
        console("race set Steve HUMAN");
        assertFalse(plugin.data().isEnderKnight(id(p)));
        console("race enderknight change set 150");
        assertTrue(consoleGot("= 100%"));
        assertEquals(100, yml("config.yml").getInt("enderknightChancePercent"));
        console("race set Steve HUMAN");
        assertTrue(plugin.data().isEnderKnight(id(p)));
        console("race enderknight change set many");
        assertTrue(consoleGot("Процент должен быть числом 0..100"));
        assertEquals(100, plugin.getConfig().getInt("enderknightChancePercent"));
    }

    /**
     * After "choose", the prefix "h" still returns all six races, so race completions are not
     * filtered by what was typed.
     */
    @Test void tabCompletesSubcommandsThenRaces() { // job 14
        StandInPlayer p = join("Steve");
        var race = server.getPluginCommand("race");
        assertTrue(race.tabComplete(p, "race", new String[] {""}).containsAll(List.of("choose", "info", "set", "addchanges", "give")));
        assertEquals(6, race.tabComplete(p, "race", new String[] {"choose", "h"}).size());
        assertTrue(race.tabComplete(p, "race", new String[] {"info", ""}).isEmpty());
        assertTrue(race.tabComplete(p, "race", new String[] {"choose", "HUMAN", ""}).isEmpty());
    }

    /**
     * The console is refused player-only subcommands. A missing or unknown race changes nothing. A
     * second choice without tokens is refused, leaving MAGNORITE with 10 health and 0 tokens.
     */
    @Test void playerOnlyAndChoiceRefusals() {
        for (String c : List.of("choose HUMAN", "get takesong", "take song")) {
            server.console.messages.clear();
            console("race " + c);
            assertTrue(consoleGot("Только игрок."), c);
        }
        StandInPlayer p = join("Steve");
        type(p, "/race choose");
        assertTrue(got(p, "Укажите расу"));
        type(p, "/race choose ELF");
        assertTrue(got(p, "Неизвестная раса."));
        assertNull(plugin.data().getRace(id(p)));
        type(p, "/race choose MAGNORITE");
        type(p, "/race choose ARDONI");
        assertTrue(got(p, "Нет попыток смены расы."));
        assertEquals(Race.MAGNORITE, plugin.data().getRace(id(p)));
        assertEquals(10, maxHp(p));
        assertEquals(0, plugin.data().getChangeTokens(id(p)));
    }

    /**
     * The op's "/song give" line must reach the song command rather than /race, and players.yml
     * must already hold the race and both tokens.
     */
    @Test void readmeStartExample() {
        StandInPlayer p = op("Steve");
        type(p, "/race info");
        type(p, "/race choose HUMAN");
        console("race addchanges Steve 2");
        type(p, "/song give agg3");
        assertTrue(got(p, "Выдано: Aggressium III"));
        assertFalse(got(p, "Неизвестная команда"));
        assertEquals(1, items(p, i -> plugin.songs().getKind(i) == Songs.Kind.AGG3));
        YamlConfiguration y = yml("players.yml");
        assertEquals("HUMAN", y.getString(id(p) + ".race", null));
        assertEquals(2, y.getInt(id(p) + ".changeTokens"));
    }
}
