// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.loot;

public enum LootTables {
    ANCIENT_CITY, BASTION_TREASURE, END_CITY_TREASURE, NETHER_BRIDGE, SIMPLE_DUNGEON;

    private final LootTable table = new LootTable() {};

    public LootTable getLootTable() { return table; }
}
