// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void sendMessage(String text) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(text)); }
    @Override public void sendMessage(Component message) { server.getOutput().accept(PlainTextComponentSerializer.plainText().serialize(message)); }
}
