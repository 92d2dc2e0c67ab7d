// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }

    public static String stripColor(String input) { return input == null ? null : input.replaceAll("\u00a7[0-9a-fk-or]", ""); }
}
