// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    void sendMessage(String legacyOrPlain);
}
