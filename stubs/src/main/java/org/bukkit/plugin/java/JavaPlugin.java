// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final String name = PluginClassLoader.loadingName;
    private final File dataFolder = PluginClassLoader.loadingDataFolder;
    private final ClassLoader classLoader = PluginClassLoader.loadingLoader;
    private final Logger logger = Logger.getLogger(name);
    private FileConfiguration config;

    public JavaPlugin() {
        if (name == null) throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new Handler() {
                @Override public void publish(LogRecord r) { System.out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage()); }
                @Override public void flush() {}
                @Override public void close() {}
            });
        }
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // Takes the first plugin that is an instance of the class; Bukkit finds it through the
        // class's loader.
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) if (clazz.isInstance(p)) return clazz.cast(p);
        throw new IllegalStateException("No plugin of " + clazz);
    }

    @Override public final String getName() { return name; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public FileConfiguration getConfig() {
        // No defaults from the embedded config.yml are set, unlike Bukkit's getConfig.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); }
        catch (IOException e) { logger.severe("Could not save config.yml: " + e); }
    }

    /** Copies config.yml out of the plugin when the data folder has none. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) { logger.severe("Could not save config.yml: " + e); }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = Bukkit.getServer().getPluginCommand(name);
        // Only the name as given; Bukkit also lower-cases it and tries the plugin-prefixed form.
        return command != null && command.getPlugin() == this ? command : null;
    }
}
