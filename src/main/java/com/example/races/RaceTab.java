/*
 * Supplies tab completion for /race: subcommand names for the first argument and race names after
 * "choose", with an empty list everywhere else. Suggestions are not filtered by what has been
 * typed.
 */
package com.example.races;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class RaceTab implements TabCompleter {
    @Override public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!cmd.getName().equalsIgnoreCase("race")) return Collections.emptyList();
        if (args.length==1) return Arrays.asList("choose","info","set","addchanges","give");
        // These names repeat the Race constants by hand, so a new race must also be added here.
        if (args.length==2 && args[0].equalsIgnoreCase("choose")) return Arrays.asList("ARDONI","JAGHOTANS","HUMAN","MAGNORITE","NETHERLANDER","FILINIAL");
        return Collections.emptyList();
    }
}
