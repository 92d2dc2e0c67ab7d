package com.example.races;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stores per-player data in players.yml inside the plugin's data folder, under keys of the form
 * "<uuid>.<field>". The constructor creates the file if missing and loads it once. Getters read
 * the in-memory configuration with defaults, and each setter writes the whole file immediately
 * through save(). I/O errors are printed rather than thrown, so callers never see a failed write.
 */
public class PlayerDataManager {
    private final Plugin plugin;
    private final File file;
    private final FileConfiguration cfg;

    public PlayerDataManager(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "players.yml");
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) { e.printStackTrace(); }
        }
        this.cfg = YamlConfiguration.loadConfiguration(file);
    }

    public Race getRace(UUID uuid) {
        String r = cfg.getString(uuid + ".race", null);
        // Returns null when no race is stored; otherwise the stored name goes through
        // Race.fromString().
        return r == null ? null : Race.fromString(r);
    }
    public void setRace(UUID uuid, Race race) {
        // Setting null removes the key, so a later getRace() returns null.
        if (race == null) cfg.set(uuid + ".race", null);
        else cfg.set(uuid + ".race", race.name());
        save();
    }

    // Эндер-рыцарь
    public boolean isEnderKnight(UUID uuid) { return cfg.getBoolean(uuid + ".enderKnight", false); }
    public void setEnderKnight(UUID uuid, boolean v) { cfg.set(uuid + ".enderKnight", v); save(); }

    // Прогресс: убийства за неделю, время начала и время онлайна
    public int getWeeklyKills(UUID uuid) { return cfg.getInt(uuid + ".jkills", 0); }
    /**
     * Reads the current count (0 if absent), adds one and saves, so 4 becomes 5.
     */
    public void addWeeklyKill(UUID uuid) { cfg.set(uuid + ".jkills", getWeeklyKills(uuid)+1); save(); }

    public long getProgressStart(UUID uuid) { return cfg.getLong(uuid + ".jstart", 0L); }
    public void setProgressStart(UUID uuid, long t) { cfg.set(uuid + ".jstart", t); save(); }

    public long getOnlineMillis(UUID uuid) { return cfg.getLong(uuid + ".jonline", 0L); }
    public void setOnlineMillis(UUID uuid, long v) { cfg.set(uuid + ".jonline", v); save(); }

    // Токены смены расы
    public int getChangeTokens(UUID uuid) { return cfg.getInt(uuid + ".changeTokens", 0); }
    /**
     * Negative values clamp to 0. Setting -3 stores 0, and addChangeTokens(uuid, -5) from 2 also
     * stores 0.
     */
    public void setChangeTokens(UUID uuid, int value) { cfg.set(uuid + ".changeTokens", Math.max(0, value)); save(); }
    public void addChangeTokens(UUID uuid, int add) { setChangeTokens(uuid, getChangeTokens(uuid) + add); }
    /**
     * With 2 tokens this stores 1 and returns true. With 0 it returns false and writes nothing.
     */
    public boolean useChangeToken(UUID uuid) {
        int have = getChangeTokens(uuid);
        if (have <= 0) return false;
        setChangeTokens(uuid, have - 1);
        return true;
    }

    /**
     * Writes every player's data in one call, so each setter rewrites the full file.
     */
    public void save() { try { cfg.save(file); } catch (IOException e) { e.printStackTrace(); } }
    public boolean isFreeTakeGiven(java.util.UUID uuid) {
        return cfg.getBoolean(uuid + ".freeTakeGiven", false);
    }
    public void setFreeTakeGiven(java.util.UUID uuid, boolean v) {
        cfg.set(uuid + ".freeTakeGiven", v); save();
    }

}
