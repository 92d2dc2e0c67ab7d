// Stand-in for the Paper 1.21.4 server (see README.md): a connected player. Every message and action-bar
// text he gets is kept in messages and printed as [NAME] text.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

public class StandInPlayer extends StandInEntity.Living implements Player {
    private final StandInServer server;
    private final String name;
    public final List<String> messages = new ArrayList<>();
    private final StandInInventory inventory = new StandInInventory(this::getLocation);
    private boolean online, op, sneaking, allowFlight, flying;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;

    StandInPlayer(StandInServer server, String name, UUID id) {
        super(EntityType.PLAYER, id);
        this.server = server;
        this.name = name;
    }

    void connect(Location at) { online = true; spawnAt(at); }

    void disconnect() { online = false; remove(); }

    @Override public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    /**
     * The drop list is always empty here, while the real server passes the items the player drops.
     */
    @Override protected void die() { Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(this, new ArrayList<>())); }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean value) { flying = value; }
    /**
     * Does nothing here, while Bukkit resends the inventory to the client.
     */
    @Override public void updateInventory() {}
    @Override public StandInInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = value; }

    @Override public Spigot spigot() {
        return new Spigot() {
            // The position is ignored, so action-bar text lands in messages just like chat, unlike
            // Bukkit.
            @Override public void sendMessage(ChatMessageType position, BaseComponent... components) {
                StandInPlayer.this.sendMessage(BaseComponent.toLegacyText(components));
            }
        };
    }
}
