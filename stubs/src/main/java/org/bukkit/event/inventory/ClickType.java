// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, NUMBER_KEY }
