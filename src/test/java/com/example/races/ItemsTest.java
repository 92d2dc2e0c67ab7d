/*
 * Tests the plugin's custom items by driving a running server with a player named Ann and firing
 * events at the plugin. The items covered are the ender and nether swords, song items and their
 * abilities, chest loot, and mob and block drops. Helpers set Ann's race through console commands,
 * put the requested item in hotbar slot 0, and simulate left or right clicks in air with it.
 * Cooldowns and timers kept only in plugin memory are shortened or cleared through reflection on
 * private fields, so a repeat use can be checked without waiting. Server ticks advance scheduled
 * tasks, and assertions read entity counts, health, velocity, potion effects and received
 * messages.
 */
package com.example.races;

import static org.bukkit.loot.LootTables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.*;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.*;
import org.bukkit.loot.LootTables;
import org.bukkit.potion.*;
import org.junit.jupiter.api.Test;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import standin.StandInEntity;
import standin.StandInPlayer;

class ItemsTest extends PluginTestBase {
    /**
     * Null until the first player call, so Ann joins only once per test and later calls reuse the
     * same player.
     */
    StandInPlayer p;
    World w;

    /**
     * Slot 0 is emptied before the give so the new item lands in slot 0, the slot use reads from;
     * a null race leaves the current race untouched. w is read after the commands so it matches
     * the world Ann is in at that point.
     */
    void player(String race, String item) {
        if (p == null) p = join("Ann");
        if (race != null) console("race set Ann " + race);
        p.getInventory().setItem(0, null);
        console("race give Ann " + item);
        w = p.getWorld();
    }

    /**
     * The item spec is SONG:kind:variant, so every song these tests give is variant 1 of the named
     * kind.
     */
    void ardoni(String song) { player("ARDONI", "SONG:" + song + ":1"); }

    <T extends Event> T fire(T e) {
        // The event is returned after all listeners have run, so callers can check isCancelled on
        // it directly.
        server.getPluginManager().callEvent(e);
        return e;
    }

