// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

public class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) { this.material = material; this.pattern = pattern; }

    @Override public boolean equals(Object o) {
        return o instanceof ArmorTrim t && t.material == material && t.pattern == pattern;
    }

    @Override public int hashCode() { return Objects.hash(material, pattern); }
}
