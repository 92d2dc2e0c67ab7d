// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit;

/** Particles are drawn by nobody here: the stand-in world ignores them. */
public enum Particle {
    DUST, LARGE_SMOKE, PORTAL;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
    }
}
