// Stand-in for the Paper 1.21.4 server (see README.md): an in-memory server with the worlds "world" and
// "world_nether". It loads a plugin from its plugin.yml, ticks, and takes console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File root;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> known = new HashMap<>();
    private final List<StandInPlayer> online = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    public final Console console = new Console();

    /** The server keeps its plugins' data under root/plugins. */
    public StandInServer(File root) {
        this.root = root;
        worlds.put("world", new StandInWorld("world"));
        worlds.put("world_nether", new StandInWorld("world_nether"));
        Bukkit.setServer(this);
    }

    /** Loads a plugin jar or class folder from its plugin.yml: commands, permissions, then onEnable. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File source) throws IOException, ReflectiveOperationException {
        String yml;
        if (source.isDirectory()) yml = Files.readString(new File(source, "plugin.yml").toPath(), StandardCharsets.UTF_8);
        else try (JarFile jar = new JarFile(source)) {
            yml = new String(jar.getInputStream(jar.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, Object> desc = new Yaml().load(yml);
        String name = (String) desc.get("name");
        JavaPlugin plugin = new PluginClassLoader(source, getClass().getClassLoader())
                .createPlugin((String) desc.get("main"), name, new File(root, "plugins/" + name));
        // Only each command's name is registered, so plugin.yml aliases are dropped, and
        // permission children are ignored below, unlike Bukkit, which registers both.
        for (String cmd : ((Map<String, Object>) desc.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(cmd.toLowerCase(Locale.ROOT), new PluginCommand(cmd, plugin));
        }
        ((Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of()))
                .forEach((perm, p) -> permissionDefaults.put(perm, String.valueOf(p.get("default"))));
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** A permission's plugin.yml default decides: true, false, op (also when not declared) or not op. */
    boolean hasPermission(StandInPlayer p, String permission) {
        // Decides from plugin.yml defaults and op status alone, with no permission attachments as
        // in Bukkit. An undeclared permission falls to op, as it does in Bukkit.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !p.isOp();
            default -> p.isOp();
        };
    }

    /** A player connects at the spawn of "world"; he keeps his UUID and state when he comes back. */
    public StandInPlayer join(String name) {
        StandInPlayer p = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandInPlayer(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
        p.connect(worlds.get("world").getSpawnLocation());
        online.add(p);
        pluginManager.callEvent(new PlayerJoinEvent(p, name + " joined the game"));
        return p;
    }

    public void quit(StandInPlayer p) {
        pluginManager.callEvent(new PlayerQuitEvent(p, p.getName() + " left the game"));
        online.remove(p);
        p.disconnect();
    }

    /** A chat line; one starting with / goes through PlayerCommandPreprocessEvent, then to the command. */
    public void chat(StandInPlayer p, String line) {
        // Plain chat is only printed and no chat event reaches listeners, whereas the real server
        // fires its asynchronous chat event for each chat line.
        if (!line.startsWith("/")) { System.out.println("<" + p.getName() + "> " + line); return; }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) dispatch(p, event.getMessage().substring(1));
    }

    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        // Only commands from loaded plugin.yml files are found, not vanilla commands, so "/help"
        // itself gives the unknown-command message here.
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void tick() {
        scheduler.tick();
        for (StandInWorld w : worlds.values()) {
            // Living entities only get tickEffects here, while the real server runs full entity
            // ticks on each tick.
            for (StandInEntity e : new ArrayList<>(w.entities)) if (e instanceof StandInEntity.Living l) l.tickEffects();
        }
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        scheduler.cancelTasks();
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    /**
     * Fixed at 16, the default spawn-protection of server.properties, which the real server reads
     * from that file.
     */
    @Override public int getSpawnRadius() { return 16; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public class Console implements ConsoleCommandSender {
        public final List<String> messages = new ArrayList<>();

        @Override public void sendMessage(String message) { messages.add(message); System.out.println(ChatColor.stripColor(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String name) { return true; }
    }

    /** One console line: join NAME, quit NAME, op NAME, NAME: TEXT, or a console command. */
    void consoleLine(String line) {
        String[] w = line.split("\\s+", 2);
        StandInPlayer named = w.length == 2 ? (StandInPlayer) getPlayerExact(w[1]) : null;
        int colon = line.indexOf(": ");
        StandInPlayer speaker = colon > 0 ? (StandInPlayer) getPlayerExact(line.substring(0, colon)) : null;
        if (w[0].equals("join") && w.length == 2) join(w[1]);
        else if (w[0].equals("quit") && named != null) quit(named);
        else if (w[0].equals("op") && named != null) named.setOp(true);
        else if (speaker != null) chat(speaker, line.substring(colon + 2));
        else dispatch(console, line);
    }

    /** Usage: StandInServer PLUGIN_JAR. Plugin data goes under ./plugins; `stop` (or the end of input) stops. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        synchronized (server) { server.loadPlugin(new File(args[0])); }
        Thread ticker = new Thread(() -> {
            while (true) {
                synchronized (server) { server.tick(); }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) synchronized (server) { server.consoleLine(line.trim()); }
        }
        synchronized (server) { server.stop(); }
        System.out.println("Server stopped.");
    }
}
