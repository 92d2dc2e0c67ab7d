/*
 * Gives each joining player a one-time batch of race-change tokens, sized by the "freetake" config
 * value, then tells them the grant and their new total.
 */
package com.example.races;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class RaceJoinListener implements Listener {
    private final RacePlugin plugin;
    private final PlayerDataManager data;
    public RaceJoinListener(RacePlugin plugin, PlayerDataManager data) { this.plugin = plugin; this.data = data; }
    @EventHandler public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer(); UUID id = p.getUniqueId();
        int free = plugin.getConfig().getInt("freetake", 0);
        // A zero or negative setting turns the grant off without marking the player, so raising it
        // later still reaches players who joined meanwhile.
        if (free <= 0) return;
        // The stored flag makes the grant happen once per player UUID, even across rejoins.
        if (data.isFreeTakeGiven(id)) return;
        data.addChangeTokens(id, free);
        data.setFreeTakeGiven(id, true);
        p.sendMessage(ChatColor.GOLD + "Тебе выдано бесплатных смен расы: " + free + ". Всего попыток: " + data.getChangeTokens(id));
    }
}
