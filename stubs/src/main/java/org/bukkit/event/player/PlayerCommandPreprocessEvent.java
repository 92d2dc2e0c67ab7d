// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private String message;
    private boolean cancel;

    public PlayerCommandPreprocessEvent(Player who, String message) { super(who); this.message = message; }

    /**
     * Unlike Paper, there is no setMessage, so handlers cannot rewrite the line.
     */
    public String getMessage() { return message; }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
