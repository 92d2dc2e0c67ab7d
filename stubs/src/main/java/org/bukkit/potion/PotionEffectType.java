// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.potion;

/**
 * Each type is a bare object whose toString is its name; Bukkit's types are keyed registry
 * entries.
 */
public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("speed") {};
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness") {};
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength") {};
    public static final PotionEffectType INSTANT_DAMAGE = new PotionEffectType("instant_damage") {};
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost") {};
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration") {};
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance") {};
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance") {};
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness") {};
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision") {};
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness") {};
    public static final PotionEffectType HEALTH_BOOST = new PotionEffectType("health_boost") {};
    public static final PotionEffectType DARKNESS = new PotionEffectType("darkness") {};

    private final String key;

    private PotionEffectType(String key) { this.key = key; }

    @Override public String toString() { return key; }
}
