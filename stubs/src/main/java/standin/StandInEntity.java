// Stand-in for the Paper 1.21.4 server (see README.md): entities: the base, living ones, monsters,
// projectiles and dropped items. Nothing moves by itself: velocity is kept, not applied.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private float fallDistance;
    private boolean invulnerable, gravity = true, persistent = true, valid;
    protected boolean dead;
    private EntityDamageEvent lastDamageCause;
    private final StandInDataContainer data = new StandInDataContainer();

    protected StandInEntity(EntityType type, UUID id) { this.type = type; this.id = id; }

    static StandInEntity create(EntityType type) {
        return switch (type) {
            case ENDERMAN -> new EndermanImpl();
            case ELDER_GUARDIAN, PIGLIN, ZOMBIE, WITHER_SKELETON -> new Mob(type);
            case PIG -> new Living(type, UUID.randomUUID());
            case SMALL_FIREBALL -> new SmallFireballImpl();
            case FIREBALL -> new LargeFireballImpl();
            case ARROW -> new ArrowImpl();
            case POTION -> new PotionImpl();
            case PLAYER, ITEM -> null;
        };
    }

    void spawnAt(Location at) {
        location = at.clone();
        valid = true;
        ((StandInWorld) at.getWorld()).entities.add(this);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Always true, even once removed; Paper returns false for a removed entity or one with
     * passengers.
     */
    @Override public boolean teleport(Location to) {
        if (to.getWorld() != location.getWorld()) {
            ((StandInWorld) location.getWorld()).entities.remove(this);
            ((StandInWorld) to.getWorld()).entities.add(this);
        }
        location = to.clone();
        return true;
    }

    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> found = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        found.remove(this);
        return found;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isValid() { return valid && !dead; }
    @Override public boolean isDead() { return dead; }

    /**
     * isDead stays false here; in Paper a removed entity reports isDead as true.
     */
    @Override public void remove() {
        valid = false;
        ((StandInWorld) location.getWorld()).entities.remove(this);
    }

    /**
     * Only a water block at the feet counts, not waterlogged blocks or bubble columns as in Paper.
     */
    @Override public boolean isInWaterOrBubbleColumn() { return location.getBlock().getType() == Material.WATER; }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    @Override public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }
    @Override public StandInDataContainer getPersistentDataContainer() { return data; }
    @Override public void sendMessage(String message) {}
    @Override public String getName() { return type.name(); }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String name) { return false; }

    public static class Living extends StandInEntity implements LivingEntity {
        private double health = 20;
        private final StandInAttribute maxHealth = new StandInAttribute();
        private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        private Player killer;

        protected Living(EntityType type, UUID id) { super(type, id); }

        @Override public double getHealth() { return health; }

        /** Health 0 kills. */
        @Override public void setHealth(double health) {
            // Clamps below 0 and has no upper bound; Paper throws for health below 0 or above the
            // maximum.
            this.health = Math.max(0, health);
            if (this.health == 0 && !dead) { dead = true; die(); }
        }

        @Override public void damage(double amount) { damage(amount, null); }

        /** Goes through the damage events; resistance takes a fifth off per level. */
        @Override public void damage(double amount, Entity source) {
            if (dead || isInvulnerable()) return;
            EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                    : new EntityDamageByEntityEvent(source, this, source instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            setLastDamageCause(event);
            // Only resistance lowers damage, after the event: amplifier 1 gives 1 - 0.2*2 = 0.6,
            // so 10 becomes 6; Paper's armour and post-hit immunity are absent.
            double dealt = event.getDamage();
            PotionEffect resistance = effects.get(PotionEffectType.RESISTANCE);
            if (resistance != null) dealt *= Math.max(0, 1 - 0.2 * (resistance.getAmplifier() + 1));
            // Any player hit sets the killer for good; vanilla forgets a player's hit after a
            // short time.
            if (source instanceof Player p) killer = p;
            else if (source instanceof Projectile pr && pr.getShooter() instanceof Player p) killer = p;
            setHealth(health - dealt);
        }

        protected void die() {
            // An empty drop list, where Paper passes the mob's loot.
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>()));
            remove();
        }

        /**
         * Only max health exists here; Paper's living entities have others, such as movement
         * speed.
         */
        @Override public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealth : null; }
        /**
         * Replaces the same type outright and fires no event; vanilla keeps the stronger or longer
         * effect.
         */
        @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
        @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
        @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
        @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
        @Override public Player getKiller() { return killer; }
        /**
         * A fixed 1.62 for every kind; Paper uses each entity's own eye height.
         */
        @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

        /** The first block along the look that is not air or a fluid. */
        @Override public Block getTargetBlockExact(int maxDistance) {
            Location eye = getEyeLocation();
            Vector dir = eye.getDirection();
            for (double d = 0; d <= maxDistance; d += 0.05) {
                Block b = eye.clone().add(dir.clone().multiply(d)).getBlock();
                if (b.getType() != Material.AIR && b.getType() != Material.WATER && b.getType() != Material.LAVA) return b;
            }
            return null;
        }

        void tickEffects() {
            effects.replaceAll((t, e) -> e.withDuration(e.getDuration() - 1));
            effects.values().removeIf(e -> e.getDuration() <= 0);
        }
    }

    public static class Mob extends Living implements Monster {
        private LivingEntity target;

        Mob(EntityType type) { super(type, UUID.randomUUID()); }

        @Override public void setTarget(LivingEntity target) { this.target = target; }
        @Override public LivingEntity getTarget() { return target; }
    }

    public static class EndermanImpl extends Mob implements Enderman { EndermanImpl() { super(EntityType.ENDERMAN); } }

    public static class Missile extends StandInEntity implements Projectile {
        private ProjectileSource shooter;

        Missile(EntityType type) { super(type, UUID.randomUUID()); }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { shooter = source; }
    }

    public static class FireballImpl extends Missile implements Fireball {
        private boolean incendiary;
        private float yield = 1;

        FireballImpl(EntityType type) { super(type); }

        @Override public void setIsIncendiary(boolean isIncendiary) { incendiary = isIncendiary; }
        @Override public void setYield(float yield) { this.yield = yield; }
    }

    public static class SmallFireballImpl extends FireballImpl implements SmallFireball { SmallFireballImpl() { super(EntityType.SMALL_FIREBALL); } }

    public static class LargeFireballImpl extends FireballImpl implements LargeFireball { LargeFireballImpl() { super(EntityType.FIREBALL); } }

    public static class ArrowImpl extends Missile implements Arrow { ArrowImpl() { super(EntityType.ARROW); } }

    /** A thrown potion; its effects are filled in by whoever throws it. */
    public static class PotionImpl extends Missile implements ThrownPotion {
        public final List<PotionEffect> effects = new ArrayList<>();

        PotionImpl() { super(EntityType.POTION); }

        @Override public Collection<PotionEffect> getEffects() { return effects; }
    }

    public static class Drop extends StandInEntity implements Item {
        private final ItemStack stack;

        Drop(ItemStack stack) { super(EntityType.ITEM, UUID.randomUUID()); this.stack = stack; }

        @Override public ItemStack getItemStack() { return stack; }
    }
}
