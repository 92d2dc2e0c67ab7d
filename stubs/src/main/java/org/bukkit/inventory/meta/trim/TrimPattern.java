// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.inventory.meta.trim;

/**
 * Bare objects with no key; Bukkit's patterns are keyed registry entries.
 */
public interface TrimPattern {
    TrimPattern SENTRY = new TrimPattern() {};
    TrimPattern DUNE = new TrimPattern() {};
    TrimPattern COAST = new TrimPattern() {};
    TrimPattern WILD = new TrimPattern() {};
    TrimPattern WARD = new TrimPattern() {};
    TrimPattern EYE = new TrimPattern() {};
    TrimPattern VEX = new TrimPattern() {};
    TrimPattern TIDE = new TrimPattern() {};
    TrimPattern SNOUT = new TrimPattern() {};
    TrimPattern RIB = new TrimPattern() {};
    TrimPattern SPIRE = new TrimPattern() {};
    TrimPattern HOST = new TrimPattern() {};
    TrimPattern RAISER = new TrimPattern() {};
    TrimPattern SHAPER = new TrimPattern() {};
    TrimPattern SILENCE = new TrimPattern() {};
    TrimPattern WAYFINDER = new TrimPattern() {};
    TrimPattern FLOW = new TrimPattern() {};
    TrimPattern BOLT = new TrimPattern() {};
}
