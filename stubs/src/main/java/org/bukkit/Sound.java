// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit;

/** Sounds are played to nobody here: the stand-in world ignores them. */
public interface Sound {
    Sound BLOCK_AMETHYST_BLOCK_CHIME = new Sound() {};
    Sound BLOCK_AMETHYST_BLOCK_RESONATE = new Sound() {};
    Sound BLOCK_BEACON_ACTIVATE = new Sound() {};
    Sound BLOCK_BEACON_DEACTIVATE = new Sound() {};
    Sound BLOCK_BEACON_POWER_SELECT = new Sound() {};
    Sound BLOCK_NOTE_BLOCK_CHIME = new Sound() {};
    Sound BLOCK_REDSTONE_TORCH_BURNOUT = new Sound() {};
    Sound BLOCK_STONE_BREAK = new Sound() {};
    Sound ENTITY_BLAZE_SHOOT = new Sound() {};
    Sound ENTITY_ENDERMAN_AMBIENT = new Sound() {};
    Sound ENTITY_ENDERMAN_TELEPORT = new Sound() {};
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = new Sound() {};
    Sound ENTITY_GENERIC_EXPLODE = new Sound() {};
    Sound ENTITY_GHAST_SHOOT = new Sound() {};
    Sound ENTITY_SLIME_JUMP = new Sound() {};
    Sound ENTITY_WITHER_SPAWN = new Sound() {};
    Sound ITEM_ARMOR_EQUIP_ELYTRA = new Sound() {};
    Sound ITEM_ARMOR_EQUIP_LEATHER = new Sound() {};
}
