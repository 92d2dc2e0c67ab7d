// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player playerJoined, String joinMessage) { super(playerJoined); }
}
