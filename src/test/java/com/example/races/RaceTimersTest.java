/*
 * Checks the plugin's time-driven rules by ticking the test server. These cover the join grant and
 * welcome, reminders and automatic HUMAN assignment for players with no race, and race effects
 * refreshed every 200 ticks. They also cover the Jaghotans kill trial and the lava need of
 * Magnorites and Netherlanders. Rather than wait hours, tests rewrite timestamps and progress in
 * maps held by races() (found by field name through map) or in plugin.data(), then tick so the
 * next check acts on them. Players get races in raced through the same /race choose command a
 * player types.
 */
package com.example.races;

import static org.bukkit.potion.PotionEffectType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RaceTimersTest extends PluginTestBase {
    /**
     * Prefixes only: count matches by substring, so reminders that go on to state the time left
     * still count.
     */
    static final String REMIND = "Пожалуйста выберите расу, у вас есть", BAR = "Пожалуйста выберите расу: /race choose";
    static final long HOUR = 3_600_000L;

    @Test void joinGrantsFreeTakeOnce() { // job 15
        StandInPlayer p = join("Alex");
        // A first join under the default setting grants no change tokens.
        assertEquals(0, plugin.data().getChangeTokens(p.getUniqueId()));
        // Raised to 2 only after the first join. Two more joins must give one message and exactly
        // 2 tokens, so the grant is made once per player, not once per join.
        plugin.getConfig().set("freetake", 2);
        server.quit(p);
        join("Alex");
        server.quit(p);
        join("Alex");
        assertEquals(1, count(p, "Тебе выдано бесплатных смен расы: 2"));
        assertEquals(2, plugin.data().getChangeTokens(p.getUniqueId()));
    }

    @Test void joinWelcomesAndReappliesRace() { // job 16
        StandInPlayer p = join("Bob");
        assertTrue(got(p, "Добро пожаловать! У вас есть возможность один раз выбрать расу."));
        server.quit(p);
        // Bob's data and state are changed while offline so the rejoin shows what join reapplies.
        // The 30 max health and 25 health stay, the unrelated speed effect goes, and the
        // netherlander's locked row replaces the stone in index 9.
        plugin.data().setRace(p.getUniqueId(), Race.NETHERLANDER);
        p.addPotionEffect(new PotionEffect(SPEED, 999, 0, true, false));
        p.getInventory().setItem(9, new ItemStack(Material.STONE));
        p.getAttribute(Attribute.MAX_HEALTH).setBaseValue(30);
        p.setHealth(25);
        join("Bob");
        // One welcome across both joins, so a player who already has a race is not welcomed again.
        assertEquals(1, count(p, "Добро пожаловать"));
        assertEquals(30, p.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
        assertEquals(25, p.getHealth());
        assertNull(p.getPotionEffect(SPEED));
        for (int i = 9; i <= 17; i++) assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, p.getInventory().getItem(i).getType());
    }

    @Test void noRaceRemindsThenBecomesHuman() throws Exception { // job 17
        StandInPlayer p = join("Nora");
        UUID id = p.getUniqueId();
        // The value is when the no-race period began; pushing it back simulates time passing.
        Map<UUID, Long> start = map("noRaceStartTime");
        server.tick(40);
        // Two seconds after joining, one reminder has been sent.
        assertEquals(1, count(p, REMIND));
        // Moving the start just over ten minutes back brings a second reminder, but the bar text
        // waits until just over four hours.
        start.put(id, now() - 10 * 60_000 - 1000);
        server.tick(20);
        assertEquals(2, count(p, REMIND));
        assertFalse(got(p, BAR));
        start.put(id, now() - 4 * HOUR - 1000);
        server.tick(20);
        assertTrue(got(p, BAR));
        start.put(id, now() - 5 * HOUR);
        server.tick(20);
        assertEquals(Race.HUMAN, plugin.data().getRace(id));
        Set<UUID> auto = field(races(), "autoEnderKnights");
        // Which message is expected depends on membership in autoEnderKnights, yet in both cases
        // data().isEnderKnight must stay false.
        assertTrue(got(p, auto.contains(id) ? "Вы стали Человеком — Эндер-Рыцарем." : "автоматически назначена раса: Человек."));
        assertFalse(plugin.data().isEnderKnight(id));
        server.tick(20);
        assertEquals(3, count(p, REMIND));
    }

    @Test void raceChangesStartNoExtraTimers() throws Exception {
        // Anna stays without a race and only watches for extra reminders, while Boris spends a
        // token to change from HUMAN.
        StandInPlayer a = join("Anna"), b = raced("Boris", "HUMAN");
        plugin.data().addChangeTokens(b.getUniqueId(), 1);
        type(b, "/race choose JAGHOTANS");
        assertEquals(Race.JAGHOTANS, plugin.data().getRace(b.getUniqueId()));
        // 40 rounds of 50 ms real sleep span about 2,000 ms. Boris's online total must land
        // between 950 and 1,899 ms, so the race change may not start a second online counter that
        // would double it.
        for (int i = 0; i < 40; i++) {
            move(b);
            Thread.sleep(50);
            server.tick();
        }
        assertEquals(1, count(a, REMIND));
        long online = plugin.data().getOnlineMillis(b.getUniqueId());
        assertTrue(online >= 950 && online < 1900, "online ms " + online);
    }

    @Test void raceEffectsEvery10Seconds() { // job 18
        StandInPlayer j = raced("J", "JAGHOTANS"), m = raced("M", "MAGNORITE"), n = raced("N", "NETHERLANDER"),
                f = raced("F", "FILINIAL");
        server.tick(1);
        assertTrue(has(j, SPEED, STRENGTH) && has(m, FIRE_RESISTANCE, SLOWNESS) && has(n, FIRE_RESISTANCE)
                && has(f, NIGHT_VISION));
        assertEquals(1, m.getPotionEffect(RESISTANCE).getAmplifier());
        assertEquals(1, f.getPotionEffect(JUMP_BOOST).getAmplifier());
        f.removePotionEffect(NIGHT_VISION);
        // After 199 more ticks (200 in all since the effects were given), night vision first
        // returns: every 10 seconds at 20 ticks a second.
        server.tick(199);
        assertNull(f.getPotionEffect(NIGHT_VISION));
        server.tick(1);
        assertTrue(has(f, NIGHT_VISION));
    }

    @Test void effectsFollowArmorAndLava() throws Exception {
        StandInPlayer j = raced("J", "JAGHOTANS"), m = raced("M", "MAGNORITE");
        // Indexes 38 and 36 are the chestplate and boots slots of Bukkit's player inventory.
        j.getInventory().setItem(38, new ItemStack(Material.DIAMOND_CHESTPLATE));
        j.getInventory().setItem(36, new ItemStack(Material.IRON_BOOTS));
        m.getLocation().getBlock().setType(Material.LAVA);
        server.tick(1);
        // In armor, the Jaghotans' speed and strength give way to slowness and weakness. With only
        // boots left, the next refresh gives neither set.
        assertTrue(has(j, SLOWNESS, WEAKNESS) && none(j, SPEED, STRENGTH));
        j.getInventory().setItem(38, null);
        server.tick(200);
        assertTrue(none(j, SLOWNESS, WEAKNESS, SPEED, STRENGTH));
        assertTrue(none(m, SLOWNESS));
        j.getInventory().setItem(36, null);
        m.getLocation().getBlock().setType(Material.AIR);
        // Out of lava, with the last lava 80 seconds ago, slowness is expected back at the next
        // refresh.
        this.<Map<UUID, Long>>map("lastLavaTime").put(m.getUniqueId(), now() - 80_000);
        server.tick(200);
        assertTrue(has(j, SPEED, STRENGTH) && none(j, SLOWNESS, WEAKNESS));
        assertTrue(has(m, SLOWNESS));
    }

    @Test void jaghotansTrialCountsKillsAndReminds() { // job 19
        StandInPlayer j = raced("Jag", "JAGHOTANS");
        UUID id = j.getUniqueId();
        kill(j, EntityType.ZOMBIE);
        // The pig is not counted: the progress message and weekly count both show 1 from the
        // zombie alone, against a target of 85.
        kill(j, EntityType.PIG);
        assertTrue(got(j, "[Джаготанец] Прогресс убийств: 1/85"));
        assertEquals(1, plugin.data().getWeeklyKills(id));
        // 480 minutes is eight hours online. The next ticks must send the one-hour warning with 84
        // left, and neither they nor a rejoin may add to that total.
        plugin.data().setOnlineMillis(id, 480 * 60_000L);
        server.tick(40);
        assertEquals(1, count(j, "Осталось примерно час! Нужно убить ещё: 84 моб(ов)."));
        assertEquals(480 * 60_000L, plugin.data().getOnlineMillis(id));
        server.quit(j);
        join("Jag");
        assertEquals(480 * 60_000L, plugin.data().getOnlineMillis(id));
    }

    @Test void jaghotansTrialEndsInRewardOrDeath() {
        StandInPlayer win = raced("Win", "JAGHOTANS"), lose = raced("Lose", "JAGHOTANS");
        // 85 kills go to Win and meet the target; the remaining 84 leave Lose one short.
        for (int i = 0; i < 169; i++) kill(i < 85 ? win : lose, EntityType.ZOMBIE);
        for (StandInPlayer p : List.of(win, lose)) {
            // 540 minutes (nine hours) online and a progress start of 1 ms put both trials past
            // their end.
            plugin.data().setOnlineMillis(p.getUniqueId(), 540 * 60_000L);
            plugin.data().setProgressStart(p.getUniqueId(), 1);
        }
        server.tick(20);
        assertTrue(got(win, "Испытание завершено! Награды выданы.") && !win.isDead());
        assertEquals(2, win.getPotionEffect(HEALTH_BOOST).getAmplifier());
        // Regeneration lasts 2400 ticks, two minutes, give or take one tick.
        assertEquals(2400, win.getPotionEffect(REGENERATION).getDuration(), 1);
        assertTrue(got(lose, "Время вышло. Прогресс обнулён.") && lose.isDead());
        for (StandInPlayer p : List.of(win, lose)) {
            assertFalse(got(p, "Осталось примерно час"));
            assertEquals(0, plugin.data().getOnlineMillis(p.getUniqueId()));
            // Both trials restart: online time back to 0 and a new progress start. No one-hour
            // warning is sent, since the trial was already over.
            assertTrue(plugin.data().getProgressStart(p.getUniqueId()) > 1);
        }
    }

    @Test void lavaNeedGrowsWhileMovingAndLavaResetsIt() throws Exception { // job 20
        StandInPlayer m = raced("M", "MAGNORITE"), n = raced("N", "NETHERLANDER");
        Map<UUID, Long> prog = map("lavaNeedProgress"), last = map("lastLavaTick");
        server.tick(20);
        prog.put(n.getUniqueId(), 5000L);
        // With both last lava ticks 60 seconds back and only M moved, M must gain at least 60,000
        // ms, while N, standing still, keeps its 5,000.
        last.put(m.getUniqueId(), now() - 60_000);
        last.put(n.getUniqueId(), now() - 60_000);
        move(m);
        server.tick(20);
        assertTrue(prog.get(m.getUniqueId()) >= 60_000);
        assertEquals(5000L, prog.get(n.getUniqueId()));
        // Standing in lava resets both players' progress to 0.
        for (StandInPlayer p : List.of(m, n)) p.getLocation().getBlock().setType(Material.LAVA);
        server.tick(20);
        assertEquals(0L, prog.get(m.getUniqueId()));
        assertEquals(0L, prog.get(n.getUniqueId()));
    }

    @Test void lavaWarningThenDamageThenDeath() throws Exception {
        StandInPlayer n = raced("N", "NETHERLANDER");
        Map<UUID, Long> prog = map("lavaNeedProgress");
        // At 3 hours 10 minutes there is one urgent warning but no damage yet. At 4 hours 1 minute
        // it deals 1 damage without killing, and at 4 hours 5 minutes it kills and resets progress
        // to 0.
        prog.put(n.getUniqueId(), 3 * HOUR + 10 * 60_000);
        server.tick(40);
        assertEquals(1, count(n, "Тебе нужно срочно окунуться в лаву в течение часа"));
        assertEquals(20, n.getHealth());
        prog.put(n.getUniqueId(), 4 * HOUR + 60_000);
        server.tick(20);
        assertEquals(19, n.getHealth());
        assertTrue(got(n, "Я умираю! Мне нужна лава....") && !n.isDead());
        prog.put(n.getUniqueId(), 4 * HOUR + 5 * 60_000);
        server.tick(20);
        assertTrue(got(n, "Твоя сущность не выдержала.") && n.isDead());
        assertEquals(0L, prog.get(n.getUniqueId()));
    }

    private StandInPlayer raced(String name, String race) {
        StandInPlayer p = join(name);
        type(p, "/race choose " + race);
        return p;
    }

    /**
     * Unchecked cast to whatever type the caller expects; a wrong type fails only where the value
     * is used.
     */
    private <T> T map(String name) throws ReflectiveOperationException { return field(races(), name); }

    private static long now() { return System.currentTimeMillis(); }

    /**
     * Counts every message in the list that contains text, so counts add up over the whole test
     * rather than per step.
     */
    private static long count(StandInPlayer p, String text) { return p.messages.stream().filter(m -> m.contains(text)).count(); }

    /**
     * A 0.2-block teleport along X; the lava need test relies on it counting as movement.
     */
    private static void move(StandInPlayer p) { p.teleport(p.getLocation().add(0.2, 0, 0)); }

    /**
     * 1000 damage with p as the damager, so the kill is credited to p.
     */
    private static void kill(StandInPlayer p, EntityType type) {
        ((LivingEntity) p.getWorld().spawnEntity(p.getLocation(), type)).damage(1000, p);
    }

    /**
     * True for an empty list; otherwise each type must have an active effect.
     */
    private static boolean has(StandInPlayer p, PotionEffectType... types) {
        for (PotionEffectType t : types) if (p.getPotionEffect(t) == null) return false;
        return true;
    }

    /**
     * True for an empty list; otherwise none of the types may have an active effect.
     */
    private static boolean none(StandInPlayer p, PotionEffectType... types) {
        for (PotionEffectType t : types) if (p.getPotionEffect(t) != null) return false;
        return true;
    }
}