    /**
     * Tests reach the two abilities of each item through right and left clicks; the held item is
     * passed so listeners see what was clicked with.
     */
    void use(boolean right) {
        fire(new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR,
                p.getInventory().getItem(0), EquipmentSlot.HAND));
    }

    /**
     * Half-block coordinates put the zombie in the centre of a block at ground height 64.
     */
    LivingEntity mob(double x, double z) { return (LivingEntity) w.spawnEntity(new Location(w, x, 64, z), EntityType.ZOMBIE); }

    long count(Class<?> type) { return w.getEntities().stream().filter(type::isInstance).count(); }
    /**
     * Wither skeletons are counted by entity type, while the other overload matches any subclass,
     * such as every Monster.
     */
    long count(EntityType type) { return w.getEntities().stream().filter(e -> e.getType() == type).count(); }

    /**
     * A null material counts item entities that hold any song; otherwise it counts dropped items
     * of that material.
     */
    long dropped(Material m) {
        return w.getEntities().stream().filter(e -> e instanceof Item i
                && (m == null ? plugin.songs().isSong(i.getItemStack()) : i.getItemStack().getType() == m)).count();
    }

    /**
     * Unlike got, which only checks presence, this counts matching messages, so repeated refusals
     * can be asserted.
     */
    long times(String text) { return p.messages.stream().filter(m -> m.contains(text)).count(); }

    /**
     * Changes the loaded config in memory only; the loot and drop tests rely on the plugin reading
     * these values when each event fires.
     */
    void set(String path, double v) { plugin.getConfig().set(path, v); }

    /**
     * A left click summons nothing, a right click summons two endermen, and an immediate second
     * right click only reports the 600-second cooldown. Moving every stored timestamp back by 600
     * 000 ms makes that cooldown look expired, so the third click adds two more, for four.
     */
    @Test void enderSwordSummonsTwoEndermen() throws Exception { // job 29
        player(null, "ENDER_SWORD");
        console("race enderknight Ann true");
        use(false);
        assertEquals(0, count(Enderman.class));
        use(true);
        assertEquals(2, count(Enderman.class));
        use(true);
        assertTrue(got(p, "Перезарядка: 600с"));
        field(plugin.enderSword(), "cooldowns", Map.class).replaceAll((k, v) -> (Long) v - 600_000);
        use(true);
        assertEquals(4, count(Enderman.class));
    }

    /**
     * Same pattern as the ender sword, with a 900-second cooldown expired by shifting the stored
     * timestamps back 900 000 ms.
     */
    @Test void netherSwordSummonsTwoWitherSkeletons() throws Exception { // job 30
        player("NETHERLANDER", "NETHER_SWORD");
        use(true);
        assertEquals(2, count(EntityType.WITHER_SKELETON));
        use(true);
        assertTrue(got(p, "Перезарядка: 900с"));
        field(plugin.netherSword(), "cooldowns", Map.class).replaceAll((k, v) -> (Long) v - 900_000);
        use(true);
        assertEquals(4, count(EntityType.WITHER_SKELETON));
    }

    /**
     * A HUMAN is refused the nether sword even when flagged as ender knight, and a NETHERLANDER is
     * refused the ender sword; no monster appears in either case.
     */
    @Test void swordsRefuseOtherPlayers() {
        player("HUMAN", "NETHER_SWORD");
        console("race enderknight Ann true");
        use(true);
        assertTrue(got(p, "только раса NETHERLANDER."));
        assertEquals(0, count(Monster.class));
        player("NETHERLANDER", "ENDER_SWORD");
        use(true);
        assertTrue(got(p, "только Эндер-рыцарь."));
        assertEquals(0, count(Monster.class));
    }

    /**
     * For a non-Ardoni the song click is refused and grants no invulnerability, and placing it as
     * a block is cancelled. After the race changes to ARDONI, the same PRO item grants
     * invulnerability, and a repeat click shows the 40-second cooldown.
     */
    @Test void songsOnlyForArdoniNotPlacedWithCooldown() { // job 31
        player("HUMAN", "SONG:PRO:1");
        use(true);
        assertTrue(got(p, "Использовать песни могут только Ardoni."));
        assertFalse(p.isInvulnerable());
        assertTrue(fire(new BlockPlaceEvent(w.getBlockAt(0, 64, 2), p.getInventory().getItem(0), p)).isCancelled());
        assertTrue(got(p, "Песни нельзя устанавливать как блок."));
        console("race set Ann ARDONI");
        use(true);
        assertTrue(p.isInvulnerable());
        use(true);
        assertTrue(got(p, "Перезарядка: 40с"));
    }

    /**
     * The slam cuts the zombie at x 4.5 from 20 to 8 health and pushes it east, but leaves the one
     * at x 7.5 at 20. Two left clicks give two small fireballs. Clearing aggBurstUntil ends the
     * burst, so a third left click adds none and shows the 20-second cooldown instead.
     */
    @Test void aggSlamsAndFiresFireballSeries() throws Exception { // job 32
        ardoni("AGG");
        LivingEntity near = mob(4.5, 0.5), far = mob(7.5, 0.5);
        use(true);
        assertEquals(8, near.getHealth());
        assertEquals(20, far.getHealth());
        assertTrue(near.getVelocity().getX() > 0);
        use(true);
        assertTrue(got(p, "Перезарядка: 60с"));
        use(false);
        use(false);
        assertEquals(2, count(SmallFireball.class));
        field(plugin.songs(), "aggBurstUntil", Map.class).clear();
        use(false);
        assertEquals(2, count(SmallFireball.class));
        assertTrue(got(p, "Перезарядка: 20с"));
    }

    /**
     * The right click launches a large fireball whose shooter is Ann. Of five clustered zombies,
     * only four end at 12 health after the left click.
     */
    @Test void agg2BigFireballAndChainShock() { // job 33
        ardoni("AGG2");
        use(true);
        assertEquals(p, ((LargeFireball) w.getEntities().stream().filter(e -> e instanceof LargeFireball).findAny().get()).getShooter());
        use(true);
        assertTrue(got(p, "Перезарядка: 80с"));
        List<LivingEntity> z = List.of(mob(0.5, 5.5), mob(1.5, 6.5), mob(-0.5, 6.5), mob(0.5, 7.5), mob(1.5, 7.5));
        use(false);
        assertEquals(4, z.stream().filter(m -> m.getHealth() == 12).count());
    }

    /**
     * The storm slows Ann (amplifier 2) and, after 4 ticks, has cost the zombie 2 blocks south 2
     * health and pulled it toward her (negative z). While the storm runs, the blast is refused,
     * block place, block break and jumps are cancelled, and Ann's own hits deal nothing. Sneaking
     * stops it within 2 ticks. The blast then leaves 15 − 5 × (1 − hypot(2, 0.72)/8) ≈ 15 − 5 ×
     * 0.734 ≈ 11.33 health, a bonus part that shrinks linearly with distance out to 8.
     */
    @Test void agg3StormAndBlast() { // job 34
        ardoni("AGG3");
        LivingEntity z = mob(0.5, 2.5);
        Location l = p.getLocation();
        use(true);
        assertTrue(got(p, "Aggrostorm активирован!"));
        assertEquals(2, p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        server.tick(4);
        assertEquals(18, z.getHealth());
        assertTrue(z.getVelocity().getZ() < 0);
        use(false);
        assertTrue(got(p, "Нельзя использовать Aggroblast во время Aggrostorm."));
        assertTrue(fire(new BlockPlaceEvent(w.getBlockAt(0, 64, 1), new ItemStack(Material.STONE), p)).isCancelled());
        assertTrue(fire(new BlockBreakEvent(w.getBlockAt(0, 63, 1), p)).isCancelled());
        assertTrue(fire(new PlayerJumpEvent(p, l, l)).isCancelled());
        z.damage(5, p);
        assertEquals(18, z.getHealth());
        p.setSneaking(true);
        server.tick(2);
        assertTrue(got(p, "Aggrostorm остановлен."));
        assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertFalse(fire(new PlayerJumpEvent(p, l, l)).isCancelled());
        use(false);
        assertEquals(15 - 5 * (1 - Math.hypot(2, 0.72) / 8), z.getHealth(), 1e-9);
    }

    /**
     * Each pass clears cooldowns and rejoins Ann if an earlier pass made her leave, starts one
     * storm, ends it one of four ways, and expects the agg3Storm map empty and slowness removed.
     */
    @Test void agg3StormEndsOnTimeQuitKickAndDeath() throws Exception {
        ardoni("AGG3");
        Map<?, ?> storms = field(plugin.songs(), "agg3Storm", Map.class);
        // The first way sets the storm's untilMs to 0, so the check on the following ticks finds
        // it expired; the others are quit, kick and death.
        Runnable[] enders = {
            () -> { setField(storms.values().iterator().next(), "untilMs", 0L); server.tick(2); },
            () -> server.quit(p), () -> fire(new PlayerKickEvent(p, "x")), () -> p.setHealth(0) };
        for (Runnable end : enders) {
            field(plugin.songs(), "cds", Map.class).clear();
            if (!p.isOnline()) join("Ann");
            use(true);
            assertEquals(1, storms.size());
            end.run();
            assertTrue(storms.isEmpty());
            assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
        }
    }

    /**
     * Removing the ground block at z 15 makes that spot unsafe, so the teleport lands one block
     * short, at z 14.5, and only on the 20th tick after the click. After the flight toggle, Ann
     * gets a warning at 22 blocks out. At 25 blocks flight is taken away.
     */
    @Test void mobTeleportsToFarthestSafeSpotAndBounces() { // job 35
        ardoni("MOB");
        w.getBlockAt(0, 63, 15).setType(Material.AIR);
        use(true);
        server.tick(19);
        assertEquals(0.5, p.getLocation().getZ());
        server.tick(1);
        assertEquals(14.5, p.getLocation().getZ(), 1e-9);
        use(true);
        assertTrue(got(p, "Перезарядка: 30с"));
        use(false);
        assertTrue(fire(new PlayerToggleFlightEvent(p, true)).isCancelled());
        assertTrue(p.isFlying());
        p.teleport(p.getLocation().add(0, 0, 22));
        server.tick(2);
        assertTrue(got(p, "Нельзя улетать дальше 20 блоков."));
        p.teleport(p.getLocation().add(0, 0, 3));
        server.tick(2);
        assertTrue(got(p, "Ты слишком далеко улетел!"));
        assertFalse(p.getAllowFlight());
    }

    /**
     * The elytra replaces the iron chestplate, which goes back into the inventory. Clicking armor
     * slot 6, dragging onto it and dropping the elytra are all cancelled. The elytra stays for 599
     * ticks and is gone at tick 600 (30 s at 20 ticks per second), leaving the chest slot empty.
     * Quitting during a second loan also removes it.
     */
    @Test void mob2LendsElytraFor30sAndJumpBoost() throws Exception { // job 36
        ardoni("MOB2");
        ItemStack iron = new ItemStack(Material.IRON_CHESTPLATE);
        p.getInventory().setChestplate(iron);
        use(true);
        ItemStack el = p.getInventory().getChestplate();
        assertEquals(Material.ELYTRA, el.getType());
        assertTrue(p.getInventory().containsAtLeast(iron, 1));
        assertTrue(fire(new InventoryClickEvent(p, InventoryType.SlotType.ARMOR, 6, ClickType.LEFT, null, 0)).isCancelled());
        assertTrue(fire(new InventoryDragEvent(p, el, Set.of(6))).isCancelled());
        assertTrue(fire(new PlayerDropItemEvent(p, w.dropItemNaturally(p.getLocation(), el))).isCancelled());
        server.tick(599);
        assertEquals(el, p.getInventory().getChestplate());
        server.tick(1);
        assertNull(p.getInventory().getChestplate());
        use(true);
        assertTrue(got(p, "Перезарядка: 300с"));
        use(false);
        assertEquals(5, p.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        field(plugin.songs(), "cds", Map.class).clear();
        use(true);
        server.quit(p);
        assertNull(p.getInventory().getChestplate());
    }

    /**
     * Invulnerability lasts less than 60 ticks. The wall clears an arrow 2 blocks ahead and pushes
     * a zombie outward at both 2 and 190 ticks after casting, but an arrow spawned at tick 210
     * survives. Once Ann faces east, the wall runs along z and pushes along +x.
     */
    @Test void proInvulnerabilityAndTenSecondWall() throws Exception { // job 37
        ardoni("PRO");
        use(true);
        assertTrue(p.isInvulnerable());
        server.tick(60);
        assertFalse(p.isInvulnerable());
        use(false);
        LivingEntity z = mob(0.5, 2.5);
        Entity a = w.spawnEntity(new Location(w, 0.5, 64.5, 2.5), EntityType.ARROW);
        server.tick(2);
        assertFalse(a.isValid());
        assertTrue(z.getVelocity().getZ() > 0);
        server.tick(186);
        a = w.spawnEntity(new Location(w, 0.5, 64.5, 2.5), EntityType.ARROW);
        server.tick(2);
        assertFalse(a.isValid());
        server.tick(20);
        a = w.spawnEntity(new Location(w, 0.5, 64.5, 2.5), EntityType.ARROW);
        server.tick(10);
        assertTrue(a.isValid());
        use(false);
        assertTrue(got(p, "Перезарядка: 12с"));
        field(plugin.songs(), "cds", Map.class).clear();
        p.teleport(new Location(w, 0.5, 64, 0.5, -90f, 0f)); // facing east: the wall runs along Z
        use(false);
        z = mob(2.7, -0.9);
        a = w.spawnEntity(new Location(w, 2.5, 64.5, 2.0), EntityType.ARROW);
        server.tick(2);
        assertFalse(a.isValid());
        assertTrue(z.getVelocity().getX() > 0);
        use(true);
        server.quit(p);
        assertFalse(p.isInvulnerable());
    }

    /**
     * Resistance is amplifier 11 for 300 ticks. The regeneration pulse reaches the zombie 2 blocks
     * away but not the one 4 blocks away.
     */
    @Test void pro2ResistanceAndRegenPulse() { // job 38
        ardoni("PRO2");
        use(true);
        PotionEffect r = p.getPotionEffect(PotionEffectType.RESISTANCE);
        assertEquals(11, r.getAmplifier());
        assertEquals(300, r.getDuration());
        LivingEntity near = mob(2.5, 0.5), far = mob(4.5, 0.5);
        use(false);
        assertTrue(near.hasPotionEffect(PotionEffectType.REGENERATION));
        assertFalse(far.hasPotionEffect(PotionEffectType.REGENERATION));
        use(false);
        assertTrue(got(p, "Перезарядка: 80с"));
    }

    /**
     * Within one tick the shield removes an arrow shot by a zombie but keeps Ann's own. After the
     * catch, moving Ann 1 block gives the zombie 0.6 along z. Toggling flight is cancelled and
     * lifts it with 0.7 upward velocity; sneaking ends the effect and its slowness.
     */
    @Test void supShieldAndCatch() { // job 39
        ardoni("SUP");
        Projectile foreign = (Projectile) w.spawnEntity(new Location(w, 2.5, 64, 0.5), EntityType.ARROW);
        Projectile own = (Projectile) w.spawnEntity(new Location(w, 2.5, 64, 0.5), EntityType.ARROW);
        foreign.setShooter(mob(9.5, 0.5));
        own.setShooter(p);
        use(true);
        server.tick(1);
        assertFalse(foreign.isValid());
        assertTrue(own.isValid());
        LivingEntity z = mob(0.5, 5.5);
        use(false);
        p.teleport(p.getLocation().add(0, 0, 1));
        server.tick(2);
        assertEquals(0.6, z.getVelocity().getZ(), 1e-9);
        assertTrue(fire(new PlayerToggleFlightEvent(p, true)).isCancelled());
        assertEquals(0.7, z.getVelocity().getY(), 1e-9);
        p.setSneaking(true);
        server.tick(2);
        assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    /**
     * Expiring sup2FlightUntil removes flight within 2 ticks. At x 100 the break is not blocked as
     * it is near spawn: the ice block 2 ahead survives 19 ticks, breaks on the 20th and drops as
     * ice. A chest broken the same way drops its 3 nether stars as one item entity.
     */
    @Test void sup2SpikeFlightAndSilkBreak() throws Exception { // job 40
        ardoni("SUP2");
        use(true);
        assertTrue(got(p, "Supporospike активирован!"));
        assertTrue(fire(new PlayerToggleFlightEvent(p, false)).isCancelled());
        assertTrue(p.isFlying());
        field(plugin.songs(), "sup2FlightUntil", Map.class).replaceAll((k, v) -> 0L);
        server.tick(2);
        assertFalse(p.getAllowFlight());
        p.teleport(new Location(w, 100.5, 64, 0.5));
        Block b = w.getBlockAt(100, 65, 2);
        b.setType(Material.ICE);
        use(false);
        server.tick(19);
        assertEquals(Material.ICE, b.getType());
        server.tick(1);
        assertEquals(Material.AIR, b.getType());
        assertEquals(1, dropped(Material.ICE));
        field(plugin.songs(), "cds", Map.class).clear();
        b.setType(Material.CHEST);
        ((org.bukkit.block.Container) b.getState()).getInventory().addItem(new ItemStack(Material.NETHER_STAR, 3));
        use(false);
        server.tick(20);
        assertEquals(1, dropped(Material.NETHER_STAR));
    }

    /**
     * Activation is refused in mid air and again on bedrock, and the break refuses bedrock and,
     * near spawn, stone. As op, Ann passes spawn protection, but a listener cancelling
     * BlockBreakEvent makes the plugin report the refusal and leave the stone in place.
     */
    @Test void sup2RefusesBadGroundAndBreaks() {
        ardoni("SUP2");
        p.teleport(new Location(w, 0.5, 100, 0.5));
        use(true);
        assertTrue(got(p, "Нужно стоять на твёрдом блоке для активации."));
        w.getBlockAt(0, 99, 0).setType(Material.BEDROCK);
        use(true);
        assertTrue(got(p, "Нельзя активировать на этом блоке."));
        Block b = w.getBlockAt(0, 101, 2);
        b.setType(Material.BEDROCK);
        use(false);
        assertTrue(got(p, "Этот блок нельзя сломать."));
        b.setType(Material.STONE);
        use(false);
        assertTrue(got(p, "Здесь нельзя ломать блоки (spawn-protect)."));
        p.setOp(true);
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void deny(BlockBreakEvent e) { e.setCancelled(true); }
        }, plugin);
        use(false);
        server.tick(20);
        assertTrue(got(p, "Здесь нельзя ломать блоки."));
        assertEquals(Material.STONE, b.getType());
    }

    /**
     * Failed uses start no cooldown, so both AGG2 left clicks with the only zombie behind Ann
     * report no target, as does SUP, for three. At height 100 with no ground, MOB finds no safe
     * point on both tries.
     */
    @Test void abilitiesNeedTargetOrSafeSpot() {
        ardoni("AGG2");
        mob(0.5, -3.5);
        use(false);
        use(false);
        player(null, "SONG:SUP:1");
        use(false);
        assertEquals(3, times("Нет цели."));
        player(null, "SONG:MOB:1");
        p.teleport(new Location(w, 0.5, 100, 0.5));
        use(true);
        server.tick(20);
        use(true);
        assertEquals(2, times("Нет безопасной точки впереди."));
    }

    /**
     * A non-op is refused and gets no item. An op gets one song per command in successive slots,
     * alternating "/song give" with the upper-case "/SONG get" form, and no command is reported
     * unknown.
     */
    @Test void songCommandGivesSongs() { // job 41
        StandInPlayer guest = join("Guest");
        type(guest, "/song give agg3");
        assertTrue(got(guest, "Нет прав"));
        assertNull(guest.getInventory().getItem(0));
        p = op("Ann");
        String[] k = {"pro2", "mob2", "sup2", "agg3"};
        for (int i = 0; i < 4; i++) {
            type(p, (i % 2 == 0 ? "/song give " : "/SONG get ") + k[i]);
            assertEquals(Songs.Kind.valueOf(k[i].toUpperCase()), plugin.songs().getKind(p.getInventory().getItem(i)));
        }
        assertTrue(got(p, "Выдано: Aggressium III"));
        assertFalse(got(p, "Unknown command"));
    }

    /**
     * Fires a generation event with empty loot for the table and encodes each added item as O, S,
     * E, N or ? in loot order.
     */
    String loot(LootTables t) {
        StringBuilder s = new StringBuilder();
        for (ItemStack i : fire(new LootGenerateEvent(t.getLootTable(), new ArrayList<>())).getLoot()) {
            s.append(plugin.obsidian().isObsidian(i) ? "O" : plugin.songs().isSong(i) ? "S"
                    : plugin.enderSword().isEnderSword(i) ? "E" : plugin.netherSword().isNetherSword(i) ? "N" : "?");
        }
        return s.toString();
    }

    /**
     * Every chance key starts at 0; each key in turn is set to 1 alone and the tables are checked.
     * In the expected string, bar-separated positions stand for ancient city, bastion treasure and
     * end city treasure; nether bridge and simple dungeon share the last position. For example,
     * nethersword.nether_bridge_chance gives "|||N", so the simple dungeon must add nothing.
     */
    @Test void chestLootFollowsChances() { // job 42
        String[] k = ("obsidianArmor.ancient_city_chance O||| obsidianArmor.bastion_chance |O|| obsidianArmor.end_city_chance ||O| "
                + "songs.chests.ancient_city S||| songs.chests.bastion_treasure |S|| songs.chests.end_city_treasure ||S| "
                + "endersword.ancient_city_chance E||| endersword.bastion_chance |E|| endersword.end_city_chance ||E| "
                + "nethersword.bastion_chance |N|| nethersword.nether_bridge_chance |||N").split(" ");
        for (int i = 0; i < k.length; i += 2) set(k[i], 0);
        for (int i = 0; i < k.length; i += 2) {
            set(k[i], 1);
            assertEquals(k[i + 1], loot(ANCIENT_CITY) + "|" + loot(BASTION_TREASURE) + "|" + loot(END_CITY_TREASURE) + "|"
                    + loot(NETHER_BRIDGE) + loot(SIMPLE_DUNGEON), k[i]);
            set(k[i], 0);
        }
    }

    LivingEntity guardian() { return (LivingEntity) w.spawnEntity(new Location(w, 5, 64, 5), EntityType.ELDER_GUARDIAN); }

    /**
     * With the normal chance at 0, a player's direct kill drops no song; a kill by an
     * instant-damage potion Ann threw drops one. With the normal chance at 1, a kill with no
     * damager still drops nothing, but Ann's direct kill does.
     */
    @Test void elderGuardianKilledByPlayerDropsSong() { // job 43
        p = join("Ann");
        w = p.getWorld();
        set("songs.mobs.elder_guardian.normal_chance", 0);
        set("songs.mobs.elder_guardian.instant_damage_chance", 1);
        guardian().damage(100, p);
        assertEquals(0, dropped(null));
        StandInEntity.PotionImpl potion = (StandInEntity.PotionImpl) w.spawnEntity(new Location(w, 5, 65, 5), EntityType.POTION);
        potion.setShooter(p);
        potion.effects.add(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 1, 1, false, false));
        guardian().damage(100, potion);
        assertEquals(1, dropped(null));
        set("songs.mobs.elder_guardian.normal_chance", 1);
        guardian().damage(100);
        assertEquals(1, dropped(null));
        guardian().damage(100, p);
        assertEquals(2, dropped(null));
    }

    /**
     * A cancelled spawner break and a break of another block drop nothing; only the real spawner
     * break drops one song.
     */
    @Test void spawnerBreakDropsSong() { // job 44
        p = join("Ann");
        w = p.getWorld();
        set("songs.blocks.spawner", 1);
        Block b = w.getBlockAt(5, 63, 5);
        b.setType(Material.SPAWNER);
        BlockBreakEvent cancelled = new BlockBreakEvent(b, p);
        cancelled.setCancelled(true);
        fire(cancelled);
        fire(new BlockBreakEvent(w.getBlockAt(6, 63, 5), p));
        assertEquals(0, dropped(null));
        fire(new BlockBreakEvent(b, p));
        assertEquals(1, dropped(null));
    }

    static <T> T field(Object o, String name, Class<T> type) throws ReflectiveOperationException { return type.cast(field(o, name)); }

    /**
     * Looks up the field on the object's runtime class only, so inherited fields are not found.
     * Checked reflection errors are wrapped so the call can run inside a Runnable lambda.
     */
    static void setField(Object o, String name, Object v) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
