// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleFlightEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;

    public PlayerToggleFlightEvent(Player who, boolean isFlying) { super(who); }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
