// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
