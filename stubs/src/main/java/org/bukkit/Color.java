// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int red, int green, int blue) { return new Color((red << 16) | (green << 8) | blue); }
}
