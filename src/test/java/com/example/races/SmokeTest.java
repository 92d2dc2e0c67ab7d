package com.example.races;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class SmokeTest extends PluginTestBase {
    @Test void info() {
        StandInPlayer p = join("Steve");
        type(p, "/race info");
        assertTrue(got(p, "FILINIAL"));
    }
}
