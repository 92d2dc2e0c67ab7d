// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit;

/**
 * Holds only these constants, far fewer than Bukkit's Material enum, so any other material is
 * absent from this stub.
 */
public enum Material {
    AIR, WATER, LAVA, STONE(true), BEDROCK(true), BARRIER(true), SPAWNER(true), ICE(true), BLUE_ICE(true),
    REDSTONE_BLOCK(true), HONEY_BLOCK(true), HONEYCOMB_BLOCK(true), SLIME_BLOCK(true), EMERALD_BLOCK(true),
    COMMAND_BLOCK(true), CHAIN_COMMAND_BLOCK(true), REPEATING_COMMAND_BLOCK(true), END_PORTAL_FRAME(true),
    END_PORTAL, END_GATEWAY, NETHER_PORTAL, DRAGON_EGG(true), LIGHT_GRAY_STAINED_GLASS_PANE(true), CHEST(true),
    NETHER_STAR, DIAMOND_PICKAXE, NETHERITE_SWORD, ELYTRA, TURTLE_HELMET,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    private final boolean solid;

    Material() { this(false); }

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }

    /** Tools, weapons and armor do not stack; everything else stacks to 64. */
    public int getMaxStackSize() {
        String n = name();
        return n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS") || this == ELYTRA ? 1 : 64;
    }
}
