// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
