// Stand-in for the Paper 1.21.4 server's plugin loading (see README.md).
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** The class loader of one plugin jar or folder; it builds the plugin's main class. */
public final class PluginClassLoader extends URLClassLoader {
    static String loadingName;
    static File loadingDataFolder;
    static ClassLoader loadingLoader;

    public PluginClassLoader(File source, ClassLoader parent) throws MalformedURLException {
        super(new URL[]{source.toURI().toURL()}, parent);
    }

    public synchronized JavaPlugin createPlugin(String mainClass, String name, File dataFolder) throws ReflectiveOperationException {
        loadingName = name; loadingDataFolder = dataFolder; loadingLoader = this;
        try {
            return Class.forName(mainClass, true, this).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            loadingName = null; loadingDataFolder = null; loadingLoader = null;
        }
    }
}
