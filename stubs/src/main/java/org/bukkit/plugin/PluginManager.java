// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event) throws IllegalStateException;
    Plugin[] getPlugins();
}
