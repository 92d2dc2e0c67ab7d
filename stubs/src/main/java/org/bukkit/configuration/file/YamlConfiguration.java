// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    @Override public String saveToString() { return root.isEmpty() ? "" : yaml().dump(root); }

    @Override @SuppressWarnings("unchecked")
    public void loadFromString(String contents) throws IOException {
        Object loaded = yaml().load(contents);
        // Bukkit throws InvalidConfigurationException here; this stub uses IOException.
        if (loaded != null && !(loaded instanceof Map)) throw new IOException("Top level is not a Map.");
        root = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
    }

    /** A missing or broken file gives an empty configuration; the error is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
