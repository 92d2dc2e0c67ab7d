// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls; handlers run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
