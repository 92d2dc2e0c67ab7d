// Stand-in for Paper 1.21.4's API (see README.md): only what src/main calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean isOp();
    boolean hasPermission(String name);
}
