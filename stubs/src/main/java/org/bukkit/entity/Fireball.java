// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.entity;

public interface Fireball extends Projectile {
    void setIsIncendiary(boolean isIncendiary);
    void setYield(float yield);
}
