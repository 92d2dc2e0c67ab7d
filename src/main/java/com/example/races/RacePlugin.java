/*
 * Starts the plugin. On enable it fills in missing config defaults, then builds the player data
 * store, the armor, sword and song components and their persistent-data keys. It registers every
 * listener and connects the /race command. Each component is created once and exposed through an
 * accessor, so other classes share these instances through get(). The construction order matters:
 * data is created before NetherSword, RacesListener, RaceJoinListener and RaceCommand, which all
 * take it.
 */
package com.example.races;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RacePlugin extends JavaPlugin {
    private PlayerDataManager data;
    private ObsidianArmor obsidianArmor;
    private Songs songs;
    private EnderSword enderSword;
    private NetherSword netherSword;
    private RacesListener racesListener;

    private NamespacedKey enderSwordKey;
    private NamespacedKey netherSwordKey;
    private NamespacedKey songKey;
    private NamespacedKey songTakesKey;

    /**
     * Returns the one instance Bukkit created for this class, so static code can reach the
     * accessors below.
     */
    public static RacePlugin get() { return JavaPlugin.getPlugin(RacePlugin.class); }

    @Override public void onEnable() {
        // This writes the bundled config only when no config file exists; the checks below then
        // repair individual keys.
        saveDefaultConfig();
        // Default changes count = 0
        if (!getConfig().isInt("freetake")) getConfig().set("freetake", 0);
        // A missing or non-integer value is overwritten, so for example a string "25" becomes the
        // default 25, and saveConfig writes the result to disk.
        if (!getConfig().isInt("enderknightChancePercent")) getConfig().set("enderknightChancePercent", 25);
        saveConfig();

        data = new PlayerDataManager(this);

        enderSwordKey = new NamespacedKey(this, "ender_sword");
        netherSwordKey = new NamespacedKey(this, "nether_sword");
        songKey = new NamespacedKey(this, "song_id");
        songTakesKey = new NamespacedKey(this, "song_takes");

        // This key is created inline and not kept in a field, so it is reachable only through
        // ObsidianArmor.
        obsidianArmor = new ObsidianArmor(this, new NamespacedKey(this, "obsidian_mark"));
        enderSword = new EnderSword(this, enderSwordKey);
        songs = new Songs(this);
        netherSword = new NetherSword(this, netherSwordKey, data);

        // listeners
        racesListener = new RacesListener(this, data, songs, obsidianArmor);
        Bukkit.getPluginManager().registerEvents(racesListener, this);
        Bukkit.getPluginManager().registerEvents(new LootListener(this, obsidianArmor, enderSword, netherSword, songs), this);
        // NetherSword, EnderSword and Songs are both components and listeners, so the instances
        // exposed by the accessors are the same ones receiving events.
        Bukkit.getPluginManager().registerEvents(netherSword, this);
        Bukkit.getPluginManager().registerEvents(enderSword, this);
        Bukkit.getPluginManager().registerEvents(songs, this);
        Bukkit.getPluginManager().registerEvents(new RaceJoinListener(this, data), this);

        // commands
        RaceCommand cmd = new RaceCommand(this, data, obsidianArmor, songs, enderSword, netherSword);
        // getCommand returns null when plugin.yml does not declare "race"; then the command is
        // skipped instead of enable failing.
        if (getCommand("race")!=null) { getCommand("race").setExecutor(cmd); getCommand("race").setTabCompleter(new RaceTab()); }

        getLogger().info("RacePlugin enabled for Paper 1.21.4");
    }

    /**
     * These accessors return null until onEnable has run.
     */
    public PlayerDataManager data(){ return data; }
    public ObsidianArmor obsidian(){ return obsidianArmor; }
    public Songs songs(){ return songs; }
    public EnderSword enderSword(){ return enderSword; }
    public NetherSword netherSword(){ return netherSword; }

    public NamespacedKey songKey(){ return songKey; }
    public NamespacedKey songTakesKey(){ return songTakesKey; }

    /**
     * Uses the RacesListener registered in onEnable, so its timers and in-memory state stay single.
     */
    public void applyEffects(Player p){ racesListener.applyPersistentEffects(p); }
}
