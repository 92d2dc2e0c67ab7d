// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect") {};
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch") {};
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking") {};
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse") {};

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override public String toString() { return key; }
}
