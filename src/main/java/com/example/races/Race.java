/*
 * Lists the playable races and parses a name case-insensitively, returning null for unknown or
 * null input.
 */
package com.example.races;

public enum Race {
    ARDONI, JAGHOTANS, HUMAN, MAGNORITE, NETHERLANDER, FILINIAL;
    public static Race fromString(String s) {
        try { return Race.valueOf(s.toUpperCase()); } catch (Exception e) { return null; }
    }
}
