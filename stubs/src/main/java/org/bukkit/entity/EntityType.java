// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ENDERMAN, WITHER_SKELETON, ELDER_GUARDIAN, PIGLIN, ZOMBIE, PIG, SMALL_FIREBALL, FIREBALL, ARROW, POTION, ITEM
}
