// Stand-in for Paper 1.21.4's API (see stubs/README): only what src/main calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
