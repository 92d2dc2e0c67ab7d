package com.example.races;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server in a temporary folder and loads the plugin from target/classes through
 * its plugin.yml, as a server loads the jar.
 */
abstract class PluginTestBase {
    @TempDir Path dir;
    StandInServer server;
    RacePlugin plugin;

    @BeforeEach void startServer() throws Exception { start(); }

    @AfterEach void stopServer() { server.stop(); }

    void start() throws Exception {
        server = new StandInServer(dir.toFile());
        plugin = (RacePlugin) server.loadPlugin(new File("target/classes"));
    }

    StandInPlayer join(String name) { return server.join(name); }

    StandInPlayer op(String name) {
        StandInPlayer p = server.join(name);
        p.setOp(true);
        return p;
    }

    /** The player types a chat line, such as "/race info". */
    void type(StandInPlayer p, String line) { server.chat(p, line); }

    void console(String command) { server.dispatch(server.console, command); }

    static boolean got(StandInPlayer p, String text) { return p.messages.stream().anyMatch(m -> m.contains(text)); }

    boolean consoleGot(String text) { return server.console.messages.stream().anyMatch(m -> m.contains(text)); }

    File dataFile(String name) { return new File(dir.toFile(), "plugins/Races/" + name); }

    /** A private field of a plugin object, for state that only lives in memory (timers, cooldowns). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    RacesListener races() throws ReflectiveOperationException { return field(plugin, "racesListener"); }
}
