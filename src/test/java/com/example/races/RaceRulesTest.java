/*
 * Exercises the race plugin's per-race rules by firing Bukkit events and ticking the test server,
 * then asserting on cancellation, chat messages, effects, health, inventories and nearby mobs.
 * Players are made with as, which joins them and then sets the race by console command, so each
 * race is in place before any event is fired. Events go through the plugin manager in refused and
 * fire. Before its message check, refused clears the player's messages, so the check only sees
 * what that one event produced. Timer tests reach maps held by races() by field name and rewrite
 * them rather than wait real time.
 */
package com.example.races;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.*;
import static org.bukkit.potion.PotionEffectType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RaceRulesTest extends PluginTestBase {
    static final String NO_ARMOR = "Твоя раса не может носить броню.";
    static final String OBS = "Только Эндер-рыцари могут носить обсидиановую броню.";
    /**
     * Filler the tests expect in each locked inventory slot; the locked-row test checks indexes 9
     * to 17 for it.
     */
    static final Material PANE = Material.LIGHT_GRAY_STAINED_GLASS_PANE;

    /**
     * Joins first and sets the race after, so the returned player already has the race when the
     * caller fires events.
     */
    StandInPlayer as(String name, String race) {
        StandInPlayer p = join(name);
        console("race set " + name + " " + race);
        return p;
    }

    /** Fires e after clearing p's messages: cancelled, and msg (if any) sent to p. */
    boolean refused(StandInPlayer p, Event e, String msg) {
        p.messages.clear();
        server.getPluginManager().callEvent(e);
        // Throws ClassCastException if e is not Cancellable. With a null msg only cancellation is
        // checked; the human armor case relies on this and then checks for no messages at all.
        return ((Cancellable) e).isCancelled() && (msg == null || got(p, msg));
    }

    /**
     * Unlike refused, this leaves earlier messages alone and checks none. True means some listener
     * cancelled, so assertFalse(fire(...)) means the action is allowed.
     */
    boolean fire(Event e) {
        server.getPluginManager().callEvent(e);
        return ((Cancellable) e).isCancelled();
    }

    /**
     * Raw slots 0 to 8 are typed ARMOR and all others CONTAINER, so 5 and 6 act as armor slots and
     * 12, 20 and 37 as inventory. The key only matters for NUMBER_KEY clicks, where it is the
     * hotbar slot.
     */
    static InventoryClickEvent click(StandInPlayer p, int raw, ClickType c, ItemStack cursor, int key) {
        return new InventoryClickEvent(p, raw < 9 ? SlotType.ARMOR : SlotType.CONTAINER, raw, c, cursor, key);
    }

    /**
     * A left click on raw slot 6 with the item on the cursor, the plain way of putting armor on.
     */
    static InventoryClickEvent wear(StandInPlayer p, ItemStack it) { return click(p, 6, ClickType.LEFT, it, 0); }

    static ItemStack item(Material m) { return new ItemStack(m); }

    /**
     * Changes the block the player stands in, not the one below, so the player is inside the water
     * or lava.
     */
    static void stand(StandInPlayer p, Material m) { p.getLocation().getBlock().setType(m); }

    /**
     * dx moves the spawn along +X at the same height, so mob(p, t, 20) is 20 blocks from p.
     */
    static Monster mob(StandInPlayer near, EntityType t, double dx) {
        return (Monster) near.getWorld().spawnEntity(near.getLocation().add(dx, 0, 0), t);
    }

    /**
     * Scans the whole world, not just p's surroundings, so counts include endermen spawned for any
     * reason.
     */
    static List<Monster> endermen(StandInPlayer p) {
        return p.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.ENDERMAN).map(e -> (Monster) e).toList();
    }

    @Test void magnoriteRules() { // job 21
        StandInPlayer m = as("Mag", "MAGNORITE");
        // Low food and a fresh regeneration effect are set first so the water tick below can be
        // seen to remove the effect and fill food to 20.
        m.setFoodLevel(3);
        m.addPotionEffect(new PotionEffect(REGENERATION, 400, 0, true, false));
        stand(m, Material.WATER);
        server.tick(20);
        assertEquals(7, m.getHealth(), 1e-9); // 5 less resistance II
        assertFalse(m.hasPotionEffect(REGENERATION));
        assertEquals(20, m.getFoodLevel());
        stand(m, Material.LAVA);
        server.tick(20);
        assertTrue(m.hasPotionEffect(REGENERATION));
        assertTrue(fire(new FoodLevelChangeEvent(m, 10)));
        m.removePotionEffect(REGENERATION);
        // No tick runs between removing regeneration and this lava damage, so the effect's return
        // is expected from the damage event itself.
        assertTrue(fire(new EntityDamageEvent(m, LAVA, 4)));
        assertTrue(m.hasPotionEffect(REGENERATION));
        Monster z = mob(m, EntityType.ZOMBIE, 2);
        z.damage(1, m);
        assertEquals(12, z.getHealth(), 1e-9);
        // A known velocity of 1 along X before the zombie's hit lets the next tick be checked
        // against the 0.6 the plugin is expected to leave.
        m.setVelocity(new Vector(1, 0, 0));
        m.damage(1, z);
        server.tick(1);
        assertEquals(0.6, m.getVelocity().getX(), 1e-9);
        assertTrue(refused(m, new VehicleEnterEvent(m), "Магнориты не могут использовать транспорт."));
    }

    @Test void netherlanderRules() { // job 22
        StandInPlayer n = as("Neth", "NETHERLANDER"), n2 = as("Neth2", "NETHERLANDER"), bob = join("Bob");
        assertTrue(fire(new EntityDamageEvent(n, LAVA, 4)) && fire(new EntityDamageEvent(n, FIRE, 4)));
        EntityTargetEvent piglin = new EntityTargetEvent(mob(n, EntityType.PIGLIN, 3), n);
        // The event is pre-cancelled, yet fire must return false. The plugin is expected to
        // un-cancel piglin targeting of netherlanders, not merely leave it alone.
        piglin.setCancelled(true);
        assertFalse(fire(piglin));
        // Skeletons at 5 and 20 blocks bracket the defense range. The near one may not target the
        // netherlander, and only it turns on Bob after Bob's hit.
        Monster near = mob(n, EntityType.WITHER_SKELETON, 5), far = mob(n, EntityType.WITHER_SKELETON, 20);
        assertTrue(fire(new EntityTargetEvent(near, n)));
        n.damage(1, bob);
        assertSame(bob, near.getTarget());
        assertNull(far.getTarget());
        // The target is cleared first, so a null afterwards shows that a hit from another
        // netherlander draws no defender.
        near.setTarget(null);
        n.damage(1, n2);
        assertNull(near.getTarget());
    }

    @Test void filinialRules() { // job 23
        StandInPlayer f = as("Fil", "FILINIAL");
        stand(f, Material.WATER);
        server.tick(20);
        assertEquals(2, f.getPotionEffect(SLOWNESS).getAmplifier());
        assertTrue(f.hasPotionEffect(BLINDNESS) && f.hasPotionEffect(DARKNESS));
        f.removePotionEffect(BLINDNESS);
        server.tick(20);
        assertFalse(f.hasPotionEffect(BLINDNESS)); // only on entering
        assertTrue(fire(new EntityDamageEvent(f, FALL, 5)));
    }

    @Test void enderKnightWatchersAndDefenders() throws Exception { // job 24
        // Set before as() so that Knight, though HUMAN, gets the Ender Knight behavior this test
        // depends on.
        console("race enderknight change set 100");
        StandInPlayer k = as("Knight", "HUMAN"), bob = join("Bob");
        server.tick(20);
        int first = endermen(k).size();
        assertTrue(first > 0);
        // Each watcher is expected 20 blocks away, give or take just over one block.
        for (Monster e : endermen(k)) assertEquals(20, e.getLocation().distance(k.getLocation()), 1.001);
        Map<UUID, Long> next = field(races(), "nextWatcherTime");
        long wait = next.get(k.getUniqueId()) - System.currentTimeMillis();
        // The wait must lie between 3,590,000 ms and five hours ahead; the lower bound is one hour
        // less ten seconds of slack for time spent in the test.
        assertTrue(wait > 3_590_000 && wait <= 5 * 3_600_000, "" + wait);
        server.tick(20);
        assertEquals(first, endermen(k).size());
        // Zero is in the past, so the next second of ticks must add watchers, whereas the
        // untouched value above left the count unchanged.
        next.put(k.getUniqueId(), 0L);
        server.tick(20);
        assertTrue(endermen(k).size() > first);
        // Endermen at 3 and 30 blocks; only the near one should defend the knight against Bob.
        Monster guard = mob(k, EntityType.ENDERMAN, 3), far = mob(k, EntityType.ENDERMAN, 30);
        k.damage(1, bob);
        assertSame(bob, guard.getTarget());
        assertNull(far.getTarget());
        // Clearing the target first means the null after Bob's next hit comes from this command
        // naming Bob with true.
        guard.setTarget(null);
        console("race enderknight Bob true");
        k.damage(1, bob);
        assertNull(guard.getTarget());
    }

    @Test void dragonEggDrawsEndermen() throws Exception { // job 25
        StandInPlayer p = join("Eggy");
        // The egg is only placed in inventory index 5; nothing here selects it as the held item.
        p.getInventory().setItem(5, item(Material.DRAGON_EGG));
        server.tick(20);
        Map<UUID, Long> next = field(races(), "nextEggAttackTime");
        long wait = next.get(p.getUniqueId()) - System.currentTimeMillis();
        // The wait must lie between 590,000 ms (ten minutes less ten seconds) and one hour ahead,
        // with no endermen sent yet.
        assertTrue(wait > 590_000 && wait <= 3_600_000, "" + wait);
        assertTrue(endermen(p).isEmpty());
        next.put(p.getUniqueId(), 1L);
        server.tick(20);
        assertFalse(endermen(p).isEmpty());
        for (Monster e : endermen(p)) {
            double d = e.getLocation().distance(p.getLocation());
            // 11.5 with a tolerance of 3.51 accepts distances from 7.99 to 15.01, so roughly 8 to
            // 15 blocks.
            assertEquals(11.5, d, 3.51);
            assertSame(p, e.getTarget());
        }
        console("race enderknight Eggy true");
        server.tick(20);
        // Becoming an ender knight must drop the egg timer entry entirely, not just push it back.
        assertFalse(next.containsKey(p.getUniqueId()));
    }

    @Test void lockedRowForArdoniAndNetherlander() { // job 26
        StandInPlayer a = as("Ard", "ARDONI"), h = as("Hum", "HUMAN");
        for (int i = 9; i <= 17; i++) assertEquals(PANE, a.getInventory().getItem(i).getType());
        assertEquals(PANE, as("Neth", "NETHERLANDER").getInventory().getItem(9).getType());
        a.getInventory().setItem(13, item(Material.STONE));
        // The pickup's cancel result is ignored. What matters is that after one tick slot 13 is a
        // pane again and the stone was kept elsewhere.
        fire(new EntityPickupItemEvent(a, a.getWorld().dropItemNaturally(a.getLocation(), item(Material.STONE)), 0));
        server.tick(1);
        assertEquals(PANE, a.getInventory().getItem(13).getType());
        assertTrue(a.getInventory().containsAtLeast(item(Material.STONE), 1));
        assertTrue(refused(a, click(a, 12, ClickType.LEFT, null, 0), "Эта полоса инвентаря заблокирована для твоей расы."));
        // Raw 20 lies outside the locked row, and a human has no locked row, so both clicks pass.
        assertFalse(fire(click(a, 20, ClickType.LEFT, null, 0)));
        assertFalse(fire(click(h, 12, ClickType.LEFT, null, 0)));
    }

    @Test void armorRulesPerRace() { // job 27
        StandInPlayer ard = as("Ard", "ARDONI"), mag = as("Mag", "MAGNORITE"), net = as("Net", "NETHERLANDER"),
                jag = as("Jag", "JAGHOTANS"), hum = as("Hum", "HUMAN");
        assertTrue(refused(ard, wear(ard, item(Material.LEATHER_HELMET)), NO_ARMOR));
        assertFalse(fire(wear(ard, item(Material.STONE))));
        // Index 39 is the helmet in Bukkit's player inventory. Taking it off through raw slot 5,
        // by plain or shift click, must still be allowed.
        ard.getInventory().setItem(39, item(Material.LEATHER_HELMET));
        assertFalse(fire(click(ard, 5, ClickType.LEFT, null, 0)));
        assertFalse(fire(click(ard, 5, ClickType.SHIFT_LEFT, null, 0)));
        assertTrue(refused(mag, wear(mag, item(Material.ELYTRA)), NO_ARMOR));
        assertFalse(fire(wear(mag, item(Material.STONE))));
        assertTrue(refused(net, wear(net, item(Material.GOLDEN_BOOTS)), "Нидерландцы не могут носить золотую броню."));
        assertFalse(fire(wear(net, item(Material.NETHERITE_CHESTPLATE))));
        assertTrue(refused(jag, wear(jag, item(Material.NETHERITE_HELMET)), "Джаготанцы могут носить броню не лучше алмазной"));
        assertFalse(fire(wear(jag, item(Material.DIAMOND_CHESTPLATE))));
        // refused with null only checks cancellation; the next line confirms no message was sent
        // either.
        assertFalse(refused(hum, wear(hum, item(Material.NETHERITE_CHESTPLATE)), null));
        assertTrue(hum.messages.isEmpty());
    }

    @Test void everyEquipPathIsRefused() {
        StandInPlayer m = as("Mag", "MAGNORITE");
        ItemStack iron = item(Material.IRON_CHESTPLATE);
        // The chestplate is in hotbar index 2 and inventory index 20 so each path below has a
        // source: cursor, shift-click from 20, number key 2 onto slot 6, a drag over 20 and 6, a
        // dispenser and a right-click in hand.
        m.getInventory().setItem(2, iron);
        m.getInventory().setItem(20, iron);
        assertTrue(refused(m, wear(m, iron), NO_ARMOR));
        assertTrue(refused(m, click(m, 20, ClickType.SHIFT_LEFT, null, 0), NO_ARMOR));
        assertTrue(refused(m, click(m, 6, ClickType.NUMBER_KEY, null, 2), NO_ARMOR));
        assertTrue(refused(m, new InventoryDragEvent(m, iron, Set.of(20, 6)), NO_ARMOR));
        // A drag over container slots 20 and 21 touches no armor slot and stays allowed.
        assertFalse(fire(new InventoryDragEvent(m, iron, Set.of(20, 21))));
        assertTrue(refused(m, new BlockDispenseArmorEvent(m.getLocation().getBlock(), iron, m), NO_ARMOR));
        assertTrue(refused(m, new PlayerInteractEvent(m, Action.RIGHT_CLICK_AIR, iron, EquipmentSlot.HAND), NO_ARMOR));
    }

    @Test void obsidianArmorOnlyForEnderKnights() { // job 28
        // The setting is 0 when Hum joins and 100 when Knight joins, so the two HUMANs differ only
        // in Ender Knight status.
        console("race enderknight change set 0");
        StandInPlayer h = as("Hum", "HUMAN");
        console("race enderknight change set 100");
        StandInPlayer k = as("Knight", "HUMAN");
        // The set is given once by a player command and once by console; either way its chestplate
        // is expected at index 1.
        type(op("Admin"), "/race give Hum OBSIDIAN_SET");
        console("race give Knight OBSIDIAN_SET");
        ItemStack chest = h.getInventory().getItem(1);
        assertEquals(Material.NETHERITE_CHESTPLATE, chest.getType());
        assertTrue(refused(h, wear(h, chest), OBS));
        assertFalse(fire(wear(k, k.getInventory().getItem(1))));
        // Raw 37 is a container slot by click's rule, so these are shift-click equips from the
        // inventory.
        assertTrue(refused(h, click(h, 37, ClickType.SHIFT_LEFT, null, 0), OBS));
        assertFalse(fire(click(k, 37, ClickType.SHIFT_RIGHT, null, 0)));
    }

    @Test void obsidianArmorComesOffNonKnights() {
        console("race enderknight change set 100");
        StandInPlayer h = join("Hum"), k = as("Knight", "HUMAN");
        console("race give Hum OBSIDIAN_SET");
        console("race give Knight OBSIDIAN_SET");
        ItemStack chest = h.getInventory().getItem(1);
        h.getInventory().setItem(1, null);
        // Equipped directly, bypassing the click checks, so the race change below must strip it by
        // itself.
        h.getInventory().setChestplate(chest);
        k.getInventory().setChestplate(k.getInventory().getItem(1));
        console("race set Hum FILINIAL");
        console("race set Knight HUMAN");
        assertNull(h.getInventory().getChestplate());
        // Hum's chestplate goes back into index 1, emptied above, while the Knight keeps his
        // through his own race change.
        assertEquals(chest, h.getInventory().getItem(1));
        assertNotNull(k.getInventory().getChestplate());
        // With all 36 storage slots full there is no room, so the stripped chestplate must end up
        // as a dropped item in the world.
        for (int i = 0; i < 36; i++) h.getInventory().setItem(i, item(Material.STONE));
        h.getInventory().setChestplate(chest);
        console("race set Hum FILINIAL");
        assertNull(h.getInventory().getChestplate());
        assertTrue(h.getWorld().getEntities().stream().anyMatch(e -> e instanceof Item i && chest.equals(i.getItemStack())));
        // Equipped while offline with index 0 freed, so the rejoin must strip it and put it in
        // index 0.
        server.quit(h);
        h.getInventory().setItem(0, null);
        h.getInventory().setChestplate(chest);
        join("Hum");
        assertNull(h.getInventory().getChestplate());
        assertEquals(chest, h.getInventory().getItem(0));
    }
}
